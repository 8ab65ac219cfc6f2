/*
 * Checks a stream's type by comparing its first bytes with a fixed prefix looked up by the
 * trimmed, lower-cased type name, and resets the stream afterwards when it supports mark.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;

/**
 * Stream checks: tells whether a stream's content is of the given file type (empty answer = it is).
 */
public class StreamHandleUtils {
    /**
     * Shared by the jpg and jpeg keys, so both names accept the same prefix.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};

    /** 文件头（magic bytes） */
    private static final Map<String, byte[]> MAGIC = Map.of(
            "png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A},
            "jpg", JPEG,
            "jpeg", JPEG,
            "pdf", "%PDF-".getBytes(StandardCharsets.US_ASCII));

    /** 按文件头判断；流支持 mark 时读取位置不变 */
    public static String validFileType(InputStream inputStream, String type) throws IOException {
        // An unknown type name gives null here, which leads to the failure message; type itself
        // must not be null.
        byte[] magic = MAGIC.get(type.trim().toLowerCase());
        boolean mark = inputStream.markSupported();
        if (mark) {
            // Eight is the longest prefix in MAGIC, so the mark covers every byte read below.
            inputStream.mark(8);
        }
        // A short stream gives fewer than eight bytes; without mark support these bytes stay
        // consumed.
        byte[] head = inputStream.readNBytes(8);
        if (mark) {
            inputStream.reset();
        }
        // Only the first magic.length bytes are compared; for example, a pdf needs 5 matching
        // bytes out of the up to 8 read.
        if (magic != null && head.length >= magic.length && Arrays.equals(Arrays.copyOf(head, magic.length), magic)) {
            return "";
        }
        return ResManager.loadKDString("文件内容不是{0}类型。", "StreamHandleUtils_0", "ai-cvp-mservice", new Object[]{type});
    }
}
