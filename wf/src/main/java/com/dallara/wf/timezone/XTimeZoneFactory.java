/*
 * Loads time zone data from a zoneinfo-style directory tree. create builds one XTimeZone from the
 * stored base path plus a relative name. read walks a tree recursively and keeps files whose first
 * four bytes are TZif, storing each in the map under its path relative to the root. Files that
 * fail to open or parse are skipped silently.
 */
package com.dallara.wf.timezone;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class XTimeZoneFactory
{
    public XTimeZoneFactory(String base) {
        this.base = base;
    }

    /**
     * base stays the walk root so names are relative to it; vol is the directory being listed, and
     * a null listing ends the loop.
     */
    private void readPart(File base, File vol) throws IOException {
        File[] files = vol.listFiles();
        for (int i=0;files != null && i<files.length;i++) {
            if (files[i].isDirectory()) {
                readPart(base, files[i]);
            } else {
                try {
                    DataInputStream ds = new DataInputStream(new BufferedInputStream(new FileInputStream(files[i])));
                    try {
                        byte [] header = new byte[4];
                        // Files shorter than four bytes throw here and are closed by the inner
                        // catch.
                        ds.readFully(header);
                        /*
                         * check for the header: 'TZif'
                         */
                        if (header[0] == 'T' &&
                            header[1] == 'Z' &&
                            header[2] == 'i' &&
                            header[3] == 'f') {
                            /*
                             * parse it
                             */
                            ds.close();
    
                            /*
                             * convert the file name to the relative path
                             */
                            String zoneName = files[i].getAbsolutePath();
                            // Root /usr/share/zoneinfo and file /usr/share/zoneinfo/Europe/Rome
                            // give Europe/Rome; the +1 drops the separator.
                            zoneName = zoneName.substring(base.getAbsolutePath().length()+1);
    
                            /*
                             * create the zone with the string name
                             */
                            XTimeZone tz = new XTimeZone(zoneName);
                            // If this read throws, the put below is skipped, so the zone is not
                            // added.
                            tz.read(files[i]);
    
                            /*
                             * add it to the list
                             */
                            map.put(zoneName, tz);
                        } else {
                            ds.close();
                        }
                    } catch (Exception e) {
                        ds.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void read(File vol) throws IOException {
        this.readPart(vol, vol);
    }

    public XTimeZone create(String name) throws IOException {
        // The map is not consulted, so each call reads the file again.
        File f = new File(base + "/" + name);
        XTimeZone z = new XTimeZone(name);
        z.read(f);
        return z;
    }

    /**
     * Filled only by read.
     */
    private HashMap<String,XTimeZone> map = new HashMap<String,XTimeZone>();
    private String base;

    public static void main(String [] argv) throws Exception {
        XTimeZoneFactory f = new XTimeZoneFactory("/usr/share/zoneinfo");
        XTimeZone z = f.create("America/Indiana/Indianapolis");
        z.dump();
    }
}
