package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Creates the folder named in the browser's folder-name box inside its current directory, then
 * lists the directory again; the lister shows the browser.
 */
final class DirectoryCreateThread extends Thread {
    private final FileBrowser browser;

    DirectoryCreateThread(FileBrowser browser, FileBrowser unused) {
        this.browser = browser;
    }

    public final void run() {
        String name = this.browser.folderNameBox.getString().trim();
        try {
            if (name.length() > 0) {
                FileConnection dir = (FileConnection) Connector.open("file:///" + this.browser.currentDir + name + "/");
                try {
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                } finally {
                    dir.close();
                }
            }
        } catch (IOException e) {
            this.browser.log.warn("Creating folder " + name + " failed: " + e);
            CommandCanvas.pushPopup(new Dialog(Strings.get("cannotCreateFolder"), 1024));
        } catch (SecurityException e) {
            this.browser.log.warn("Creating folder " + name + " not allowed: " + e);
            CommandCanvas.pushPopup(new Dialog(Strings.get("cannotCreateFolder"), 1024));
        }
        this.browser.folderNameBox = null;
        this.browser.reload();
    }
}
