/*
 * Holds one static helper that drains an HTTP body stream into a UTF-8 string.
 */
package br.com.lordeno.destaxasdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * String helpers for the HTTP clients.
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it. A null stream (HttpURLConnection gives
     * one for an error status without a body) reads as "".
     */
    public static String parseIsToString(InputStream inputStream) throws IOException
    {
        if (inputStream == null) return "";
        // try-with-resources closes the stream both on success and when a read throws.
        try (InputStream in = inputStream)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            // Decoded only once all bytes are in, so a multi-byte character split across two reads
            // still decodes whole; malformed bytes become replacement characters.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
