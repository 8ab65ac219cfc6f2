/*
 * Moves files between the attachment service and the platform's temp file cache. One method copies
 * an attachment into the cache, named after the last path segment of its URL. The other opens a
 * stream from whichever store a storage type names.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

/**
 * File service access: copies attachments to temp files and opens files by storage type.
 */
public class CvpFileServiceUtils {
    /** 临时文件保留两小时 */
    private static final int TEMP_FILE_TIMEOUT = 7200;

    /**
     * 将附件服务器上的文件复制为临时文件，返回临时文件地址（文件名取自附件路径）
     */
    public static String attFile2TempFile(String url) {
        // The attachment stream stays open until saveAsUrl returns and is then closed by
        // try-with-resources. An I/O failure is rethrown as UncheckedIOException, so callers
        // handle no checked exception.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            // The cached name is the text after the last '/': "a/b/c.pdf" gives "c.pdf". A URL
            // with no '/' keeps its whole text, because lastIndexOf returns -1 and the substring
            // starts at 0.
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(url.substring(url.lastIndexOf('/') + 1), in, TEMP_FILE_TIMEOUT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 按存储类型打开文件：临时文件取自临时文件缓存，其余取自附件服务器
     */
    public static InputStream getFileIn(StorageTypeEnum storageType, String path) throws IOException {
        // Only TMP reads the temp cache; any other type, null included, goes to the attachment
        // service.
        if (storageType == StorageTypeEnum.TMP) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(path);
    }
}
