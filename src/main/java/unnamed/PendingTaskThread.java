/*
 * A thread whose run builds a FileBrowser over the composer's attachments and reloads it, but only
 * when the change is a FormField with flags -1 and changeType is 8.
 */
package unnamed;

final class PendingTaskThread extends Thread {

    private final UiComponent change;
    private final int changeType;
    private final MessageComposer session;

    PendingTaskThread(MessageComposer session, UiComponent change, int changeType) {
        this.session = session;
        this.change = change;
        this.changeType = changeType;
    }

    public final void run() {
        if (change instanceof FormField && change.flags == -1 && changeType == 8) {
            FileBrowser fileBrowser;
            (fileBrowser = new FileBrowser(session.attachments)).reload();
        }
    }
}
