// Stand-in for the head unit's metazone API, which is not to be had off the unit. The metazone is
// a non-volatile store of dwords; here they live in memory and, where the system property
// "metazone" names a file, are loaded from it on first use and saved to it on flush.
package com.autochips.metazone;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class AtcMetazone {
    private static Properties dwords;

    private static synchronized Properties dwords() {
        if (dwords == null) {
            dwords = new Properties();
            String path = System.getProperty("metazone");
            if (path != null && new File(path).exists()) {
                try (FileReader reader = new FileReader(path)) {
                    dwords.load(reader);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return dwords;
    }

    public static void readval(int address, int[] value) {
        value[0] = Integer.parseInt(dwords().getProperty(Integer.toHexString(address), "0"));
    }

    public static void writeval(int address, int value) {
        dwords().setProperty(Integer.toHexString(address), Integer.toString(value));
    }

    public static void flush(boolean sync) {
        String path = System.getProperty("metazone");
        if (path == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(path)) {
            dwords().store(writer, "metazone");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
