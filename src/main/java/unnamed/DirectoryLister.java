package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Runs on its own thread to rebuild the browser's entry list for browser.currentDir, then shows
 * and repaints the browser.
 */
final class DirectoryLister implements Runnable {

    private final FileBrowser browser;

    private final String fromDir;

    DirectoryLister(FileBrowser browser, String fromDir) {
        this.browser = browser;
        this.fromDir = fromDir;
    }

    public final void run() {
        FileConnection fconn = null;
        Enumeration e2;
        try {
            // A fresh vector replaces the entries; entryChecked is appended to below, index for
            // index with entries.
            browser.entries = new Vector();
            if ("/".equals(browser.currentDir)) {
                /* handle listing of roots */
                e2 = FileSystemRegistry.listRoots();
                // At "/" in save mode, Done and Create Folder are removed because nothing can be
                // saved at the root level.
                if (browser.mode == 1) {
                    /* save mode, nothing can be done or created at "/" */

                    browser.removeCommand(Commands.doneCommand);
                    browser.removeCommand(browser.createFolderCommand);
                }
            } else {
                /* open connection to directory and list contents */
                browser.log.debug(new StringBuffer().append("accessing file:///").append(browser.currentDir).toString());
                fconn = (FileConnection) Connector.open(
                        new StringBuffer().append("file:///").append(browser.currentDir)
                                .toString());

                /* doesn't exist anymore */
                if (!fconn.exists()) {
                    /* switch to / and start again */
                    browser.currentDir = "/";
                    // This starts a second lister thread for the roots.
                    browser.startListing(fromDir);
                    return;
                }

                /* available space will be part of listing contents */
                browser.availableSize = (int) fconn.availableSize();

                /* a negative available size is made positive */
                if (browser.availableSize < 0) {
                    // The cast from long can wrap to a negative int for large sizes; the sign is
                    // then dropped, e.g. 3221225472 casts to -1073741824 and is stored as
                    // 1073741824.
                    browser.availableSize = -browser.availableSize;
                }
                /* list all contents, also hidden ones */
                e2 = fconn.list("*", true);
                /* add .. for parent directory */
                browser.entries.addElement("..");
                // ".." is always the first entry outside "/" and is never checked.
                browser.entryChecked.addElement(new Boolean(false));
            }
            /* sort entries in temporary vector, directories first */
            Vector v = new Vector();
            // Insertion sort into v: directories, which end in '/', occupy slots 0..f-1 and files
            // follow. Both groups are ordered case-insensitively, e.g. "b.txt","A/","a.txt","c/"
            // becomes "A/","c/","a.txt","b.txt".
            int f = 0; // number of directories in the list
            while (e2.hasMoreElements()) {
                String en = (String) e2.nextElement();
                int insertIndex = 0;
                if (en.charAt(en.length() - 1) == '/') {
                    // A directory is only compared against the f directories already placed, so it
                    // never lands among the files.
                    for (insertIndex = 0; insertIndex < f && insertIndex < v.size()
                            && ((String) v.elementAt(insertIndex)).toLowerCase()
                                    .compareTo(en.toLowerCase()) < 0; insertIndex++) ;
                    f++;
                } else {
                    // A file's search starts at f, after all directories.
                    for (insertIndex = f; insertIndex < v.size()
                            && ((String) v.elementAt(insertIndex)).toLowerCase()
                                    .compareTo(en.toLowerCase()) < 0; insertIndex++) ;
                }
                // An index at the end of v means appending, since insertElementAt needs an
                // existing position.
                if (insertIndex >= v.size()) {
                    v.addElement(en);
                } else {
                    v.insertElementAt(en, insertIndex);
                }
            }
            /* copy to real entries-vector */
            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                String en = (String) e.nextElement();
                // Directories are always unchecked. A file is checked when its full URL is in
                // selectedFiles, so the selection survives changing directories.
                if (en.charAt(en.length() - 1) == '/') {
                    browser.entries.addElement(en);
                    browser.entryChecked.addElement(new Boolean(false));
                } else {
                    // see if the current file is in the selected list
                    if (browser.selectedFiles.contains(browser.toFileUrl(en))) {
                        browser.entries.addElement(en);
                        browser.entryChecked.addElement(new Boolean(true));
                    } else {
                        browser.entries.addElement(en);
                        browser.entryChecked.addElement(new Boolean(false));
                    }
                }
            }
            // At "/" no connection is opened, so fconn is still null here.
            if (fconn != null) {
                fconn.close();
            }
        } catch (SecurityException ex) {
            /* nothing to be read due to security restrictions, display respective dialog and exit */
            CommandCanvas.pushPopup(new Dialog(Strings.get("notAllowedtoRead"), 1024));
            // After a security refusal the browser is left and the caller's screen is shown again.
            Z7Socrates.showScreen(browser.returnScreen);
            return;
        } catch (Throwable e) {
            browser.log.error(new StringBuffer().append(
                    "FileBrowserDisplayable.doListing() caught a generic throwable, currentDir=")
                    .append(browser.currentDir).toString(), e);
            // Any other failure only logs and returns, so the browser is not shown or repainted
            // for this listing.
            return;
        } finally {
            if (fconn != null) {
                try {
                    fconn.close();
                } catch (Throwable ignored) {
                }
            }
        }
        browser.log.debug("Listing done");
        /* generate display name, add / at the end (cosmetic issue) */
        browser.displayPath = browser.currentDir;
        // The trailing slash is removed while measuring and clipping, and added back below only if
        // the path fits.
        if (browser.displayPath.endsWith("/")) {
            browser.displayPath = browser.displayPath.substring(0, browser.displayPath.length() - 1);
        }
        /* clip display name */
        int max = browser.getWidth() - 8;
        String prefix = ".../";
        boolean cut = false;
        // Each pass drops the first path segment and prefixes ".../" until path plus "/" fits,
        // e.g. "a/b/c" becomes ".../b/c", then ".../c".
        while (Fonts.plainFont.stringWidth(new StringBuffer().append(browser.displayPath).append("/")
                .toString()) > max
                && !cut) {
            /*
             * if the display path is still too long, we cut off the first part
             */
            try {
                // An earlier ".../" is stripped first so the prefix never accumulates.
                if (browser.displayPath.startsWith(prefix)) {
                    browser.displayPath = browser.displayPath.substring(prefix.length());
                }
                // With no '/' left, substring(-1) throws. The catch below then ends clipping by
                // truncating the last segment.
                browser.displayPath = new StringBuffer().append(prefix).append(
                        browser.displayPath.substring(
                                browser.displayPath.indexOf("/") < 0 ? -1 : browser.displayPath
                                        .indexOf("/") + 1)).toString();
            } catch (StringIndexOutOfBoundsException e) {
                /* too much! just concatenate ".../" what is allowed to fit and ... */
                int z = 0;
                // z grows until ".../" + first z chars + "..." reaches max, or until the whole
                // path is used.
                while (Fonts.plainFont.stringWidth(new StringBuffer().append(prefix).append(
                        browser.displayPath.substring(0, z)).append("...").toString()) < max
                        && z < browser.displayPath.length()) {
                    z++;
                }
                /* ... quit loop */
                browser.displayPath = new StringBuffer().append(prefix).append(
                        browser.displayPath.substring(0, z)).append("...").toString();
                // Ends the outer loop, and the trailing "/" is not appended.
                cut = true;
            }
        }
        if (!cut) {
            /* if the directory path fits, append / again */
            browser.displayPath = new StringBuffer().append(browser.displayPath).append("/").toString();
        }
        /* reset cursor position after view switch */
        browser.cursorIndex = 0;
        browser.scrollOffset = 0;
        Z7Socrates.showScreen(browser);
        browser.repaint();
    }

}
