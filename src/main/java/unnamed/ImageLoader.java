/*
 * Loads a named image from the root of the application resources, logging any IOException and
 * returning a blank 10 by 10 image instead.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    static {
        new ImageLoader();
    }

    private ImageLoader() {
    }

    public static Image loadImage(String name) {
        Image image = null;

        try {
            image = Image.createImage('/' + name);
        } catch (IOException e) {
        	LogViewer.getDefault().error("couldn\'t open image /" + name, e);
            image = Image.createImage(10, 10);
        }

        return image;
    }
}
