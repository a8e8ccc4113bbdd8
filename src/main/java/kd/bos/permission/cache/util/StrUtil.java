/*
 * Gzips UTF-8 text and returns the compressed bytes as Base64.
 */
package kd.bos.permission.cache.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class StrUtil {

    // gzip 压缩后 Base64 编码
    public static String compress(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before out is read, which writes the gzip
        // trailer. Without the close the Base64 would hold incomplete data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
