// Stand-in for the platform's file service extension: the real (absolute) path of a stored file.
package kd.bos.fileservice;

public class FileServiceExt {
    private final FileService service;

    FileServiceExt(FileService service) {
        this.service = service;
    }

    public String getRealPath(String path) {
        return service.resolve(path).toAbsolutePath().toString();
    }
}
