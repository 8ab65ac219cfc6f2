package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import kd.ai.cvp.common.Enum.StorageTypeEnum;

/**
 * File service access: copies attachments to temp files and opens files by storage type.
 */
public class CvpFileServiceUtils {
    public static String attFile2TempFile(String url) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static InputStream getFileIn(StorageTypeEnum storageType, String path) throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }
}
