package kd.ai.cvp.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Temp files of recognition requests on this node: kept in a temp folder under their temp file id, opened and removed by that id.
 */
public class LocalTempFileCache {
    private static final Log logger = LogFactory.getLog(LocalTempFileCache.class);

    private static final Path DIR = Path.of(System.getProperty("java.io.tmpdir"), "cvp-tempfile");

    /** 保存为临时文件，返回临时文件id */
    public static String save(byte[] data) throws IOException {
        Files.createDirectories(DIR);
        String tempFileId = UUID.randomUUID().toString();
        Files.write(DIR.resolve(tempFileId), data);
        return tempFileId;
    }

    /** 可 mark/reset 的流，便于先判断类型再读取内容 */
    public static InputStream getInputStream(String tempFileId) throws IOException {
        return new BufferedInputStream(Files.newInputStream(DIR.resolve(tempFileId)));
    }

    public static void remove(String tempFileId) {
        if (StringUtils.isEmpty(tempFileId)) {
            return;
        }
        try {
            Files.deleteIfExists(DIR.resolve(tempFileId));
        } catch (IOException e) {
            logger.error("删除临时文件失败：" + tempFileId, e);
        }
    }
}
