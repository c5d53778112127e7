/*
 * Turns compressed payloads into text. Both public entry points wrap their input as a stream and
 * pass it to decompressStream. That method discards a 4-byte prefix, inflates the rest as GZIP in
 * 2048-byte chunks and decodes the collected bytes as UTF-8. The string form decodes Base64 on the
 * fly as it reads. The source stream is closed in a finally block, even when inflating fails.
 */
package com.solrafen.snappii.utils;

import android.util.Base64;
import android.util.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.zip.GZIPInputStream;

public class Decompressor {
    private static String decompressStream(InputStream compressedInput) throws IOException{
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPInputStream gis = null;
        try {
            // Skip first 4 bytes
            compressedInput.skip(4);

            gis = new GZIPInputStream(compressedInput, 2048);

            byte[] data = new byte[2048];
            int bytesRead;
            while ((bytesRead = gis.read(data)) != -1) {
                bytes.write(data, 0, bytesRead);
            }
        } finally {
            try {
                if (gis != null) {
                    gis.close();
                }
            } finally {
                compressedInput.close();
            }
        }
        // decode once so multi-byte characters split across reads stay intact
        return new String(bytes.toByteArray(), "UTF-8");
    }

    public static String decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream compressedStream = new ByteArrayInputStream(compressed, 0, compressed.length);
        return decompressStream(compressedStream);
    }

    public static String decompress(String zipText) throws IOException {
        // StringBufferInputStream keeps only the low 8 bits of each char, which preserves Base64
        // text because it is entirely ASCII.
        Base64InputStream base64Stream = new Base64InputStream(new StringBufferInputStream(zipText), Base64.DEFAULT);
        return decompressStream(base64Stream);
    }
}
