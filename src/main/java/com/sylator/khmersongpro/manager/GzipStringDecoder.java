/*
 * Inflates gzip bytes into a string, reading 32 bytes at a time into a growing output buffer.
 */
package com.sylator.khmersongpro.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipStringDecoder {

    public static String decompress(byte[] bytes) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        GZIPInputStream gis = new GZIPInputStream(bais, 32);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] content = new byte[32];

        int count;
        // Each read returns up to 32 bytes and -1 at the end, so a 70-byte payload comes out in
        // chunks of 32, 32 and 6.
        while ((count = gis.read(content)) != -1) {
            out.write(content, 0, count);
        }

        gis.close();
        bais.close();
        // decode once so multi-byte characters split across chunks stay intact
        return new String(out.toByteArray());
    }
}
