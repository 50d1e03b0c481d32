package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Saved attachments on the phone's file system: loading an image from a file URL, and telling
 * images and media apart by the file name's extension.
 */
final class FileSystem {
    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif", ".bmp"};
    private static final String[] MEDIA_EXTENSIONS = {".mp3", ".wav", ".amr", ".mid", ".midi",
            ".aac", ".m4a", ".3gp", ".mp4"};

    private FileSystem() {
    }

    /**
     * Reads the image from a file URL such as file:///root1/x.jpg. A missing or unreadable file, or
     * data that is not an image, throws IOException.
     */
    static Image loadImage(String url) throws IOException {
        FileConnection fc = (FileConnection)Connector.open(url, Connector.READ);
        InputStream in = null;
        try {
            in = fc.openInputStream();
            return Image.createImage(in);
        } finally {
            if (in != null) {
                in.close();
            }
            fc.close();
        }
    }

    static boolean isImageFile(String name) {
        return hasExtension(name, IMAGE_EXTENSIONS);
    }

    static boolean isMediaFile(String name) {
        return hasExtension(name, MEDIA_EXTENSIONS);
    }

    private static boolean hasExtension(String name, String[] extensions) {
        String lower = name.toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            if (lower.endsWith(extensions[i])) {
                return true;
            }
        }
        return false;
    }
}
