/*
 * Stand-in for the IDE platform's URL file system, which can't be had here.
 */
package oracle.ide.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;

public final class URLFileSystem {

    private URLFileSystem() {
    }

    /**
     * The file path of a file URL.
     */
    public static String getPlatformPathName(URL url) {
        try {
            return new File(url.toURI()).getPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static OutputStream openOutputStream(URL url) throws IOException {
        return new FileOutputStream(getPlatformPathName(url));
    }
}
