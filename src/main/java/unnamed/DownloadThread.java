package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The browser's "Done" for a message viewer: saves the attachment chosen in the viewer's
 * attachment list into the browser's current folder. An existing file is first offered for
 * overwriting (the viewer answers as extraFlag 1, or 2 for a new name).
 */
final class DownloadThread extends Thread {
    private final FileBrowser browser;

    DownloadThread(FileBrowser browser) {
        this.browser = browser;
    }

    public final void run() {
        MessageViewer viewer = (MessageViewer) this.browser.source;
        Z7Socrates.showScreen(viewer.attachmentScreen);
        try {
            int index = ((ChoiceList) viewer.attachmentScreen.getItemAt(1)).getSelectedIndex();
            viewer.attachment = new SyncAttachment((IntObjectMap) viewer.attachments.get(index));
            // ends with '/', as the viewer's new-name search needs
            viewer.attachmentFolderUrl = "file:///" + this.browser.currentDir;
            String name = MessageViewer.fileNamePart(viewer.attachment.getSyncFilename());
            viewer.attachmentFile = (FileConnection) Connector.open(viewer.attachmentFolderUrl + name, Connector.READ_WRITE);
            if (viewer.attachmentSaver == null) {
                viewer.attachmentSaver = new AttachmentTransfer(viewer.header, viewer.attachmentScreen, viewer.folder);
            }
            if (viewer.attachmentFile.exists()) {
                viewer.extraFlag = 1;
                Dialog dialog = new Dialog(Strings.get("overwriteFile"), 32);
                dialog.parentListener = viewer;
                CommandCanvas.pushPopup(dialog);
            } else if (viewer.checkFreeSpace()) {
                viewer.attachmentSaver.setAttachment(viewer.attachment, viewer.attachmentFile);
                viewer.attachmentSaver.startDownload();
            }
        } catch (IOException e) {
            this.browser.log.warn("Saving attachment failed: " + e);
            CommandCanvas.pushPopup(new Dialog(Strings.get("cannotOpenAttachment"), 1024));
        } catch (SecurityException e) {
            this.browser.log.warn("Saving attachment not allowed: " + e);
            CommandCanvas.pushPopup(new Dialog(Strings.get("cannotOpenAttachment"), 1024));
        }
    }
}
