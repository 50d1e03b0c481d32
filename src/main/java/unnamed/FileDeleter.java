/*
 * Deletes the file held by the given transfer on a thread of its own, and logs through the
 * transfer's logger if the delete throws IOException. When the transfer has no file, the thread
 * does nothing.
 */
package unnamed;

import java.io.IOException;

/**
 * Deletes a transfer's file on a separate thread.
 */
final class FileDeleter extends Thread {
    /**
     * Constructs a new <code>FileDeleter</code>.
     */
    FileDeleter(AttachmentTransfer self) {
        this.self = self;
    }

    public final void run() {
        if (AttachmentTransfer.getFile(self) != null) {
            try {
				AttachmentTransfer.getFile(self).delete();
            } catch (IOException ioe) {
            	AttachmentTransfer.getLogger().error("Cannot delete file: " + AttachmentTransfer.getFile(self).getName(), ioe);
            }
        }
    }
    
    private final AttachmentTransfer self;
}
