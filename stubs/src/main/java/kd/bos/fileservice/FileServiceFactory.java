// Stand-in for the platform's file service factory: the image file service reads files below the
// folder named by the system property standin.fileRoot (default: the working directory).
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileServiceFactory {

    /**
     * Reads local disk below the file root, unlike the platform's image file service, which
     * fetches files from its file server.
     */
    private static final FileService IMAGE_FILE_SERVICE = new FileService() {
        @Override
        public InputStream getInputStream(String path) {
            try {
                File root = new File(System.getProperty("standin.fileRoot", System.getProperty("user.dir"))).getCanonicalFile();
                String relative = path == null ? "" : path.replace('\\', '/');
                while (relative.startsWith("/")) {
                    relative = relative.substring(1);
                }
                File file = new File(root, relative).getCanonicalFile();
                if (!file.getPath().startsWith(root.getPath())) {
                    throw new IllegalArgumentException("path outside the file root: " + path);
                }
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("no such file: " + path, e);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + path, e);
            }
        }
    };

    public static FileService getImageFileService() {
        return IMAGE_FILE_SERVICE;
    }
}
