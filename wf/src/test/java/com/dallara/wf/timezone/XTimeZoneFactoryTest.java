/*
 * Writes a TZif file at America/Test/Zone in a temporary tree, has an XTimeZoneFactory rooted at
 * that tree create the zone by its relative name, and checks the transitions it reads. The file
 * stores times in seconds, while the zone reports milliseconds. The transition before the epoch is
 * left out of the list.
 */
package com.dallara.wf.timezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What XTimeZoneFactory.main does (create a zone from a zoneinfo tree, then dump it), on a TZif
 * file written here: two types, three transitions (one before the epoch), one leap record.
 */
public class XTimeZoneFactoryTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createReadsTransitionsFromTzif() throws Exception
    {
        File zone = new File(tmp.newFolder("America", "Test"), "Zone");
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(zone)))
        {
            d.writeBytes("TZif");
            d.write(new byte[16]); // version and reserved
            d.writeInt(0); // ttisutcnt
            d.writeInt(0); // ttisstdcnt
            d.writeInt(1); // leapcnt
            d.writeInt(3); // timecnt
            d.writeInt(2); // typecnt
            d.writeInt(8); // charcnt
            // Three transition times in seconds: one before 1970, then 1000000000 and 1010000000.
            d.writeInt(-100);
            d.writeInt(1000000000);
            d.writeInt(1010000000);
            // One type index per transition: the middle transition uses type 1, the others type 0.
            d.write(new byte[] { 0, 1, 0 });
            // Type 0: UT offset -18000 s, not DST, abbreviation at index 0, which is EST.
            d.writeInt(-18000);
            d.writeByte(0);
            d.writeByte(0);
            // Type 1: UT offset -14400 s, DST, abbreviation at index 4, which is EDT.
            d.writeInt(-14400);
            d.writeByte(1);
            d.writeByte(4);
            d.writeBytes("EST\0EDT\0");
            // The one leap record, a time followed by a correction.
            d.writeInt(78796800);
            d.writeInt(1);
        }

        XTimeZone z = new XTimeZoneFactory(tmp.getRoot().getPath()).create("America/Test/Zone");

        List<XTimeZone.Transition> t = z.getTransitions();
        // Only two of the three transitions are listed; the one at -100 is dropped.
        assertEquals(2, t.size());
        // 1000000000 s times 1000 gives 1000000000000 ms.
        assertEquals(1000000000000L, t.get(0).getWhen());
        assertEquals("EDT", t.get(0).getName());
        assertEquals(-14400, t.get(0).getChange());
        assertTrue(t.get(0).isDst());
        assertEquals(1010000000000L, t.get(1).getWhen());
        assertEquals("EST", t.get(1).getName());
        assertFalse(t.get(1).isDst());
        assertEquals("America/Test/Zone", z.toString());
        z.dump();
    }
}
