package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Implementation of FileBrowser for mobile clients. This allows for browsing the file system, enter
 * directories and choose files.
 * 
 */
public final class FileBrowser extends CommandCanvas implements Commands, CommandListener2,
        CommandListener {

    /**
     * Create FileBrowser with files that are selected initially.
     * 
     * @param e
     *            list of attachment data whose files are preselected
     */
    public FileBrowser(ObjectList e) {
        // Delegates to mode 0, so a browser with a preselection always opens files.
        this();

        // create list of files containing only filenames with their full path
        // string for printing on display
        selectedFiles = new ObjectList();
        initialSelection = new ObjectList();
        ObjectIterator i = e.iterator();
        while (i.hasNext()) {

            // list contains attachment data, we must get their filenames
            SyncAttachment temp = new SyncAttachment((IntObjectMap) i.next());
            selectedFiles.add(temp.getSyncFilename());
            // Kept separately from selectedFiles so toggles during browsing do not change the
            // baseline used by Done.
            initialSelection.add(temp.getSyncFilename());
        }
    }

    /**
     * Create FileBrowser. FileBrowser(ObjectList) must be used to set the initial selection.
     * 
     * @param mode
     *            mode in which the FileBrowser is created (0 to open files, 1 to save)
     */
    public FileBrowser(int mode) {
        this.mode = mode;
        setTitle(Strings.get("file_browser.lb.title"));

        // try to find config value representing last path selected in browser
        String cfg = Z7Socrates.settings.url;
        // An empty stored path counts as unset.
        if (cfg != null && cfg.length() != 0) {
            currentDir = cfg;
        } else {
            // fall back to standard
            currentDir = "/";
        }
        selectedFiles = new ObjectList();
        entries = new Vector();
        entryChecked = new Vector();
        this.cursorIndex = 0;
        this.scrollOffset = 0;
        // The caller is taken to be whatever screen was current at construction; Back at the root,
        // Cancel and Done return there.
        returnScreen = Z7Socrates.getCurrentScreen();
        int textHeight = Fonts.plainFont.getHeight();
        // One text row is reserved for the path header, e.g. 320 px height at 16 px text gives 19
        // list rows.
        visibleRows = getHeight() / textHeight - 1;

        // load icons for file browser, the checkbox image is split
        // into first half "unchecked" and second half "checked"
        Image img = ImageLoader.loadImage("checkbox_onoff.png");
        // The sprite holds both states side by side; the checked half is copied by drawing it
        // shifted left by half its width, e.g. 40x20 gives two 20x20 icons.
        uncheckedIcon = Image.createImage(img.getWidth() / 2, img.getHeight());
        Graphics g = uncheckedIcon.getGraphics();
        g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        checkedIcon = Image.createImage(img.getWidth() / 2, img.getHeight());
        g = checkedIcon.getGraphics();
        g.drawImage(img, -img.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        folderIcon = ImageLoader.loadImage("folder.png");

        createFolderCommand = new Command(
                Strings.get("commandCreateFolder"), Command.SCREEN, 3);

        // add commands
        if (currentDir != null && !currentDir.equals("/"))
            addCommand(Commands.backCommand);

        // At "/" Done is offered only when opening files; the command set here must match the one
        // rebuilt in changeDirectory.
        if (mode == 0 || !currentDir.equals("/")) {
            // allow select multiple files or directories which are not parent of root
            addCommand(Commands.doneCommand);
        }
        addCommand(Commands.cancelCommand);

        if (mode == 1 && !currentDir.equals("/")) {
            // allow folder creation except at root
            addCommand(createFolderCommand);
        }

        setCommandListener(this);
    }

    /**
     * Shortcut constructor creating FileBrowser in open mode.
     */
    public FileBrowser() {
        this(0);
    }

    protected void paintBody(Graphics g) {
        g.setColor(0x000000);
        g.setFont(Fonts.plainFont);
        int textHeight = Fonts.plainFont.getHeight();
        g.drawString(displayPath, getWidth() / 2, 0, UiHelper.same(Graphics.TOP
                | Graphics.HCENTER));
        int startYPosition = g.getTranslateY() + textHeight;
        // The hit area spans all rows from scrollOffset to the end, even those below the screen
        // edge.
        listArea = new Rect(0, startYPosition, getWidth(), (entries.size() - scrollOffset) * textHeight);
        if (entries != null) {
            for (int i = scrollOffset; i < entries.size(); i++) {
                String entry = (String) entries.elementAt(i);

                // cursorIndex is a row on screen, not an entry index; the selected entry is
                // cursorIndex + scrollOffset.
                if (i == cursorIndex + scrollOffset) {
                    g.setColor(0xB4B4B4);
                    g.fillRect(0, (i - scrollOffset) * textHeight + textHeight, getWidth(), textHeight);
                    g.setColor(0x000000);
                }
                // Centres the icon vertically within the text row.
                int iconYOffset = (textHeight - checkedIcon.getHeight()) / 2;
                Image itemImage;
                if (entry.endsWith("/") || entry.equals("..")) {
                    // uncheckable item is an actual folder, as well as ".."
                    itemImage = folderIcon;
                } else if (selectedFiles.contains(toFileUrl(entry))) {
                    // file selected, draw selected checkbox
                    itemImage = checkedIcon;
                } else {
                    // file not selected
                    itemImage = uncheckedIcon;
                }
                // In save mode file checkboxes are hidden and only folder icons are drawn.
                if (mode != 1 || itemImage == folderIcon) {
                    g.drawImage(itemImage, UiHelper.first(0, getWidth()),
                            (i - scrollOffset) * textHeight + iconYOffset + textHeight,
                            UiHelper.same(Graphics.TOP | Graphics.LEFT));
                }
                // Text is always indented by the folder icon width, so names line up whatever icon
                // is shown.
                g.drawString(entry, UiHelper.first(folderIcon.getWidth(), getWidth()),
                        (i - scrollOffset) * textHeight + textHeight,
                        UiHelper.same(Graphics.TOP | Graphics.LEFT));
                // Drawing stops once a row starts past the canvas height.
                if ((i - scrollOffset) * textHeight + textHeight > getHeight())
                    break;
            }
            UiHelper.drawRightScrollBar(g, entries.size(), visibleRows, scrollOffset, 0, getHeight());
        }
    }

    /**
     * Create fully qualified file path out of file name contained in the current view.
     * 
     * @param file
     *            file name in the current directory
     * @return fully qualified file path including current directory
     */
    String toFileUrl(String file) {
        StringBuffer b = new StringBuffer("file://localhost/");
        b.append(currentDir);
        b.append(file);
        return b.toString();
    }

    protected boolean handlePointer(int x, int y) {
        if (listArea.contains(x, y)) {
            final int folderLevel;

            int textHeight = Fonts.plainFont.getHeight();
            // The row number is counted from the first visible entry, so it compares directly with
            // cursorIndex.
            folderLevel = (y - listArea.top) / textHeight;

            // A tap on the highlighted row acts as FIRE. Otherwise the cursor is placed one row
            // off and an UP/DOWN key is simulated, so the key rules handle scrolling, e.g. cursor
            // 2, tap row 5 gives cursor 4, then DOWN gives 5.
            if (folderLevel == cursorIndex) {
                handleKey(getKeyCode(FIRE));
            } else if (cursorIndex < folderLevel) {
                cursorIndex = folderLevel - 1;
                handleKey(getKeyCode(DOWN));
            } else {
                cursorIndex = folderLevel + 1;
                handleKey(getKeyCode(UP));
            }
            return true;
        }
        return false;
    }

    protected boolean handleKey(int keyCode) {
        boolean result = false;

        if (handleGameAction(keyCode)) {
            result = true;
        }
        // skipRepaint is consumed once; the directory lister repaints when it finishes.
        if (skipRepaint) {
            skipRepaint = false;
        } else {
            repaint();
        }
        return result;
    }

    private boolean handleGameAction(int keyCode) {
        if (getGameAction(keyCode) == FIRE) {
            String selected = (String) entries
                    .elementAt(cursorIndex + scrollOffset);
            if (selected.endsWith("/") || selected.equals("..")) {
                try {

                    skipRepaint = true;
                    changeDirectory(selected);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                // file clicked, add/remove to/from selection
                if (this.mode == 0) {
                    String fileName = toFileUrl(selected);
                    // remove returning true means the file was selected and is now deselected.
                    if (selectedFiles.remove(fileName)) {
                        // item was in list
                        entryChecked.setElementAt(new Boolean(false), cursorIndex
                                + scrollOffset);
                    } else {
                        // item was not in list
                        entryChecked.setElementAt(new Boolean(true), cursorIndex
                                + scrollOffset);
                        selectedFiles.add(fileName);
                    }
                    return true;
                }
            }
        } else if (getGameAction(keyCode) == DOWN) {
            // The cursor moves down to the last visible row, then the list scrolls instead; it
            // stops at the last entry.
            if (scrollOffset + cursorIndex < entries.size() - 1) {
                if (cursorIndex < visibleRows - 1) {
                    cursorIndex++;
                } else {
                    scrollOffset++;
                }
                return true;
            } else {
                return false;
            }

        } else if (getGameAction(keyCode) == UP) {
            if (scrollOffset > 0 || cursorIndex > 0) {
                if (cursorIndex > 0) {
                    cursorIndex--;
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void commandAction(Command c, Displayable d) {

        if (d == folderNameBox) {
            if (c == okCommand) {

                // try creating directory and reload directory view
                DirectoryCreateThread createDirThread = new DirectoryCreateThread(this, this);
                createDirThread.start();
            } else if (c == Commands.cancelCommand) {
                // back to browser
                Z7Socrates.showScreen(this);
                folderNameBox = null;
                return;
            }
        }
        if (c == Commands.backCommand) {

            // Back from another screen, such as the media player, first returns to the browser and
            // then goes up a level.
            if (d != this) {

                // some screens must be hidden when going to parent folder

                if (d instanceof MediaPlayerScreen)
                    ((MediaPlayerScreen) d).closePlayer();

                Z7Socrates.showScreen(this);
            }

            // Back at "/" leaves the browser entirely.
            if (currentDir != null && !currentDir.equals("/")) {
                try {
                    changeDirectory("..");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Z7Socrates.showScreen(returnScreen);
            }
        } else if (c == Commands.cancelCommand) {
            Z7Socrates.showScreen(returnScreen);
        } else if (c == Commands.doneCommand) {

            if (returnScreen instanceof MessageComposer) {

                // check if initialSelection and current selection is identical

                if (listsAreEqual(initialSelection, selectedFiles)) {
                    // lists are identical, exit without processing
                    Z7Socrates.showScreen(returnScreen);
                } else {

                    // build attachments
                    attachments = buildAttachments();

                    // check size
                    long attSize = 0;

                    ObjectIterator i = attachments.iterator();
                    while (i.hasNext()) {
                        attSize += ((SyncAttachment) i.next()).getAttachmentDataInfo().getFullSize();
                    }

                    // size is shown in kB from 1024 bytes on
                    if ((attSize / 1024) > 0) {
                        String msg = Strings.get("wantToAttach") + " " + attSize / 1024 + Strings.get("kB")
                                + "?";
                        // warn user of file size
                        Dialog dialog = new Dialog(msg, 16);
                        dialog.parentListener = this;
                        pushPopup(dialog);
                    } else if (attSize > 0) {
                        String msg = Strings.get("wantToAttach") + " " + attSize + Strings.get("B") + "?";
                        // warn user of file size
                        Dialog dialog = new Dialog(msg, 16);
                        dialog.parentListener = this;
                        pushPopup(dialog);
                    } else {
                        // with no attachments there is no confirm dialog
                        finishSelection();
                    }
                }
            } else if (source instanceof MessageViewer) {

                // start download
                DownloadThread download = new DownloadThread(this);
                download.start();
            } else {
                Z7Socrates.showScreen(returnScreen);
            }

            // save current directory to cfg
            Z7Socrates.settings.url = currentDir;
            Z7Socrates.getInstance().getStore().saveSettings(Z7Socrates.settings);
        } else if (c == Commands.playCommand) {
            // play the file
            ((MediaPlayerScreen) d).play();
        } else if (c == createFolderCommand) {
            // create new folderNameBox and show it, entry does not exist yet
            // allow max 128 characters
            folderNameBox = new TextBox(Strings.get("file_browser.createDirectory"), "", 128,
                    TextField.NON_PREDICTIVE | TextField.URL);
            folderNameBox.addCommand(Commands.okCommand);
            folderNameBox.addCommand(Commands.cancelCommand);
            folderNameBox.setCommandListener(this);
            Z7Socrates.showScreen(folderNameBox);
        }
    }

    /**
     * Generates attachments from selected files.
     * 
     * @return ObjectList representing SyncAttachment
     */
    private ObjectList buildAttachments() {
        ObjectList attachments = new ObjectList();
        // Files that fail to open are skipped, so there may be fewer attachments than selected
        // files.
        for (int i = 0; i < selectedFiles.items.size(); i++) {
            String filename = (String) selectedFiles.get(i);
            try {

                // create FileConnection for getting file size
                FileConnection fconn = (FileConnection) Connector.open(filename,
                        Connector.READ);
                int fileSize;
                try {
                    fileSize = (int) fconn.fileSize();
                } finally {
                    fconn.close();
                }

                // create SyncAttachment, filename is filename including absolute path
                SyncAttachment attachment = new SyncAttachment(filename, fileSize, fileSize, "");

                // an empty file gets empty attachment data
                if (fileSize == 0) {
                    attachment.setAttachmentData(new byte[0]);
                }

                // add created attachment to list, but only if creation didn't fail
                attachments.add(attachment);
            } catch (IOException ie) {
                // some error occured with this file => do not include this file
                log.warn("Failed creating Z7SyncAttachment of " + filename);
            }
        }
        return attachments;
    }

    public void reload() {
        startListing(currentDir);
    }

    void startListing(String fromDir) {
        // Every listing runs on a new thread; fromDir is handed to the lister for its restart at
        // "/".
        Thread t = new Thread(new DirectoryLister(this, fromDir));
        t.start();
    }

    private void changeDirectory(String newPath) throws IOException {
        String oldPath = currentDir;
        // move into subdir
        if (currentDir.equals("/")) {
            currentDir = newPath;
        } else if (newPath.equals("..")) {
            if (currentDir.equals("/")) {
                return;
            }
            // The parent is found by dropping the trailing '/' and cutting after the previous one,
            // e.g. "E:/Photos/2020/" gives "E:/Photos/" and "E:/" gives "/".
            int pos = currentDir.substring(0, currentDir.length() - 1)
                    .lastIndexOf('/');
            if (pos != -1) {
                currentDir = currentDir.substring(0, pos + 1);
            } else {
                currentDir = "/";
            }
        } else {
            currentDir = currentDir + newPath;
        }
        startListing(oldPath);
        cursorIndex = 0;
        scrollOffset = 0;
        // Commands are rebuilt with the constructor's rules because Back, Done and Create Folder
        // depend on being at "/".
        clearCommands();

        // add commands
        if (currentDir != null && !currentDir.equals("/")) {
            addCommand(Commands.backCommand);
        }

        if (mode == 0 || !currentDir.equals("/")) {
            // allow select multiple files or directories which are not parent of root
            addCommand(Commands.doneCommand);
        }
        addCommand(Commands.cancelCommand);

        if (mode == 1 && !currentDir.equals("/")) {
            // allow folder creation except at root
            addCommand(createFolderCommand);
        }
    }

    private void finishSelection() {
        if (returnScreen instanceof MessageComposer) {
            ((MessageComposer) returnScreen).setAttachments(attachments);
            ((MessageComposer) returnScreen).selectItem(8);
        }
        Z7Socrates.showScreen(returnScreen);
    }

    /**
     * Command listener for confirm dialog when user wants to attach file.
     */
    public void onCommand(Command command, Dialog dialog) {

        // add remember config
        if (command == dialog.primaryCommand) {
            if (dialog.isChecked()) {
                Z7Socrates.settings.addFlags(dialog.type);
                Z7Socrates.getInstance().appModel.cache.saveSettings(Z7Socrates.settings);
            }

            finishSelection();

        }
        popPopup(dialog);
    }

    /**
     * Lists are equal when sizes match and every element of list1 occurs in list2, regardless of
     * order. Duplicates are not counted, e.g. ["a","a"] equals ["a","b"].
     */
    private boolean listsAreEqual(ObjectList list1, ObjectList list2) {
        if (list1 == null || list2 == null || list1.items.size() != list2.items.size()) {
            return false;
        } else {
            ObjectIterator i = list1.iterator();
            innerLoop: while (i.hasNext()) {
                Object o = i.next();

                ObjectIterator j = list2.iterator();
                while (j.hasNext()) {
                    if (o.equals(j.next())) {
                        // found, next iteration
                        continue innerLoop;
                    }
                }
                // this element of list1 is not in list2
                return false;
            }
        }
        return true;
    }

    /** element icon to display a checked selection */
    private Image checkedIcon;

    /** element icon to display a unchecked selection */
    private Image uncheckedIcon;

    /** position of the cursor */
    int cursorIndex;

    /** offset of displayed canvas to top */
    int scrollOffset;

    /** number of visible elements in displayable area */
    private int visibleRows;

    /** folder icon's image */
    private Image folderIcon;

    /** file names that are currently selected */
    ObjectList selectedFiles;

    /** selected files when user entered browser, required to check whether attachments changed */
    private ObjectList initialSelection;

    /** list of attachments being created when leaving file browser */
    private ObjectList attachments;

    /** caller of file browser screen, this will be used for switching back to caller */
    Displayable returnScreen;

    /** possibly clipped path shown as title */
    String displayPath;

    /** contains all entries of current directory including "..", directories and files */
    Vector entries;

    /** contains entries of current directory if entry is checked or not */
    Vector entryChecked;

    /** the directory the browser is currently listing */
    String currentDir;

    /**
     * mode in which the browser is currently running, 0 to open files or 1 to save
     */
    int mode = 0; // open is default

    /** caller of file browser, decides what the done command does */
    Object source;

    /** log target */
    LogViewer log = LogViewer.getInstance();

    /** folder name textbox */
    TextBox folderNameBox;

    /**
     * Filled in by the directory lister as a non-negative int.
     */
    int availableSize;

    /** command to create folder name **/
    Command createFolderCommand;

    /** area covered by the list entries, used for pointer hits */
    private Rect listArea;

    /**
     * Used to avoid repainting when switching from parent to sub dir or vice-versa.
     */
    private boolean skipRepaint;

}
