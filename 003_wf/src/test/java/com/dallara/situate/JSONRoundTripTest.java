package com.dallara.situate;

import com.dallara.wf.config.ArgBuilderConfig;
import com.dallara.wf.config.FileTriggerFilter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Encodes first-commit config objects with encodeJSON, reads them back with decodeJSON, and checks
 * the Attributes.toJSON form that CIMapperImplTest expects.
 */
public class JSONRoundTripTest {

    private static <T> T roundTrip(Class<T> c, Object o) throws Exception {
        String json = JSONUtils.convertToJSON(2, null, o);
        return JSONUtils.convertFromJSON(c, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void testArgBuilderConfig() throws Exception {
        ArgBuilderConfig config = new ArgBuilderConfig();
        ArrayList<ArgBuilderConfig.ArgBuilderArg> args = new ArrayList<>();
        args.add(new ArgBuilderConfig.ArgBuilderArg("${x} > 1", "-v", "-q"));
        args.add(new ArgBuilderConfig.ArgBuilderArg("true", "say \"hi\"\n", null));
        config.setArguments(args);

        ArgBuilderConfig back = roundTrip(ArgBuilderConfig.class, config);

        assertEquals(config, back);
        assertEquals(2, back.getArguments().size());
        ArgBuilderConfig.ArgBuilderArg second = back.getArguments().get(1);
        assertEquals("true", second.getCondition());
        assertEquals("say \"hi\"\n", second.getValue());
        assertNull(second.getOtherwiseValue());
        assertFalse(second.isHasOtherwise());
        assertTrue(back.getArguments().get(0).isHasOtherwise());
    }

    @Test
    public void testFileTriggerFilter() throws Exception {
        // there is no setType, so the int comes in through decodeJSON first
        FileTriggerFilter filter = JSONUtils.convertFromJSON(FileTriggerFilter.class,
                new ByteArrayInputStream("{\"pattern\": \"*.csv\", \"type\": 3}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(3, filter.getType());

        FileTriggerFilter back = roundTrip(FileTriggerFilter.class, filter);

        assertEquals(filter, back);
        assertEquals("*.csv", back.getPattern());
        assertEquals(3, back.getType());
    }

    @Test(expected = NoJSONMemberException.class)
    public void testMissingMember() throws Exception {
        JSONUtils.convertFromJSON(FileTriggerFilter.class,
                new ByteArrayInputStream("{\"pattern\": \"x\"}".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void testAttributesToJSON() throws Exception {
        // the same values CIMapperImpl stores for the payload of CIMapperImplTest
        Attributes attributes = new Attributes();
        attributes.setAttribute("clazz", "com.dallara.situate.Attributes");
        attributes.setAttribute("name", "foo");
        attributes.setAttribute("update", 0);
        attributes.setAttribute("version", "xr-100");
        assertEquals("{ \"name\": \"foo\", \"update\": 0, \"clazz\": \"com.dallara.situate.Attributes\", \"version\": \"xr-100\" }",
                attributes.toJSON());
        assertEquals("{  }", new Attributes().toJSON());
    }
}
