// Stand-in for the platform's file service factory: the attachment file service is a folder
// named by the system property file_server_root (default "files").
package kd.bos.fileservice;

import java.nio.file.Path;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService(Path.of(System.getProperty("file_server_root", "files")));
    }
}
