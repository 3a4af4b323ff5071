// Stand-in for the platform's temp file cache: keeps a stream as a temp file and returns a URL that reads it.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            Path file = Files.createTempDirectory("tempfile").resolve(name.replace(':', '-'));
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            file.toFile().deleteOnExit();
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
