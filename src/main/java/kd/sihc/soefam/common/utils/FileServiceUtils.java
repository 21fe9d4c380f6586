/*
 * Converts a whole input stream into one Base64 string by first buffering every byte in memory.
 * The stream is read to its end but never closed.
 */
package kd.sihc.soefam.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * 文件服务相关工具
 */
public class FileServiceUtils {

    private static final int BUFFER_SIZE = 4096;

    private FileServiceUtils() {
    }

    /**
     * 读取图片流的全部内容并转为Base64编码（不关闭传入的流，由调用方负责关闭）
     *
     * @param inputStream 图片文件流
     * @return Base64编码后的图片内容
     * @throws IOException 流为空或读取失败
     */
    public static String getImageBase64ByIO(InputStream inputStream) throws IOException {
        // Fails fast with an IOException, the method's declared failure type, rather than a
        // NullPointerException on the first read.
        if (inputStream == null) {
            throw new IOException("FileServiceUtils.getImageBase64ByIO: input stream is null");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        // Reads until read returns -1 and copies only the len bytes actually filled, so a short
        // last read adds no stale bytes. For example, a 10,000-byte image takes reads of 4096,
        // 4096 and 1808 bytes.
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // The whole image and its Base64 form, which is about four thirds of the original size,
        // are held in memory at once.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
