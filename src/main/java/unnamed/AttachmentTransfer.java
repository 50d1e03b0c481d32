/*
 * Moves one mail's attachments between local files and the server in chunks of at most 32768 bytes
 * through a RequestSink, downloading when mode is 1 and uploading when mode is 2. In both
 * directions TaskScheduler gets this object, and onShow sends one request or one chunk. The sink's
 * callbacks then either schedule the next chunk with a fresh progress ValueHolder or end the
 * transfer. A finished download asks through a confirm dialog whether to open the file, and
 * onCommand opens a text form, a media player or an image screen. Uploads walk the attachments
 * vector in order and keep a record in a static PersistentStore so resumePendingUploads can
 * restart them; the mail is saved to folder 5 on success or folder 4 on a hard failure.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.MediaException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class AttachmentTransfer
implements Commands, SyncListener, Screen, CommandListener2, CommandListener
{

    // Logger
    private static LogViewer logger = LogViewer.getInstance();

    // Cached original screen
    private Displayable displayable;


    // RPC transfer related
    private RequestSink transfer;

    // Request parameters
    private IntObjectMap attributes;

    private MailSummary mail;
    private SyncAttachment attachment;
    /**
     * Used only for uploads; attachmentIndex selects the current element and is written to the
     * pending record so a resume restarts at that attachment.
     */
    private Vector attachments;
    private int attachmentIndex;
    /**
     * Reused for every full upload chunk; readFully fills all 32768 bytes, which matches the
     * threshold in onShow and the size asked for by each download request.
     */
    private byte[] buffer = new byte[32768];

    private int fullSize;
    private int estimatedSize;

    private String attachmentPath;
    private String attachmentUrl;

    private FileConnection file;
    private OutputStream output;
    private DataInputStream input;

    /**
     * Read again on each upload pass of onShow; onChunkUploaded subtracts the acknowledged range
     * from it to decide what is left.
     */
    private int fileLength;
    /**
     * Bytes written so far, and the offset of the next download request; it is reset only by
     * startDownload.
     */
    private int downloaded;
    private Form2 viewer;

    /**
     * Replaced by a new holder with a new sequence number for every chunk; value 3 (set by onHide)
     * makes onDataReceived drop late data.
     */
    private ValueHolder progress;
    private Dialog dialog;


    private MailAccount account;

    private byte mode = 1;  // 1 - download, 2 - upload

    /**
     * Upload position in the current file: bytes before it are acknowledged. It is reset to 0 for
     * each new attachment.
     */
    private int offset;

    /**
     * Set to 1 while the open-attachment confirm dialog is up, so onCommand knows the file
     * connection is still open.
     */
    private int pendingAction = 0;


    /**
     * Id of this transfer's record in pendingStore; -1 until persistPendingUpload adds one, or
     * preset by resumePendingUploads.
     */
    private int recordId = -1;
    /**
     * Item index of the mail in the account's sync map; stored in the pending record so findItem
     * can locate the mail on resume.
     */
    private int storedId = -1;
    /**
     * Maps record id to the live transfer, so resumePendingUploads skips records whose upload is
     * already running.
     */
    private static IntObjectMap pendingRecords = new IntObjectMap();
    /**
     * Created lazily by the first persist or resume, shared by all instances and used as the lock
     * for every access.
     */
    private static PersistentStore pendingStore = null;


    public AttachmentTransfer(MailSummary mail, Displayable displayable, MailAccount account) {

        super();
        this.displayable = displayable;
        this.account = account;
        this.mail = mail;
        // The field is still null at this point, so a new sink is always created here for this
        // account and its callback.
        this.transfer = ((transfer == null) ? this.account.getPingHandler().createSink(
                (short) 256,
                (byte)this.account.accountId,
                this.account.callback
                ) : transfer);
        attributes = new IntObjectMap();
        int[] messageWrap = new int[1];
        // getItemIndex writes the index into the one-element array, which serves as an out
        // parameter; it becomes both ITEM_ID and storedId.
        this.account.getSyncTask().getSyncMap().getItemIndex(mail.getItemKey(), messageWrap);
        attributes.put(Keys.ITEM_ID, new Integer(messageWrap[0]));
        Z7Socrates.getInstance().getMessageRouter().globalHandler((byte) this.account.accountId,
                (short) 254, this.account.getPingHandler());
        storedId = messageWrap[0];
    }

    /**
     * Points the transfer at one attachment and its file connection and refreshes the size and
     * name attributes; a null file leaves attachmentUrl as it was.
     */
    public final void setAttachment(SyncAttachment attachment, FileConnection file) {

        this.attachment = attachment;
        this.attachmentPath = this.attachment.getSyncFilename();

        PartialSyncData partialSyncData = this.attachment.getAttachmentDataInfo();
        this.fullSize = partialSyncData.getFullSize();
        this.estimatedSize = partialSyncData.getEstSize();

        this.file = file;
        if(this.file != null) {
            this.attachmentUrl = this.file.getURL();
        }

        // Only the references are dropped here, so a caller switching files must close the old
        // streams first, as onChunkUploaded does.
        this.input = null;
        this.output = null;

        this.attributes
            .put(Keys.FILE_NAME,
            (Object) attachmentPath.substring(attachmentPath.lastIndexOf('/')+1));
        this.attributes.put(Keys.FULL_SIZE, new Integer(this.fullSize));
        this.attributes.put(Keys.EST_SIZE, new Integer(this.estimatedSize));

        logger.debug("Attachment file url: " + attachmentUrl
                + " full size: " + this.fullSize
                + " est size: " + this.estimatedSize);
    }

    /**
     * Upload setup; it must run before startUpload, which indexes this vector.
     */
    public final void setAttachments(Vector attachments) {
        this.attachments = attachments;
        this.transfer.addObserver(this);
    }

    public final void startDownload() {

        // Checked before anything is set up. A file that is too large shows a dialog and starts
        // nothing. Only for a file already there: MicroEmulator answers 0 for one not yet made,
        // whose space the viewer has checked on its folder (checkFreeSpace).
        if (this.file.exists() && fullSize > this.file.availableSize()) {
            Dialog dialog = new Dialog(Strings.get("noEnoughSpace"), 1024);
            CommandCanvas.pushPopup(dialog);
            return;
        }

        // The space check above has already returned for a file that is too large, so nothing
        // below runs in that case.
        this.mode = 1;
        this.progress = new ValueHolder();
        this.progress.first = Z7Socrates.nextSequence();

        // Init
        this.downloaded = 0;
        this.transfer.addHandler(this);
        this.dialog = new Dialog(Strings.get("downloadAttachment"), this);
        CommandCanvas.pushPopup(this.dialog);
        // Trigger

        TaskScheduler.getInstance().schedule(this);
    }

    public final void startUpload() throws IOException {

        this.mode = 2;
        this.offset = 0;

        // Runs before the file is opened, so a record exists even if Connector.open throws. A
        // resumed transfer already has recordId set, so this updates its record instead of adding
        // one.
        persistPendingUpload();

        // attachmentIndex is 0 for a new upload, or the saved index when resumePendingUploads set
        // it.
        SyncAttachment at = (SyncAttachment)this.attachments.elementAt(this.attachmentIndex);
        this.setAttachment(at, (FileConnection) Connector.open(at.getSyncFilename(), Connector.READ));

        // Init
        this.progress = new ValueHolder();
        this.progress.first = Z7Socrates.nextSequence();
        // Trigger
        TaskScheduler.getInstance().schedule(this);
    }

    /**
     * Shows at most the first 5120 bytes as text. A 12000-byte file reads 5120 bytes and gets the
     * useNativeViewer notice appended; a 300-byte file reads all 300.
     */
    private void showTextContent() {

        try{
            if (this.input == null) {
                this.input = this.file.openDataInputStream();
            }

            int size = (int) this.file.fileSize();
            int readSize = size>5120 ? 5120 : size;
            byte[] bytes = new byte[readSize];
            this.input.readFully(bytes);
            this.input.close();

            String string = null;
            if(0 == size) {
                string = "";
            }
            else if(size>1 && bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF ) {
                string = new String(bytes,"UTF-16BE");
            }
            else if(size>2 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF ) {
                string = new String(bytes,"UTF-8");
            }
            else if(size>2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE && bytes[2] != (byte) 0xFF) {
                string = new String(bytes,"Unicode");
            }
            else {
                // Text with no recognised mark is decoded as GBK, and as the platform default
                // where that charset is not supported.
                try {
                    string = new String(bytes,"GBK");
                }
                catch (Exception e) {
                    // GBK not supported, fall back to the platform default
                    string = new String(bytes);
                }
            }

            if (size > readSize) {
                string += "\n"+Strings.get("useNativeViewer");
            }

            if(this.viewer == null) {
                this.viewer = new Form2();
                this.viewer.addCommand(backCommand);
                this.viewer.setCommandListener(this);
            }
            this.viewer.setTitle(this.attachmentPath);
            this.viewer.setText(string, true);
            Z7Socrates.showScreen(this.viewer);
        }
        catch (Throwable throwable) {
            // rethrow lets checked exceptions such as IOException leave this method without a
            // throws clause.
            throw rethrow(throwable);
        }
    }

    private void openInBrowser() throws IOException {
        // The connection is closed first so the player can open the file by its URL.
        this.file.close();
        MediaPlayerScreen player = new MediaPlayerScreen(this.attachmentUrl, this.displayable);
        player.setTitle(this.attachmentPath);
        player.addCommand(backCommand);
        player.addCommand(playCommand);
        player.setCommandListener(this);
        player.play();
    }

    private void openInImageViewer() throws IOException {
        this.file.close();
        AttachmentScreen viewer = new AttachmentScreen(this.attachmentUrl, this.displayable);
        // When loadImage returns false, the viewer is not shown and the original screen
        // returns.
        if(viewer.loadImage()) {
            viewer.setTitle(this.attachmentPath);
            Z7Socrates.showScreen(viewer);
            CommandCanvas.clearPopups();
        } else {
            Z7Socrates.showScreen(this.displayable);
        }

    }

    /**
     * Value 3 marks the transfer as cancelled, so chunks arriving later are ignored by
     * onDataReceived; onError then removes the handler and starts FileDeleter.
     */
    public final void onHide() {
        this.progress.setValue(3);
        this.onError();
        Z7Socrates.showScreen(this.displayable);
    }

    /**
     * Only exceptions produce output, with the text chosen by the current mode.
     */
    public final void setData(Object obj) {
        if(obj instanceof Exception) {
            if(this.mode == 1)
                CommandCanvas.pushPopup(new Dialog(Strings.get("cannotDownload"), 256));
            else
                CommandCanvas.pushPopup(new Dialog(Strings.get("uploadFailed"), 256));
        }
    }

    public final ValueHolder getModel() {
        return this.progress;
    }

    /**
     * Returns the account id, not a count.
     */
    public final int getCount() {
        return this.account.accountId;
    }

    public final void onShow() {

        try {
            if (this.mode == 1) {

                // The handler is removed before it is added, so a retried chunk does not leave it
                // registered twice.
                this.transfer.removeHandler(this);
                this.transfer.addHandler(this);

                // The file is created on the first pass; later passes find it and write into it at
                // chunk offsets.
                if (!this.file.exists()) {
                    this.file.create();
                }

                // With no connection nothing is sent and nothing here schedules another attempt.
                if(Z7Socrates.getInstance().getPoller().isConnected(false)) {
                    logger.debug("Downloading localsize" + this.downloaded + " identf:" + this.attributes);
                    this.transfer.send(this.attributes, this.downloaded, 32768);
                }
            } else {

                this.transfer.removeObserver(this);
                this.transfer.addObserver(this);

                // A missing or unreadable file stops the upload with no callback and leaves its
                // pending record in the store; the popup is shown only over a CommandCanvas.
                if (this.file == null || !this.file.exists() || !this.file.canRead()) {

                     Displayable screen = Z7Socrates.getCurrentScreen();
                     if(screen instanceof CommandCanvas) {
                         Dialog dialog = new Dialog(Strings.get("cannotReadAttachedFile"), 1024);
                         CommandCanvas.pushPopup(dialog);
                     }
                     return;
                 }

                // The stream is opened once per file and skips to the acknowledged offset; after a
                // timeout it is nulled, so this skip restarts at the failed chunk.
                if (this.input == null) {
                    this.input = this.file.openDataInputStream();
                    this.input.skipBytes(this.offset);
                }

                this.fileLength = (int) this.file.fileSize();
                // With a 70000-byte file: offset 0 leaves 70000, sent as a full buffer; offset
                // 32768 leaves 37232, also full; offset 65536 leaves 4464, sent as an exact-size
                // array with the last flag true. Exactly 32768 remaining also takes that
                // last-chunk branch.
                int remaining = this.fileLength - this.offset;
                logger.debug("Remaining:" + remaining);
                if (remaining > 32768) {
                    this.input.readFully(this.buffer);
                    this.transfer.sendWithData(this.attributes,  this.offset,
                            this.buffer, this.fileLength, false);
                } else if (remaining > 0) {
                    byte[] buffer = new byte[remaining];
                    this.input.readFully(buffer);
                    this.transfer.sendWithData(this.attributes, this.offset,
                            buffer, this.fileLength, true);
                } else if (this.fileLength == 0) {
                    this.onChunkUploaded(0, 0);
                }
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    public final void commandAction(Command command, Displayable displayable) {

        // Back closes a running media player before returning to the cached screen.
        if (command == backCommand) {
            if (displayable instanceof MediaPlayerScreen) {
                ((MediaPlayerScreen)displayable).closePlayer();
            }

            CommandCanvas.clearPopups();
            Z7Socrates.showScreen(this.displayable);
        } else if (command == playCommand) {
            ((MediaPlayerScreen)displayable).play();
        } else if (command == stopCommand) {
            MediaPlayerScreen player = (MediaPlayerScreen)displayable;
            try {
                // A MediaException on stop is ignored and the player stays as it was.
                player.player.stop();
            } catch (MediaException e) {}
        }
    }

    // Download callbacks

    public final void onProgress(int bytesReceived, int totalSize, ServiceException exception) {

        // Download failure callback with three outcomes: account error 4 or Code104 queues a retry
        // and removes the handler, which onShow registers again; Code105 reschedules at once and
        // keeps the handler; anything else starts FileDeleter and replaces the popups with an
        // error dialog for that code.
        logger.info("Chunk download failed offset=" + bytesReceived + " size="
            + totalSize + " error=" + exception);

        if (this.account.errorCode == 4
                || exception.code.equals(EventCode.Code104)) {

            // Queue for a later retry
            this.progress.setValue(0);
            logger.debug("ChunkDownload added to retriables");
            TaskScheduler.getInstance().scheduleRetry(this);
            this.transfer.removeHandler(this);
            return;

        }

        if(exception.code.equals(EventCode.Code105)){
            logger.debug("Retrying after timeout");
            TaskScheduler.getInstance().schedule(this);
            return;
        }

        this.startRetryTimer();
        this.transfer.removeHandler(this);

        String errorString = Strings.getErrorText(exception.code, this.account.iconName);
        Dialog dialog = new Dialog(
                errorString,
                1024,
                exception.code);
        CommandCanvas.clearPopups();
        CommandCanvas.pushPopup(dialog);
    }


    public final void onDataReceived(int offset, byte[] data, boolean lastPortion) {

        logger.debug("chunkDownloaded");
        // Data after a cancel (value 3 from onHide) is dropped without touching the file.
        if(this.progress.getValue() == 3) {
            return;
        }
        try {
            if (data.length != 0) {
                // Each chunk opens its own stream at the offset given by the callback, not at
                // downloaded, and closes it at once, so output is non-null only during a write.
                this.output = this.file.openOutputStream(offset);
                this.output.write(data);
                this.output.close();
                this.output = null;
                this.downloaded += data.length;
            }
            // A non-empty chunk that is not the last requests the next one with a new progress
            // holder; an empty chunk or the last one finishes the download.
            if (data.length != 0 && !lastPortion) {

                this.progress = null;
                System.gc();
                this.progress = new ValueHolder();
                this.progress.first = Z7Socrates.nextSequence();
                TaskScheduler.getInstance().schedule(this);
                return;
            }

            this.transfer.removeHandler(this);
            this.progress.setValue(4);
            CommandCanvas.clearPopups();

            // This test must match the branches in onCommand: a type passing here but matched by
            // none of them makes the confirm dialog do nothing.
            String type = this.attachment.getContentType().toLowerCase();
            // Offer to open types that have a viewer
            if (type.startsWith("text")
                    || type.startsWith("audio")
                    || type.startsWith("video")
                    || type.startsWith("image")
                    || FileSystem.isMediaFile(this.attachmentPath)
                    || FileSystem.isImageFile(this.attachmentPath)
                    || this.attachmentPath.toLowerCase()
                            .endsWith(".txt")) {
                Dialog confirm = new Dialog(Strings
                        .get("confirmOpenAttachment"),
                        32);
                // pendingAction 1 and parentListener route the dialog's answer to onCommand, which
                // still needs the open file.
                this.pendingAction = 1;
                CommandCanvas.pushPopup(confirm);
                confirm.parentListener = this;
            } else {
                Z7Socrates.showScreen(this.displayable);
                Hashtable variables = new Hashtable();
                // {0} is filled with the attachment path and {1} with the local file path.
                variables.put("{0}", this.attachmentPath);
                variables.put("{1}", this.file.getPath());
                Dialog dialog =
                        new Dialog(Strings.getFormatted("theAttachment",
                                variables), 256);
                CommandCanvas.pushPopup(dialog);
                try {
                    this.file.close();
                } catch (IOException ex) {}
            }
        } catch (IOException e) {
            // Any write failure closes a half-used stream, starts FileDeleter and returns to the
            // original screen with an error.
            logger.error("Download data error", e);
            if (this.output != null) {
                try {
                    this.output.close();
                } catch (IOException ex) {}
                this.output = null;
            }
            this.startRetryTimer();
            this.transfer.removeHandler(this);
            CommandCanvas.clearPopups();
            Z7Socrates.showScreen(this.displayable);
            CommandCanvas.pushPopup(new Dialog(Strings.get("cannotDownload"), 256));
        }
    }

    /**
     * The log text calls this a failed cancel; like onError it starts FileDeleter and clears
     * popups.
     */
    public final void onItemSent(ServiceException exception) {

        logger.info("download cancel failed, error=" + exception);
        this.startRetryTimer();
        this.transfer.removeHandler(this);
        CommandCanvas.clearPopups();
    }

    public final void onError() {

        logger.debug("download canceled");
        this.startRetryTimer();
        this.transfer.removeHandler(this);
        CommandCanvas.clearPopups();
    }

    /**
     * Unlike the other failure callbacks, this one starts no FileDeleter and keeps the current
     * popups.
     */
    public final void onItemReceived(ServiceException exception) {

        logger.error("infoDownloadedFailed, error=" + exception);
        this.transfer.removeHandler(this);
        CommandCanvas
            .pushPopup(new Dialog(Strings.get("dataDownloadFailed"), 1024));
    }

    public final void onFinished() {

        logger.debug("infoDownloaded");
    }


    // Upload callbacks

    public final void onChunkUploadFailed(int offset, int totalSize, ServiceException exception) {

        AccountDataCache session = this.account.getSession();
        // Timeout, or the connection lost under the chunk (Code104): retried when connected, only if
        // the mail still exists locally. Otherwise the pending record is left in the store.
        if(exception.code.equals(EventCode.Code105) || exception.code.equals(EventCode.Code104)) {
            this.progress.setValue(0);
            try {
                this.input.close(); // reopened at this.offset, so the chunk is read again
            } catch (IOException e) {}
            this.input = null;
            this.transfer.removeObserver(this);

            if(session.getMail(this.mail.mailId, this.mail.folderId) != null) {
                logger.debug("ChunkUpload added to retriables " + this.progress);
                TaskScheduler.getInstance().scheduleRetry(this);
            }
        } else {

            // Any other failure code is final: the error is shown and the mail is saved to folder
            // 4, which the log text calls drafts.
            this.transfer.removeObserver(this);
            logger.error("chunkUploadFailed, offset=" + offset
                + " size=" + totalSize + " error=" + exception);

            String errorString = Strings.getErrorText(exception.code);
            Dialog dialog = new Dialog(
                   errorString,
                   1024,
                   exception.code);
            CommandCanvas.pushPopup(dialog);

            try{
                MailMessage draft;
                logger.debug("Moving mail with failed upload to drafts");
                draft = this.account.getSession().getMail(this.mail.mailId, this.mail.folderId);
                if (null == draft) {
                    logger.error("Moving mail with failed upload to drafts failed due to mail not found");
                    return;
                }
                // Both the stored message and the summary get folder 4 before saveNewMail, so the
                // new copy lands there.
                draft.put(Keys.FOLDER, new Integer(4));

                // Old ids are captured before folderId is overwritten, so the old copy can be
                // deleted after the new one is saved.
                short previousFolderId = this.mail.localId;
                short previousMsgId = this.mail.folderId;
                this.mail.folderId = 4;
                draft.setUnread(true);
                this.mail.unread = true;

                this.account.getSession().saveNewMail(this.mail, draft);
                logger.trace("New mail saved in drafts");
                this.account.getSession().deleteMailLocal(previousMsgId, previousFolderId);
                logger.trace("Old mail deleted from outbox");

                this.transfer.removeObserver(this);
                this.input.close();
                this.file.close();
                logger.debug("Moving to drafts done");
                // The record is removed only when the whole move succeeds; an exception keeps it
                // for resumePendingUploads.
                removePendingUpload(this.recordId);
            } catch (Exception e) {
                logger.error("Attachment chunk upload failed, moving message back to drafts failed", e);
            }
        }
    }

    public final void onChunkUploaded(int offset, int dataSize) {

        // Worked values: fileLength 70000, offset 32768 and dataSize 32768 give remaining 4464 and
        // a new offset of 65536.
        int remaining = this.fileLength - offset - dataSize;
        offset = offset + dataSize;
        this.offset = offset;
        logger.info(this.account.accountName + " chunkUploaded. offset="
            + offset + "  remaining=" + remaining);

        try {
            if (remaining > 0) {
                logger.debug("Scheduling next upload task");
                this.progress = new ValueHolder();
                this.progress.first = Z7Socrates.nextSequence();
                TaskScheduler.getInstance().schedule(this);
            } else {
                // Attachments are sent in vector order; the next one starts at offset 0 with a
                // freshly opened stream.
                if (this.attachmentIndex + 1 < this.attachments.size()) {
                    logger.debug("Next Attachment");
                    this.input.close();
                    this.file.close();
                    SyncAttachment at = (SyncAttachment) this.attachments.elementAt(++this.attachmentIndex);
                    this.setAttachment(at, (FileConnection) Connector.open(at.getSyncFilename(), Connector.READ));
                    this.offset = 0;
                    this.input = null;

                    this.progress = new ValueHolder();
                    this.progress.first = Z7Socrates.nextSequence();
                    TaskScheduler.getInstance().schedule(this);
                    // Persisting after advancing the index means a resume restarts at this
                    // attachment instead of the finished one.
                    persistPendingUpload();
                    return;
                }

                logger.debug("All attachments uploaded");
                // The record is removed before the mail lookup, so it is gone even when the mail
                // is no longer found.
                removePendingUpload(this.recordId);
                MailMessage data = this.account.getSession().getMail(this.mail.mailId, this.mail.folderId);
                if (data == null) {
                    logger.warn("No mail found for moving after uploading attachment");
                    return;
                }

                // Folder 5 with unread false is the finished state; a full record store only logs,
                // and the old copy is still deleted.
                data.put(Keys.FOLDER, new Integer(5));

                short previousFolderId = this.mail.localId;
                short previousMsgId = this.mail.folderId;
                this.mail.folderId = 5;
                data.setUnread(false);
                this.mail.unread = false;
                try {
                    this.account.getSession().saveNewMail(this.mail, data);
                } catch (RecordStoreFullException e) {
                    logger.warn("Couldn't save to sent");
                }

                try {
                    this.account.getSession().deleteMailLocal(previousMsgId, previousFolderId);
                } catch (Exception e) {
                    logger.warn("Couldn't delete from outbox");
                }
                this.transfer.removeObserver(this);
                this.input.close();
                this.file.close();
                logger.debug("Upload done");
            }
        } catch (IOException e) {
            logger.error("Error uploading chunk, offset=" + offset + " m_offset="  + this.offset + " size=" + dataSize + " remaining=" + remaining);
        }
    }

    public final void onInfoUploadFailed(ServiceException exception) {

        logger.error("infoUploadFailed, error=" + exception);
        this.transfer.removeObserver(this);
        CommandCanvas
            .pushPopup(new Dialog(Strings.get("uploadFailed"), 1024));
    }

    /**
     * Only drops the observer registration; the pending record stays.
     */
    public final void onInfoUploaded() {

        logger.info("infoUploaded");
        this.transfer.removeObserver(this);
    }


    public final void onUploadCancelFailed(ServiceException exception) {

        logger.error("uploadCancelFailed, error=" + exception);
        this.transfer.removeObserver(this);
        CommandCanvas.clearPopups();
    }

    /**
     * A cancelled upload drops its pending record, so it is not resumed.
     */
    public final void onUploadCanceled() {

        logger.info("uploadCanceled");
        removePendingUpload(this.recordId);
        this.transfer.removeObserver(this);
        CommandCanvas.clearPopups();
    }

    private void startRetryTimer() {

        // FileDeleter gets this transfer and reads its file and logger through the static
        // accessors below.
        new FileDeleter(this).start();
    }

    public final void onCommand(Command command, Dialog dialog) {

        // The primary command opens the file with the same order of checks as onDataReceived; any
        // other command closes the file if it was kept open for the dialog.
        if (command == dialog.primaryCommand) {
            if(AttachmentTransfer.this.pendingAction == 1){
                String type = AttachmentTransfer.this.attachment.getContentType().toLowerCase();
                try {
                    if (type.startsWith("text")) {
                        showTextContent();
                    } else if ((type.startsWith("audio") || type.startsWith("video"))) {
                            openInBrowser();
                    } else if (type.startsWith("image")) {
                        // The file is closed here and closed again in openInImageViewer.
                        this.file.close();
                        openInImageViewer();
                    }else if (FileSystem.isMediaFile(this.attachmentPath)) {
                            openInBrowser();
                    } else if (FileSystem.isImageFile(this.attachmentPath)) {
                        this.file.close();
                        openInImageViewer();
                    } else if(this.attachmentPath.toLowerCase().endsWith(".txt")) {
                        showTextContent();
                    }
                } catch (IOException e) {
                    logger.error("Cannot open the file " + this.attachmentPath, e);
                    CommandCanvas.pushPopup(new Dialog(Strings.get("cannotOpenAttachment"), 1024));
                }
            }
            // pendingAction is cleared only on the primary path.
            AttachmentTransfer.this.pendingAction = 0;
            dialog.dismiss();
        } else {
            if (this.pendingAction == 1) {
                try {
                    this.file.close();
                } catch (IOException e) {}
            }
            CommandCanvas.clearPopups();
            Z7Socrates.showScreen(this.displayable);
        }
    }

    /**
     * Writes a 12-byte record: the account's getCount value, which resume reads back as the
     * account id, then attachmentIndex and storedId. The first call adds the record and later
     * calls overwrite it.
     */
    private void persistPendingUpload() {
         try {
             if (pendingStore == null) {
                 pendingStore = new PersistentStore("PendingAttachmentUploads", 10000L);
             }
             synchronized (pendingStore) {
                 ByteArrayOutputStream bout = new ByteArrayOutputStream();
                 DataOutputStream dout = new DataOutputStream(bout);
                 dout.writeInt(this.account.getCount());
                 dout.writeInt(this.attachmentIndex);
                 dout.writeInt(this.storedId);
                 byte[] rec = bout.toByteArray();
                 if (this.recordId < 0) {
                     this.recordId = pendingStore.addRecord(rec, 0, rec.length);
                     logger.debug("Added new upload record: "+ this.recordId);
                 }
                 else {
                     logger.debug("Updating existing upload record: "+ this.recordId);
                     pendingStore.setRecord(this.recordId, rec, 0, rec.length);
                     logger.trace("...update done");
                 }
                 // The store is closed after every write and opened again when next used.
                 pendingStore.close();
                 bout.close();
                 dout.close();
                 logger.debug("Persisted pending upload: " + this.account.getCount() + "," + this.attachmentIndex + "," + this.storedId);
                 // IOException and RecordStoreException are swallowed, so a failed first add
                 // leaves recordId at -1 and the transfer out of pendingRecords.
                 pendingRecords.put(this.recordId, this);
             }
         }
         catch (IOException e) {} catch (RecordStoreException e) {}
     }

     /**
      * Does nothing before the store exists or for id -1; the store is cleared once its last
      * record is gone.
      */
     private static void removePendingUpload(int recordId) {
         logger.debug("Removing attachment upload from store: "+ recordId);
         if(null != pendingStore){
             synchronized(pendingStore){
                 if (recordId > -1){
                     pendingStore.deleteRecord(recordId);
                     if (pendingStore.getNumRecords() == 0)
                         pendingStore.clear();
                     pendingRecords.remove(recordId);
                 }
             }
         }
     }

     /**
      * Restarts every stored upload not already running, with a null screen. A record whose
      * account, item header or mail is gone, or whose restart throws IOException, is removed in
      * the finally block.
      */
     public static void resumePendingUploads() {

         if(pendingStore == null)
             pendingStore = new PersistentStore("PendingAttachmentUploads", 10000L);

         synchronized (pendingStore) {
             RecordEnumeration enumeration;
             int tempRecord  = -1;
             // delete is reset for each record and cleared only for a running or restarted upload.
             boolean delete = true;
             enumeration = pendingStore.enumerateRecords();
             while (enumeration.hasNextElement() )  {
                 try {
                     delete = true;
                     tempRecord =  enumeration.nextRecordId();
                     if(pendingRecords.get2(tempRecord) != null) {
                         delete = false;
                         logger.debug("Already uploading " + tempRecord);
                         continue;
                     }

                     byte[] rec = pendingStore.getRecord(tempRecord);
                     ByteArrayInputStream bin = new ByteArrayInputStream(rec);
                     DataInputStream din = new DataInputStream(bin);

                     int accountId = din.readInt();
                     int attachmentIndex = din.readInt();
                     int storedId = din.readInt();

                     MailAccount account =
                         Z7Socrates.getInstance().getStore().getAccount(accountId);

                     if (account != null) {
                        ChangeRecord item = account.getSyncTask().getSyncMap().findItem(storedId);
                        MailSummary header = account.getSession()
                            .getHeaderByItem(item);
                        if (header != null) {
                            SyncItem messageData = account.getSession().getMail(header.mailId, header.folderId);
                            if (messageData != null) {
                                // recordId is set before startUpload, so persistPendingUpload
                                // updates this record instead of adding a new one.
                                AttachmentTransfer transfer = new AttachmentTransfer(header, null, account);

                                transfer.recordId = tempRecord;
                                transfer.attachmentIndex = attachmentIndex;

                                // The attachment list is copied into a Vector because
                                // setAttachments and elementAt need one.
                                Object[] attarray = messageData.getAttachmentList().toArray();
                                Vector attachments = new Vector(attarray.length);
                                for(int i=0; i<attarray.length; i++) {
                                    attachments.addElement(attarray[i]);
                                }

                                transfer.setAttachments(attachments);

                                transfer.startUpload();
                                delete = false;
                                pendingRecords.put(tempRecord, transfer);
                            }
                        }
                     }
                 }
                 catch (InvalidRecordIDException e) {
                     logger.info("resuming pending uploads", e);
                 }
                 catch (IOException e) {
                     logger.info("resuming pending uploads", e);
                 }
                 finally {
                     // Only ids above 0 are removed, so a failure before nextRecordId returns
                     // leaves nothing deleted.
                     if (delete && tempRecord > 0){
                         removePendingUpload(tempRecord);
                     }
                 }
             }
             pendingStore.touch();
         }
     }

    // Used by FileDeleter
    static FileConnection getFile(AttachmentTransfer transfer) {
        return transfer.file;
    }

    // Used by FileDeleter
    static LogViewer getLogger() {
        return logger;
    }

    /**
     * The cast to T is unchecked and erased at run time, so the Throwable is thrown unchanged; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }



}
