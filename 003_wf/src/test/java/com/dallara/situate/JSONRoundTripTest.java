package com.dallara.situate;

import com.dallara.wf.config.ArgBuilderConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Encodes a first-commit config object with encodeJSON and reads it back with decodeJSON.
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
}
