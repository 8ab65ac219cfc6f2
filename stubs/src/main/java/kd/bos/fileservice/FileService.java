// Stand-in for the platform's file service: files under a root folder; a path such as
// "/a/b.docx" or "a/b.docx" is relative to the root.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public class FileService {
    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    public boolean exists(String path) {
        try {
            return path != null && Files.isRegularFile(resolve(path));
        } catch (InvalidPathException e) {
            return false;
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt(this);
    }

    Path resolve(String path) {
        return root.resolve(path.replaceFirst("^/+", ""));
    }
}
