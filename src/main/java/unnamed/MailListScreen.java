/*
 * A J2ME canvas that shows one tab per mail account, plus an optional contacts tab, above a list
 * of the current folder's message headers, two text lines per row. paintBody asks the current
 * account's session for a window of headers starting at drawOffset and draws them, either through
 * a cached row image shifted one row per move or row by row, and then draws the tab header and the
 * folder popup. Keys and taps go through handleKey and handleNavigation, which move selectedRow
 * and drawOffset, switch tabs and set a shared mode field. Mode 0 is browsing, 1 moving through
 * the folder popup, 2 a delete confirmation, 3 multi-select and 5 an exit confirmation;
 * commandAction, onCommand and the popup all read it. Session changes arriving through
 * onItemChanged, and the background bulk delete in onShow, adjust the selection and set
 * needsReload so the next paint fetches headers again.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

/**
 * MailListScreen displays a collection of MailSummary objects in the form of rows that
 * list essential information about a particular email message. This screen also
 * includes access to the Contact Manager.
 *
 */
public final class MailListScreen extends CommandCanvas implements Commands, Screen, CommandListener2, CommandListener {
  /**
   * Public and static, and reload() replaces it with a label localized by the account, so every
   * reference sees the latest account's wording.
   */
  public static Command composeCommand = new Command(Strings.get("commandCompose"), Command.SCREEN, 3);
  /**
   * This field hides the interface constant inside the class; reload() reassigns it, so
   * commandAction compares against whichever instance was created last.
   */
  public static Command markUnreadCommand = Commands.markUnreadCommand;

  /**
   * Window of headers for the visible rows plus one. The first null entry marks the end of the
   * available headers. It is set to null while the contacts tab is shown, and handlePointer uses
   * that to route taps.
   */
  private MailSummary[] messages;
  /**
   * Folder position of the header in the top visible row; the selected message's folder position
   * is drawOffset + selectedRow.
   */
  private int drawOffset = 0;
  /**
   * Row inside the visible window; -1 means the focus is on the tab/folder line in the header
   * rather than on a message.
   */
  private int selectedRow;
  /**
   * An index into the session's folder list (read with valueAt), not a folder id;
   * session.getFolderId converts it when an id is needed.
   */
  public int folderKey = 0;
  /**
   * Row of the highlighted entry inside the folder popup's window; the folder it names is
   * popupSelection + popupOffset.
   */
  private int popupSelection = 0;
  private int popupOffset = 0;
  /**
   * Equal to the number of accounts when the contacts tab is active; otherwise the index of an
   * account tab.
   */
  private int tabIndex;
  /**
   * Left edge of the current account's tab, set by buildTabs, so the folder popup opens directly
   * beneath that tab.
   */
  private int popupX = 0;
  private Image headerImage;
  /**
   * Set whenever drawOffset changes, so the next buffered paint shifts the old row image by one
   * row instead of repainting every row.
   */
  private boolean scrolled = false;
  private boolean popupVisible = false;
  private static int popupRows = 4;
  /**
   * Height of one text line (plain font plus 2 px); a message row is twice this.
   */
  private int rowHeight;
  AccountCacheHolder accounts;
  /**
   * Uses the larger of italic font height + 9 and contacts icon height + 4. For example, a 15 px
   * font gives 24 and a 16 px icon gives 20, so the header is 24 px tall.
   */
  private static int headerHeight = Fonts.italicFont.getHeight() + 9 < ImageLoader.loadImage("contacts.png").getHeight() + 4 ? ImageLoader.loadImage("contacts.png").getHeight() + 4 : Fonts.italicFont.getHeight() + 9;
  private Z7Socrates midlet;
  private Image attachmentIcon;
  private Image replyIcon;
  private Image replyForwardIcon;
  private Image forwardedIcon;
  private Image readIcon;
  private Image unreadIcon;
  private Image markedIcon;
  private Image importanceHighIcon;
  private Image importanceLowIcon;
  private Image contactsIcon;
  /**
   * Holds icons for folder ids 1, 2, 4 and 5; any other folder id falls back to the id 1 icon when
   * drawn.
   */
  private IntObjectMap folderIcons;
  /**
   * Offscreen image of all window rows drawn unselected; paintBody draws the selected row over it.
   */
  private Image scrollBuffer;
  /**
   * Game action of a navigation step not yet painted; while it is nonzero handleKey only requests
   * a repaint, so moves cannot outrun the buffer shifting.
   */
  private int lastMove = 0;
  private int mode;
  /**
   * Integer localIds marked in multi-select mode; null whenever that mode is not active.
   */
  private Vector markedIds;
  private boolean showContacts = true;
  ContactManager contactManager;
  /**
   * Makes the next paint request fresh headers and repaint the whole row buffer.
   */
  private boolean needsReload = true;
  /**
   * Last action passed to handleNavigation; onCommand replays it after the dialog that paintBody
   * opens for an account in sync.
   */
  private int lastKey = -1;
  /**
   * The four progress fields are captured when a bulk delete starts, so onShow and onHide work on
   * that account and folder even if the user switches tabs in the meantime.
   */
  private ValueHolder progressHolder;
  private Dialog progressDialog;
  private MailAccount progressAccount;
  private int progressFolder;
  /**
   * Graphics translation seen at the last paint, added to tab rectangles so they match pointer
   * coordinates.
   */
  private int translateY;
  /**
   * Hit rectangles are rebuilt on every paint and buildTabs call and are read by handlePointer.
   */
  private Rect[] tabBounds;
  private Rect messageBounds;
  private Rect popupBounds;
  private Timer repaintTimer;
  /**
   * Earliest time another delayed repaint may be scheduled while messages are still being
   * retrieved.
   */
  private long repaintDue;

  /** Renders the folder popup into a new image */
  private synchronized Image renderFolderPopup() {
    // The popup width becomes the widest folder name plus the inbox icon width plus 10, but growth
    // stops once the width has reached the screen width.
    int width = 0;
    AccountDataCache session = accounts.getCurrentAccount().getSession();
    for (int i = 0; i < session.folders.size(); i++) {
      HeaderIndex folder = (HeaderIndex) session.folders.valueAt(i);
      if (width < Fonts.plainFont.stringWidth(folder.getName()) + ((Image) folderIcons.get2(1)).getWidth() + 10 && width < getWidth()) {
        width = Fonts.plainFont.stringWidth(folder.getName()) + ((Image) folderIcons.get2(1)).getWidth() + 10;
      }
    }
    // Room for popupRows rows plus a 1 px border line at the top and at the bottom.
    Image image = Image.createImage(width, rowHeight * popupRows + 2);
    Graphics graphics = image.getGraphics();
    graphics.setFont(Fonts.plainFont);
    graphics.setColor(0x00FFFFFF);
    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    graphics.setColor(0x00FFFF00);
    // The yellow highlight is drawn at popupSelection's position inside the window, not at the
    // absolute folder index.
    graphics.fillRect(0, 1 + popupSelection * rowHeight, image.getWidth(), rowHeight);
    graphics.setColor(0x001177AA);
    // Draws only the folders from popupOffset to popupOffset + popupRows - 1; the offset scrolls
    // this window.
    for (int i = popupOffset; i < popupRows + popupOffset; i++) {
      HeaderIndex folder = (HeaderIndex) session.folders.valueAt(i);
      String folderName = folder.getName();
      // Subfolders (a parent id above zero) are shown with a leading "-".
      if (folder.parentId > 0) {
        folderName = "-" + folderName;
      }
      Image folderIcon = (Image) folderIcons.get2(folder.folderId);
      if (folderIcon == null) {
        folderIcon = (Image) folderIcons.get2(1);
      }
      graphics.drawImage(folderIcon, UiHelper.first(2, image.getWidth()), (i - popupOffset) * rowHeight + 1, UiHelper.same(Graphics.TOP | Graphics.LEFT));
      graphics.drawString(folderName, UiHelper.first(2 + folderIcon.getWidth() + 2, image.getWidth()), (i - popupOffset) * rowHeight + 1, UiHelper.same(Graphics.TOP | Graphics.LEFT));
    }
    // The scroll bar appears only when there are more folders than popup rows.
    if (session.folders.size() > popupRows) {
      UiHelper.drawRightScrollBar(graphics, session.folders.size(), popupRows, popupOffset, 0, image.getHeight());
    }
    graphics.setColor(0x001177AA);
    // Width and height minus 1 keep the border inside the image.
    graphics.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
    return image;
  }

  /**
   * Constructs a new MailListScreen with the specified account holder and
   * MIDlet
   *
   * @param accounts The holder of the mail accounts
   * @param midlet The parent MIDlet
   */
  public MailListScreen(AccountCacheHolder accounts, Z7Socrates midlet) {
    // With key repeat, holding a direction key keeps calling handleKey, so the list scrolls
    // continuously.
    enableKeyRepeat(true);
    setTitle("");
    requestStatusRedraw();
    this.midlet = midlet;
    this.accounts = accounts;
    rowHeight = Fonts.plainFont.getHeight() + 2;
    tabIndex = 0;
    for (int i = 0; i < this.accounts.cache.getAccountList().size(); i++) {
      MailAccount account = ((MailAccount) this.accounts.cache.getAccountList().get(i));
      Fonts.plainFont.stringWidth(account.accountName);
    }
    int width = getWidth();
    // Starts on the folder line; reload() later restores the account's saved row.
    selectedRow = -1;
    replyIcon = ImageLoader.loadImage("reply.png");
    forwardedIcon = ImageLoader.loadImage("forwarded.png");
    replyForwardIcon = ImageLoader.loadImage("reply_and_forward.png");
    attachmentIcon = ImageLoader.loadImage("attachment-col.png");
    readIcon = ImageLoader.loadImage("email_read.png");
    unreadIcon = ImageLoader.loadImage("email_unread.png");
    markedIcon = ImageLoader.loadImage("marked.png");
    importanceHighIcon = ImageLoader.loadImage("importance_high.png");
    importanceLowIcon = ImageLoader.loadImage("importance_low.png");
    contactsIcon = ImageLoader.loadImage("contacts.png");
    // Capacity 4 matches the four folder icons put below.
    folderIcons = new IntObjectMap(4);
    folderIcons.put(1, ImageLoader.loadImage("folder-inbox.png"));
    folderIcons.put(4, ImageLoader.loadImage("folder-draft.png"));
    folderIcons.put(5, ImageLoader.loadImage("folder-sent.png"));
    folderIcons.put(2, ImageLoader.loadImage("folder-outbox.png"));
    // Commands are built before the listener is attached; selectedRow is -1 here, so only the
    // general commands are added.
    refreshCommands();

    setCommandListener(this);
  }

  private int visibleRows(int height) {
    // Each message row is two lines tall. For example, a height of 320, a header of 24 and a
    // rowHeight of 17 give (320 - 24) / 34 = 8 rows.
    return (height - headerHeight) / (rowHeight << 1);
  }

  protected synchronized void paintBody(Graphics g) {
    // Cleared so a popup rectangle from an earlier paint is not hit-tested when the popup is not
    // drawn this time.
    popupBounds = null;
    translateY = g.getTranslateY();
    // On reload the tabs are rebuilt first, so tabBounds matches the current account list before
    // any tap arrives.
    if (needsReload) {
      buildTabs();
    }
    if (tabIndex == accounts.cache.getAccountList().size()) {
      // Draw the contact manager
      messages = null;
      g.setColor(0x00EEFEFE);
      g.fillRect(0, headerHeight, getWidth(), getHeight() - headerHeight);
      // The contact list paints in its own coordinates starting at 0, so the origin moves below
      // the header and is moved back afterwards.
      g.translate(0, headerHeight);
      contactManager.contactList.paintForm(g);
      g.translate(0, -headerHeight);
    } else {
      // Draw the mail list
      g.setFont(Fonts.plainFont);
      int i;
      MailAccount account = accounts.getCurrentAccount();
      // For an account in sync with no popup open, a dialog is shown and extraFlag is set to
      // 10000; onCommand checks that flag when the dialog is confirmed and replays a navigation
      // step.
      if (account.inSync && !hasPopups()) {
        extraFlag = 10000;
        CommandCanvas.pushPopup(new Dialog(account.accountName + "\n" + Strings.get("settings.status_details_subscription_expired"), 256));
      }
      int width = getWidth();
      // each message takes two lines of text
      int rowHeight = 2 * this.rowHeight;
      UiHelper.scrollBounds = null;
      // Saved before getHeaders clears needsReload, because the buffer code below must still know
      // that this paint follows a reload.
      boolean reloadIsPending = needsReload;
      try {
        // getHeaders fills the existing window array starting at drawOffset. If it throws
        // ArrayIndexOutOfBoundsException, needsReload stays set so the next paint tries again, and
        // this paint uses whatever the array already holds.
        messages = account.getSession().getHeaders(messages, drawOffset, folderKey, needsReload);
        needsReload = false;
      } catch (ArrayIndexOutOfBoundsException ex) {
        needsReload = true;
      }
      int y = headerHeight;
      int listTop = y;
      y += 4;
      int x = UiHelper.first(readIcon.getWidth() + 4, width);
      // Screen-coordinate rectangle covering every window row, including the spare one;
      // handlePointer divides tap offsets inside it by the two-line row height.
      messageBounds = new Rect(0, g.getTranslateY() + y, getWidth() - 5, messages.length * rowHeight);
      // Only browse mode uses the row buffer; the other modes, multi-select included, draw each
      // row directly so the mark boxes are always current.
      if (mode == 0) {
        x = UiHelper.first(readIcon.getWidth() + 4, width);
        // redraw the row buffer after a move or a reload
        if (lastMove != 0 || reloadIsPending) {
          // move by one row and use a buffer
          Image offscreen = Image.createImage(width, messages.length * rowHeight);
          Graphics offscreenG = offscreen.getGraphics();
          offscreenG.setFont(Fonts.plainFont);
          offscreenG.setColor(0x00EEFEFE);
          offscreenG.fillRect(0, 0, offscreen.getWidth(), offscreen.getHeight());
          // A reload paints every row until the first null entry, which ends the fetched headers.
          if (reloadIsPending) {
            for (int i3 = 0; i3 < messages.length; i3++) {
              if (messages[i3] != null) {
                paintRow(offscreenG, messages[i3], x, i3 * rowHeight, false);
              } else {
                break;
              }
            }
          } else {
            // move up
            if (lastMove == Canvas.DOWN && scrolled) {
              if (scrollBuffer != null) {
                offscreenG.drawImage(scrollBuffer, 0, -rowHeight, Graphics.TOP | Graphics.LEFT);
              }
              if (messages[messages.length - 1] != null) {
                paintRow(offscreenG, messages[messages.length - 1], x, (messages.length - 1) * rowHeight, false);
              }
            }
            // move down
            if (lastMove == Canvas.UP && scrolled) {
              paintRow(offscreenG, messages[0], x, 0, false);
              if (scrollBuffer != null) {
                offscreenG.drawImage(scrollBuffer, 0, rowHeight, Graphics.TOP | Graphics.LEFT);
              }
            }
          }
          // A move that stays inside the window does not scroll, so the offscreen image is dropped
          // and the old buffer stays; only the highlight moves.
          if (scrolled || reloadIsPending) {
            scrollBuffer = offscreen;
            scrolled = false;
          }
          lastMove = 0;
        }
        if (scrollBuffer != null) {
          g.drawImage(scrollBuffer, 0, y, Graphics.TOP | Graphics.LEFT);
          // Moves y to the selected row so the highlighted copy of it is drawn over the buffer.
          y += selectedRow * rowHeight;
        }
        if (selectedRow >= 0 && messages[selectedRow] != null) {
          // Each paint of the selection also swaps the mark read and mark unread commands to match
          // the selected message.
          updateCommandsFor(messages[selectedRow]);
          paintRow(g, messages[selectedRow], x, y, true);
        }
      } else {
        // draw each row directly
        for (i = 0; i < messages.length; i++) {
          if (messages[i] != null) {
            paintRow(g, messages[i], x, y, selectedRow == i);
          } else {
            break;
          }
          if (selectedRow == i) {
            updateCommandsFor(messages[i]);
          }
          y += rowHeight;
          g.drawLine(6, y - 2, getWidth() - 6, y - 2);
        }
      }
      lastMove = 0;
      // An empty first slot means nothing is shown for this folder. The code distinguishes an
      // account that has never pinged, which gets "retrieving", from a folder that is known to be
      // empty.
      if (messages[0] == null) {
        g.setColor(0x001177AA);
        if (account.lastPingTime == 0) {
          g.drawString(Strings.get("retrievingMessages"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
          // While an account has never pinged, a repaint is scheduled 120000 ms (two minutes)
          // later to check for messages again; at most one is pending at a time.
          if (System.currentTimeMillis() >= repaintDue) {
            repaintDue = System.currentTimeMillis() + 120000;
            if (repaintTimer == null) {
              repaintTimer = new Timer();
            }
            repaintTimer.schedule(new StartTimeRepaintTask(this, this), 120000);
          }
        } else {
          HeaderIndex folder = (HeaderIndex) accounts.getCurrentAccount().getSession().folders.valueAt(folderKey);
          if (folder.headerIds == null || folder.headerIds.size() == 0) {
            g.drawString(Strings.get("noMessages"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
          }
        }
      }
      HeaderIndex currentFolder = (HeaderIndex) account.getSession().folders.valueAt(folderKey);
      if (currentFolder.headerIds != null && currentFolder.headerIds.size() > 0) {
        // Scroll bar geometry: the total is the folder's header count, the visible count is
        // visibleRows and the position is drawOffset, drawn from the list top to the screen
        // bottom.
        UiHelper.drawRightScrollBar(g, currentFolder.headerIds.size(), visibleRows(getHeight()), drawOffset, listTop, getHeight() - listTop);
      }
      // With the focus on the folder line, either the folder popup is drawn or the tabs are
      // rebuilt so the current tab shows its yellow focus colour.
      if (selectedRow == -1) {
        if (popupVisible) {
          Image popup = renderFolderPopup();
          int top = g.getTranslateY() + headerHeight;
          // Bounds include the graphics translation so they compare directly with pointer
          // coordinates.
          popupBounds = new Rect(UiHelper.first(popupX, getWidth()), top, popup.getWidth(), popup.getHeight());
          g.drawImage(popup, UiHelper.first(popupX, getWidth()), headerHeight, UiHelper.same(Graphics.TOP | Graphics.LEFT));
        } else {
          buildTabs();
        }
      }
    }
    // The header is drawn last so that it stays on top of anything the list drew above
    // headerHeight.
    g.drawImage(headerImage, UiHelper.first(0, getWidth()), 0, UiHelper.same(Graphics.TOP | Graphics.LEFT));
  }

  /** Paints the row data to the screen */
  private void paintRow(Graphics g, MailSummary summary, int x, int y, boolean selected) {
    // Every status icon is drawn at the same left position, so later icons overlay earlier ones in
    // this order: read state, attachment, reply/forward, importance.
    int leftEdge = UiHelper.first(2, getWidth());
    int topEdge = UiHelper.same(Graphics.TOP | Graphics.LEFT);
    if (selected) {
      g.setColor(0x004D4D4D);
      // The highlight covers both text lines, starting 2 px above the row and 2 * rowHeight + 1 px
      // tall.
      g.fillRect(0, y - 2, getWidth() - 6, (rowHeight << 1) + 1);
    }
    int icon = 0;
    // Unread messages use the bold font for both lines; the icon height is kept for the large-body
    // marker below.
    if (summary.unread) {
      g.drawImage(unreadIcon, leftEdge, y, topEdge);
      g.setFont(Fonts.boldFont);
      icon = unreadIcon.getHeight();
    } else {
      g.drawImage(readIcon, leftEdge, y, topEdge);
      g.setFont(Fonts.plainFont);
      icon = readIcon.getHeight();
    }
    // Cuts a triangle out of the icon's lower left corner in the row background colour (dark when
    // selected) to flag a large body.
    if (summary.hasLargeBody) {
      int color = g.getColor();
      g.setColor((selected ? 0x004D4D4D : 0x00EEFEFE));
      g.fillTriangle(leftEdge, y + icon, leftEdge + icon / 2, y + icon, leftEdge, (y + icon) - icon / 2);
      g.setColor(color);
    }
    if (summary.hasAttachments) {
      g.drawImage(attachmentIcon, leftEdge, y, topEdge);
    }
    if (summary.replied && summary.forwarded) {
      g.drawImage(replyForwardIcon, leftEdge, y, topEdge);
    } else if (summary.forwarded) {
      g.drawImage(forwardedIcon, leftEdge, y, topEdge);
    } else if (summary.replied) {
      g.drawImage(replyIcon, leftEdge, y, topEdge);
    }
    // In multi-select each row gets a box on its second line, filled with the marked icon when its
    // localId is in markedIds.
    if (mode == 3) {
      g.setColor(selected ? 0x00FFFFFF : 0x00000000);
      g.drawRect(leftEdge, y + rowHeight, markedIcon.getWidth(), markedIcon.getHeight());
      if (markedIds.contains(new Integer(summary.localId))) {
        g.drawImage(markedIcon, leftEdge, y + rowHeight, topEdge);
      }
    }
    // An importance above 5 draws the high icon, below 5 the low icon, and exactly 5 draws
    // neither.
    if (summary.importance > 5) {
      g.drawImage(importanceHighIcon, leftEdge, y, topEdge);
    } else if (summary.importance < 5) {
      g.drawImage(importanceLowIcon, leftEdge, y, topEdge);
    }
    // address line, date and subject
    String order = UiHelper.formatDate(summary.date);
    int size = g.getFont().stringWidth(order);
    g.setColor(selected ? 0x00FFFFFF : 0x00000000);
    // The address line leaves room for the date, a 2 px gap and the 6 px right margin.
    g.drawString(UiHelper.ellipsize(summary.addressLine, getWidth() - x - size - 2 - 6, g.getFont()), x, y, topEdge);
    g.setColor(selected ? 0x00EEFEFE : 0x001177AA);
    // The date is right-aligned 8 px from the screen edge, on the same line as the address.
    g.drawString(order, UiHelper.first(getWidth() - 2 - 6, getWidth()), y, UiHelper.same(Graphics.TOP | Graphics.RIGHT));
    // The subject on the second line may use the full width from the text start to the 6 px right
    // margin, because no date shares that line.
    g.drawString(UiHelper.ellipsize(summary.subject, getWidth() - 6 - (readIcon.getWidth() + 4), g.getFont()), x, y + rowHeight, topEdge);

    g.setColor(0x004D4D4D);
    // The separator sits 2 px above the bottom of the two-line row.
    y += rowHeight << 1;
    g.drawLine(6, y - 2, getWidth() - 6, y - 2);
  }

  /** Build the header with tabs */
  private int buildTabs() {
    // The header image is reused between calls; sizeChanged drops it when the width changes, so it
    // is recreated here at the new width.
    if (headerImage == null) {
      headerImage = Image.createImage(getWidth(), headerHeight);
    }
    Graphics g = headerImage.getGraphics();
    g.setColor(0x00999999);
    g.fillRect(0, 0, headerImage.getWidth(), headerImage.getHeight());

    ObjectList accountList = accounts.cache.getAccountList();
    g.setFont(Fonts.plainFont);
    int x = 0;
    MailAccount current = accounts.getCurrentAccount();
    int highlightStart = 0;
    int highlightLen = 0;
    Image icon;
    // One rectangle per account, plus a last one for the contacts tab when it is shown;
    // handlePointer relies on contacts being last.
    tabBounds = new Rect[showContacts ? accountList.size() + 1 : accountList.size()];
    for (int i = 0; i < accountList.size(); i++) {
      MailAccount account = (MailAccount) accountList.get(i);
      int width = 0;
      if (i == tabIndex) {
        highlightStart = x;
        popupX = highlightStart;
        HeaderIndex folder = (HeaderIndex) accounts.getCurrentAccount().getSession().folders.valueAt(folderKey);
        // The current tab is widened to hold the folder name. For example, a 16 px icon and a 30
        // px name give 55 px, and a refCount of 3 adds the width of "(3)".
        width = account.getIcon(i).getWidth() + Fonts.plainFont.stringWidth(folder.getName()) + 4 + 5;
        if (folder.refCount > 0) {
          width = width + Fonts.plainFont.stringWidth("(" + folder.refCount + ")");
        }
        highlightLen = x + width;
        // Yellow marks that the focus is on this folder line (selectedRow < 0); otherwise the tab
        // gets the list background colour.
        if (selectedRow < 0) {
          g.setColor(0x00FFFF00);
        } else {
          g.setColor(0x00EEFEFE);
        }
      } else {
        icon = account.getIcon(i);
        g.setColor(0x00FFFFFF);
        width = icon.getWidth() + 4;
      }
      int left = UiHelper.firstOfThree(x, width, headerImage.getWidth());
      // tabBounds includes the translation from the last paint so taps can be compared with it.
      int top = translateY + 3;
      tabBounds[i] = new Rect(left, top, width, headerHeight);
      // The rounded rectangle runs 3 px past the image bottom, so only its top corners are visible
      // and the tab opens into the list.
      g.fillRoundRect(left, 3, width, headerHeight + 3, 6, 6);
      g.setColor(0x001177AA);
      g.drawRoundRect(left, 3, width, headerHeight + 3, 6, 6);
      g.setColor(0x00000000);
      g.drawImage(account.getIcon(i), UiHelper.first(x + 2, headerImage.getWidth()), 6, UiHelper.same(Graphics.TOP | Graphics.LEFT));
      // Draw the folder name for the selected tab
      if (i == tabIndex) {
        HeaderIndex folder = (HeaderIndex) accounts.getCurrentAccount().getSession().folders.valueAt(folderKey);
        int folderX = x + 2 + account.getIcon(i).getWidth() + 3;
        StringBuffer folderString = new StringBuffer();
        folderString.append(folder.getName());
        if (folder.refCount > 0) {
          folderString.append("(");
          folderString.append(folder.refCount).append(")");
        }
        g.drawString(folderString.toString(), UiHelper.first(folderX, headerImage.getWidth()), 6, UiHelper.same(Graphics.TOP | Graphics.LEFT));
      } else {
        // An inactive account with pending updates gets the new-mail icon drawn over its account
        // icon.
        if (account.hasPendingUpdates()) {
          icon = ImageLoader.loadImage("newmail.png");
          g.drawImage(icon, UiHelper.first(x + 2, headerImage.getWidth()), 6, UiHelper.same(Graphics.TOP | Graphics.LEFT));
        }
      }
      // A 3 px gap separates tabs.
      x += width + 3;
    }
    if (showContacts) {
      int width = 0;
      if (tabIndex == accounts.cache.getAccountList().size()) {
        g.setColor(0x00FFFF00);
        width = contactsIcon.getWidth() + 4 + g.getFont().stringWidth(Strings.get("contacts")) + 2;
      } else {
        width = contactsIcon.getWidth() + 4;
        g.setColor(0x00FFFFFF);
      }
      int left = UiHelper.firstOfThree(x, width, headerImage.getWidth());
      int top = translateY + 3;
      tabBounds[tabBounds.length - 1] = new Rect(left, top, width, headerHeight);
      g.fillRoundRect(left, 3, width, headerHeight + 3, 6, 6);
      g.setColor(0x001177AA);
      g.drawRoundRect(left, 3, width, headerHeight + 3, 6, 6);
      g.setColor(0x00000000);
      g.drawImage(contactsIcon, UiHelper.first(x + 2, headerImage.getWidth()), 6, UiHelper.same(Graphics.TOP | Graphics.LEFT));
      if (tabIndex == accounts.cache.getAccountList().size()) {
        int contactsX = UiHelper.first(x + 2 + contactsIcon.getWidth() + 2, headerImage.getWidth());
        g.drawString(Strings.get("contacts"), contactsX, 6, UiHelper.same(Graphics.TOP | Graphics.LEFT));
        highlightStart = x;
        highlightLen = x + width;
      }
      x += width + 3;
    }
    // When the tabs are wider than the image, the image is replaced by one exactly as wide as all
    // tabs and the tabs are drawn again into it.
    if (x > headerImage.getWidth()) {
      headerImage = Image.createImage(x, headerHeight);
      buildTabs();
    }
    // draws the underline against text in the header
    g.setColor(0x001177AA);
    g.drawLine(0, headerImage.getHeight() - 1, highlightStart, headerImage.getHeight() - 1);
    g.drawLine(highlightLen, headerImage.getHeight() - 1, headerImage.getWidth(), headerImage.getHeight() - 1);
    return 0;
  }

  /**
   * Returning to this screen, for example from the message viewer, makes the next paint fetch
   * headers again; the contacts tab does not need this.
   */
  protected void showNotify() {
    if (tabIndex < accounts.cache.getAccountList().size()) {
      needsReload = true;
    }
  }

  /**
   * Only in browse mode: offers the command for the opposite read state and removes the one
   * matching the current state. On the folder line neither command is added.
   */
  private void updateCommandsFor(MailSummary summary) {
    if (mode == 0) {
      if (summary.unread) {
        if (selectedRow > -1) {
          addCommand(markReadCommand);
        }
        removeCommand(markUnreadCommand);
      } else {
        if (selectedRow > -1) {
          addCommand(markUnreadCommand);
        }
        removeCommand(markReadCommand);
      }
    }

  }

  // true always reads the header from the session instead of the visible rows
  private MailSummary getSelectedMessage(boolean operation) {
    if (selectedRow == -1) {
      return null;
    }
    // The window array can be stale or hold a placeholder, so operations such as opening a message
    // read the header fresh at folder position drawOffset + selectedRow.
    if (operation) {
      return accounts.getCurrentAccount().getSession().getHeader(drawOffset + selectedRow, folderKey);
    }
    // Display uses the cached row when present, which avoids a session lookup.
    if (messages[selectedRow] != null) {
      return messages[selectedRow];
    }
    return accounts.getCurrentAccount().getSession().getHeader(drawOffset + selectedRow, folderKey);
  }

  // may return null
  public MailAccount currentAccount() {
    if (tabIndex == accounts.cache.getAccountList().size()) {
      return null;
    }
    return accounts.getCurrentAccount();
  }

  /**
   * Taps are turned into the key codes handleKey already handles. The state is first set one step
   * away from the target so that the simulated key lands on it; for example, tapping tab 3 while
   * on tab 1 sets tabIndex to 2 and sends RIGHT.
   */
  protected boolean handlePointer(int x, int y) {
    // The loop skips the contacts rectangle, which is always the last one; it is tested separately
    // further down.
    int max = showContacts ? tabBounds.length - 1 : tabBounds.length;
    // Tabs ignore taps while the folder popup is open.
    for (int i = 0; !popupVisible && i < max; i++) {
      if (tabBounds[i].contains(x, y)) {
        // Tapping the current tab opens the popup from the folder line (FIRE), or otherwise sets
        // row 0 and sends UP, which moves the focus up to the folder line.
        if (tabIndex == i) {
          if (selectedRow == -1) {
            handleKey(getKeyCode(Canvas.FIRE));
          } else {
            selectedRow = 0;
            handleKey(getKeyCode(Canvas.UP));
          }
        } else if (tabIndex < i) {
          tabIndex = i - 1;
          handleKey(getKeyCode(Canvas.RIGHT));
        } else {
          tabIndex = i + 1;
          handleKey(getKeyCode(Canvas.LEFT));
        }
        return true;
      }
    }
    if (popupVisible) {
      if (popupBounds != null && popupBounds.contains(x, y)) {
        // Row height is recovered from the popup bounds. For example, a 70 px popup with 4 rows
        // gives 17 px, so a tap 40 px below the top selects row 2.
        int popupOption = (popupBounds.bottom - popupBounds.top) / popupRows;
        int selectedOption = (y - popupBounds.top) / popupOption;
        // The first tap on a popup row highlights it; a second tap on the same row selects it
        // through FIRE.
        if (popupSelection == selectedOption) {
          handleKey(getKeyCode(Canvas.FIRE));
        } else {
          popupSelection = selectedOption;
          repaint();
        }
      }
      return true; // so nothing happens in the background
    }

    if (max < tabBounds.length) {
      // the contacts tab
      if (tabBounds[tabBounds.length - 1].contains(x, y)) {
        // max equals the account count, which is the contacts tab index; setting it one lower and
        // sending RIGHT switches tabs through handleNavigation.
        if (tabIndex != max) {
          tabIndex = max - 1;
          handleKey(getKeyCode(Canvas.RIGHT));
        }
        return true;
      }
    }
    // A null window means the contacts tab is active, so the contact list receives the tap
    // directly.
    if (messages == null) {
      contactManager.contactList.pointerPressed(x, y);
    } else {
      // and the mail list handles its own
      if (messageBounds.contains(x, y)) {
        int rowHeight = 2 * this.rowHeight;
        // For example, with 34 px rows a tap 80 px below the list top is row 2. If row 0 is
        // selected, selectedRow becomes 1 and DOWN moves it to 2; tapping the selected row again
        // opens it.
        int selectedOption = (y - messageBounds.top) / rowHeight;
        if (selectedOption == selectedRow) {
          handleKey(getKeyCode(Canvas.FIRE));
        } else {
          if (selectedRow < selectedOption) {
            selectedRow = selectedOption - 1;
            handleKey(getKeyCode(Canvas.DOWN));

          } else {
            selectedRow = selectedOption + 1;
            handleKey(getKeyCode(Canvas.UP));
          }
        }
        return true; // so nothing happens in the background
      }
    }
    return false;

  }

  protected synchronized boolean handleKey(int key) {
    int action = getGameAction(key);
    boolean navKey = false;
    // The current folder is read first because DOWN needs its header count to stop at the last
    // message.
    HeaderIndex folder = (HeaderIndex) accounts.getCurrentAccount().getSession().folders.valueAt(folderKey);
    // do nothing if we're waiting for repainting
    if (lastMove != 0) {
      repaint();
      return true;
    }
    // handleNavigation returns true only when the folder popup consumed the key; tab switching
    // falls through so the key can still be handled below.
    if (handleNavigation(action)) {
      return true;
    }
    // On the contacts tab every key goes to the contact list.
    if (tabIndex == accounts.cache.getAccountList().size()) {
      contactManager.contactList.handleKey2(key);
    } else if (action == Canvas.DOWN && drawOffset + selectedRow < folder.headerIds.size() - 1) {
      if (selectedRow < visibleRows(getHeight()) - 1) {
        selectedRow = selectedRow + 1;
        // Leaving the folder line for row 0 rebuilds the commands for a selected message and
        // redraws the tabs without the yellow focus.
        if (selectedRow == 0) {
          refreshCommands();
          buildTabs();
        }
      } else {
        drawOffset++;
        scrolled = true;
      }
      // lastMove makes the next paint shift the buffer and blocks further keys until that paint
      // runs.
      lastMove = action;
      navKey = true;
    } else if (action == Canvas.UP && (drawOffset > 0 || selectedRow >= 0)) {
      // if you are not on the folder line
      if (selectedRow > 0) {
        selectedRow = selectedRow - 1;
      } else {
        // past the first message
        if (drawOffset > 0) {
          drawOffset--;
          scrolled = true;
          // on the top item
        } else if (selectedRow == 0 && mode != 3) {
          selectedRow--;
          refreshCommands();
          buildTabs();
        }
      }
      lastMove = action;
      navKey = true;
    } else if (action == Canvas.FIRE && selectedRow >= 0) {
      // FIRE toggles the mark in multi-select and opens the message in every other mode.
      if (mode == 3) {
        toggleMarked();
      } else {
        openMessage();
      }
      return true;
    }
    // switch between the mark read and mark unread commands
    if (navKey && selectedRow != -1 && !hasPopups() && mode == 0) {
      MailSummary sum = getSelectedMessage(false);
      if (sum.unread) {
        addCommand(markReadCommand);
        removeCommand(markUnreadCommand);
      } else {
        removeCommand(markReadCommand);
        addCommand(markUnreadCommand);
      }
      return true;
    }
    repaint();
    return false;
  }

  /**
   * Handles the folder popup, opening the popup and switching tabs. While the popup is visible it
   * consumes every key and returns true; otherwise it always returns false, so handleKey goes on
   * processing the same key.
   */
  private boolean handleNavigation(int key) {
    boolean navKey = false;
    lastKey = key;
    // handles the folder popup
    if (popupVisible) {
      // DOWN moves the popup highlight, and scrolls the popup once the highlight reaches its last
      // row, until the final folder is reached.
      if (key == Canvas.DOWN && popupOffset + popupSelection < accounts.getCurrentAccount().getSession().folders.size() - 1) {
        if (popupSelection < popupRows - 1) {
          popupSelection = popupSelection + 1;
        } else {
          popupOffset++;
        }
        // for up navigation in the folder popup
      } else if (key == Canvas.UP && (popupOffset > 0 || popupSelection >= 0)) {
        if (popupSelection > 0) {
          popupSelection = popupSelection - 1;
        } else {
          if (popupOffset > 0) {
            popupOffset--;
          }
        }
        // for selecting a folder, or for moving messages
      } else if (key == Canvas.FIRE) {
        // for moving messages
        if (mode == 1) {
          AccountDataCache session = accounts.getCurrentAccount().getSession();
          // The popup works with folder indexes, while the session's move operations use folder
          // ids, so both ends are converted here.
          short from = session.getFolderId(folderKey);
          short to = session.getFolderId(popupSelection + popupOffset);
          // we're moving multiple messages
          if (markedIds != null && markedIds.size() > 0) {
            pushPopup(new Dialog(Strings.get("pleaseWait"), 128));
            selectedRow = -1;
            // Several marked messages are moved on a separate thread while a wait dialog is shown;
            // the selection goes back to the folder line.
            new RecordWriteThread(this, session, from, to).start();
          } else {
            try {
              session.moveMail(getSelectedMessage(false), to);
              // the selection may now point past the end of the folder
              if (folderKey == this.folderKey) {
                int rows = accounts.getCurrentAccount().getSession().getFolder(this.folderKey).headerIds.size();
                // The moved message is gone from this folder, so the selection may now point past
                // the end. For example, with 4 headers left and the selection at position 4, 4 <
                // 5, so the selection steps back one row, or scrolls, or returns to the folder
                // line.
                if (rows < selectedRow + drawOffset + 1) {
                  if (selectedRow > 0) {
                    selectedRow--;
                  } else if (drawOffset > 0) {
                    drawOffset--;
                    scrolled = true;
                  } else if (selectedRow == 0) {
                    selectedRow = -1;
                  }
                  // compact, and force a refresh
                  needsReload = true;
                }
              }
            } catch (RecordStoreFullException ex) {
              pushPopup(new Dialog(Strings.get("recordStoreFull"), 2048));
            }
          }
          // After any move the screen returns to browse mode with a full reload, and the tabs are
          // redrawn so the folder's count updates.
          mode = 0;
          needsReload = true;
          buildTabs();
        } else {
          // Outside move mode FIRE switches to the chosen folder and allocates a fresh window
          // array for it.
          folderKey = popupSelection + popupOffset;
          messages = new MailSummary[visibleRows(getHeight()) + 1];
          needsReload = true;
        }
        refreshCommands();
        popupVisible = false;
        // for backing out of the popup folderlist
      } else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
        // Closing the popup with LEFT or RIGHT also cancels a move and discards any marks.
        popupVisible = false;
        mode = 0;
        if (markedIds != null) {
          markedIds.removeAllElements();
          markedIds = null;
        }
        refreshCommands();
      }
      return true;
    }
    // this opens the folder popup
    if (key == Canvas.FIRE && selectedRow < 0 && tabIndex == accounts.accountIndex) {
      popupVisible = true;
      clearCommands();
      addCommand(cancelCommand);
    }
    // for switching to another account or to the contacts tab
    if (key == Canvas.RIGHT && tabIndex < accounts.cache.getAccountList().size() - (showContacts ? 0 : 1)) {
      // +1 for contacts
      tabIndex++;
      navKey = true;
    } else if (key == Canvas.LEFT && tabIndex > 0) {
      tabIndex--;
      navKey = true;
    }
    if (navKey) {
      // Before switching, the account being left stores its selection in accountIndex and its
      // drawOffset in sequence; reload() reads them back when the user returns to that tab.
      accounts.getCurrentAccount().accountIndex = selectedRow;
      accounts.getCurrentAccount().sequence = drawOffset;
      if (tabIndex < accounts.cache.getAccountList().size()) {
        // Switching makes the new account current, re-attaches this listener and rebuilds the list
        // from that account's saved position.
        accounts.switchAccount(tabIndex, this);
        setCommandListener(this);
        reload();
        refreshCommands();
      } else {
        // The contact manager is created once, embedded in this screen and sized to the area below
        // the header, and then reused on later visits.
        if (contactManager == null) {
          contactManager = new ContactManager(this);
          int contactListHeight = getHeight() - headerHeight;
          contactManager.embedded = true;
          contactManager.showContactList();
          contactManager.contactList.setHeightOverride(contactListHeight);
        }
        contactManager.contactList.setDisplayable(this);
        // When the contact manager is in mode 1, its search title is cleared and its list shown
        // again, so the contacts tab always opens on the list.
        if (contactManager.mode == 1) {
          if (contactManager.searchField != null) {
            contactManager.searchField.title = "";
          }
          contactManager.showContactList();
        }
        // While contacts are shown, commands go to the contact manager instead of this screen.
        setCommandListener(contactManager);
      }
      mode = 0;
      if (markedIds != null) {
        markedIds.removeAllElements();
      }
      buildTabs();
      // Requests garbage collection after a tab switch, which can leave behind large images and
      // header arrays.
      System.gc();
    }
    return false;
  }

  /** Resets the mail list, updating to a possible new account */
  public void reload() {
    // Always starts at folder index 0 and an empty popup position, then restores the row and
    // offset saved on the account.
    drawOffset = 0;
    folderKey = 0;
    popupSelection = 0;
    popupOffset = 0;
    tabIndex = accounts.accountIndex;
    MailAccount account = accounts.getCurrentAccount();
    account.getSession();
    markedIds = null;
    needsReload = true;
    // Registers this screen for the session's change callbacks in onItemChanged.
    account.getSession().addListener(this);
    messages = new MailSummary[visibleRows(getHeight()) + 1];
    int row = selectedRow;
    selectedRow = account.accountIndex;
    drawOffset = account.sequence;
    // A saved row beyond the window is moved onto the last visible row by scrolling. For example,
    // 8 rows and a saved row 10 at offset 0 become offset 3 and row 7, still folder position 10.
    if (selectedRow > visibleRows(getHeight()) - 1) {
      drawOffset = drawOffset + selectedRow - (visibleRows(getHeight())) + 1;
      selectedRow = selectedRow - (selectedRow - (visibleRows(getHeight())) + 1);
      scrolled = true;
    }
    messages = account.getSession().getHeaders(messages, drawOffset, folderKey, true);
    // An account with no saved selection selects the first message when one exists.
    if (selectedRow == -1 && messages[0] != null) {
      selectedRow = 0;
    }
    // row holds the selection from before this call; if it was the folder line, or the folder
    // turned out empty, the focus stays on the folder line.
    if (row == -1 || (selectedRow != -1 && messages[0] == null)) {
      selectedRow = -1;
    }
    // Both commands are recreated with the account's localized labels; refreshCommands then
    // installs them.
    composeCommand = new Command(account.localizeKey("commandCompose"), Command.SCREEN, 3);
    markUnreadCommand = new Command(account.localizeKey("commandMarkUnread"), Command.SCREEN, 8);
    refreshCommands();
  }

  public synchronized void onItemChanged(int accountId, ChangeRecord item, int operation) {
    // Changes in the current folder adjust the selection so it keeps pointing at the same message;
    // any other change only clamps the selection to the folder size.
    HeaderIndex folder = (HeaderIndex) accounts.getCurrentAccount().getSession().folders.valueAt(folderKey);
    // if we're in the same account and folder
    if (accountId == accounts.getCurrentAccount().accountId && item != null && folder != null && folder.folderId == item.getKey()) {
      MailSummary summary = accounts.getCurrentAccount().getSession().getHeaderByItem(item);
      HeaderIndex dbfolder = (HeaderIndex) accounts.getCurrentAccount().getSession().folders.get2(summary.folderId);
      int messageIndex = dbfolder.headerIds.indexOf(new Short(summary.localId));
      // At the very top, a removal keeps row 0 if another message remains and otherwise falls back
      // to the folder line.
      if (selectedRow == 0 && drawOffset == 0) {
        if (operation == 1) {
          if (hasNextMessage()) {
            selectedRow = 0;
          } else {
            selectedRow = -1;
          }
        }
      } else if (selectedRow == -1 && dbfolder.headerIds.size() > 0) {
        if (operation == 0) {
          selectedRow = 0;
        }
      } else if (selectedRow > -1) {
        switch (operation) {
          case 0:
            // An insertion at or above the selected position pushes it down one: the list scrolls
            // when already scrolled or when the selection is on the last row, otherwise the
            // selection row grows. For example, an insert at 2 while at 5 keeps the same message
            // selected at 6.
            if (messageIndex <= drawOffset + selectedRow) {
              if (drawOffset > 0) {
                drawOffset++;
                scrolled = true;
              } else if (selectedRow < visibleRows(getHeight()) - 1) {
                selectedRow++;
              } else {
                drawOffset++;
                scrolled = true;
              }
            }
            break;
          case 1:
            // A removal above the selection, or removal of the selected message when it was the
            // last one, pulls the selection back by one, either by scrolling or by moving the row.
            if (messageIndex < drawOffset + selectedRow || (messageIndex == dbfolder.headerIds.size() - 1 && messageIndex == drawOffset + selectedRow)) {
              if (drawOffset > 0) {
                drawOffset--;
                scrolled = true;
              } else if (selectedRow > -1) {
                selectedRow--;
              }
            }
            break;
        }
        LogViewer.getDefault().debug("Changed to:" + messageIndex + " drawOffset:" + drawOffset + " selectedI:" + selectedRow);
      }
    } else {
      // keep the selection inside the folder
      if ((selectedRow + drawOffset >= folder.headerIds.size())) {
        if (drawOffset > 0) {
          drawOffset--;
          scrolled = true;
        } else if (selectedRow > -1) {
          selectedRow--;
        }
      }
    }
    // Every change forces a refetch, fresh commands and a repaint, whichever branch ran.
    needsReload = true;
    refreshCommands();
    repaint();
  }

  /** The actions of the various buttons; includes processing for multi-selects */
  public void commandAction(Command c, Displayable d) {
    if (c == settingsCommand) {
      Z7Socrates.showScreen(new SettingsDisplay(accounts.cache, midlet));
    } else if (c == sendAndReceiveCommand) {
      pushPopup(new Dialog(Strings.get("pleaseWait"), 64));
      accounts.getCurrentAccount().connect();
    } else if (c == replyCommand) {
      // Replies from a copy of the selected summary with folderId -1 and type 2, so the original
      // header stays untouched.
      MailSummary msg = new MailSummary(getSelectedMessage(false));
      msg.folderId = -1;
      msg.type = 2;
      Z7Socrates.showScreen(new MessageComposer(msg, accounts.getCurrentAccount().getSession()));
    } else if (c == composeCommand) {
      Z7Socrates.showScreen(new MessageComposer(null, accounts.getCurrentAccount().getSession()));
    } else if (c == deleteAltCommand || c == deleteCommand) {
      // Deletion only sets mode 2 and asks for confirmation; onCommand performs the delete,
      // because this screen is the dialog's parentListener.
      mode = 2;
      Dialog dialog = new Dialog(Strings.get("deleteConfirmation"), 2);
      dialog.parentListener = this;
      pushPopup(dialog);
    } else if (c == moveToCommand || c == moveMarkedCommand) {
      // sets to display mail folders
      mode = 1;
      popupVisible = true;
      clearCommands();
      addCommand(cancelCommand);
    } else if (c == minimizeCommand) {
      Z7Socrates.minimize();
    } else if (c == exitCommand) {
      // Exit likewise goes through a confirmation dialog; onCommand exits when mode is 5.
      mode = 5;
      Dialog dialog = new Dialog(UiHelper.tutorialMessage(midlet.getAppProperty("install_folder")), 1);
      dialog.parentListener = this;
      pushPopup(dialog);
    } else if (c == cancelCommand) {
      // leaving multi-select or the folder popup
      if (mode == 3) {
        if (markedIds != null) {
          markedIds.removeAllElements();
          markedIds = null;
        }
      } else if (mode == 1 || popupVisible) {
        popupVisible = false;
      }
      // Cancel always returns to browse mode with a reload and a fresh command set.
      needsReload = true;
      mode = 0;
      refreshCommands();
    } else if (c == markReadCommand) {
      // Marking read clears the flag, releases the folder's count, saves the folder and then the
      // header, and redraws the tabs so the count shown beside the folder name changes.
      MailSummary msg = getSelectedMessage(false);
      HeaderIndex folder = (HeaderIndex) accounts.getCurrentAccount().getSession().folders.valueAt(folderKey);
      msg.unread = false;
      folder.release();
      accounts.getCurrentAccount().getSession().saveFolder(folder);
      accounts.getCurrentAccount().getSession().updateHeader(msg);
      needsReload = true;
      addCommand(markUnreadCommand);
      removeCommand(markReadCommand);
      buildTabs();
    } else if (c == markUnreadCommand) {
      // Marking unread mirrors mark read, but uses acquire on the folder.
      MailSummary msg = getSelectedMessage(false);
      msg.unread = true;
      needsReload = true;
      HeaderIndex folder = (HeaderIndex) accounts.getCurrentAccount().getSession().folders.valueAt(folderKey);
      folder.acquire();
      accounts.getCurrentAccount().getSession().saveFolder(folder);
      accounts.getCurrentAccount().getSession().updateHeader(msg);
      removeCommand(markUnreadCommand);
      addCommand(markReadCommand);
    } else if (c == markMessagesCommand) {
      // Multi-select marks the current message straight away and limits the commands to deleting
      // the marked messages or cancelling.
      mode = 3;
      markedIds = new Vector();
      toggleMarked();
      clearCommands();
      addCommand(deleteMarkedCommand);
      addCommand(cancelCommand);
    } else if (c == deleteMarkedCommand) {
      mode = 2;
      Hashtable strings = new Hashtable();
      // The marked count replaces {0} in the localized confirmation text.
      strings.put("{0}", markedIds.size() + "");
      Dialog dialog = new Dialog(Strings.getFormatted("deleteManyConfirmation", strings), 2);
      dialog.parentListener = this;
      pushPopup(dialog);
    }
  }

  /** Toggles messages in multi-selects */
  private void toggleMarked() {
    MailSummary selected = getSelectedMessage(false);
    // With no selected message the id -1 is marked, so the toggle still has a value to store.
    Integer selectedId = new Integer(selected == null ? -1 : selected.localId);
    if (!markedIds.contains(selectedId)) {
      markedIds.addElement(selectedId);
    } else {
      markedIds.removeElement(selectedId);
      // unmarking the last one leaves multi-select mode
      if (markedIds.isEmpty()) {
        mode = 0;
        refreshCommands();
      }
    }

  }

  /** Checks to see if you have a mail message following the current */
  public boolean hasNextMessage() {
    HeaderIndex folder = (HeaderIndex) accounts.getCurrentAccount().getSession().folders.valueAt(folderKey);
    // True while a header follows the selected folder position; onItemChanged uses it to decide
    // between row 0 and the folder line.
    if (drawOffset + selectedRow < folder.headerIds.size() - 1) {
      return true;
    } else {
      return false;
    }
  }

  /** Moves the cursor down to the next row in the Mail List */
  public void moveDown() {
    // Steps like the DOWN key, but without setting lastMove, and then opens the message now
    // selected; at the last message it reopens the current one.
    HeaderIndex folder = (HeaderIndex) accounts.getCurrentAccount().getSession().folders.valueAt(folderKey);
    if (drawOffset + selectedRow < folder.headerIds.size() - 1) {
      if (selectedRow < visibleRows(getHeight()) - 1) {
        selectedRow = selectedRow + 1;
      } else {
        drawOffset++;
        scrolled = true;
      }
    }
    openMessage();
  }

  /** Checks to see if you have a mail message preceding the current one */
  public boolean hasPrevious() {
    // True when the selected folder position is above zero.
    if (drawOffset + selectedRow > 0) {
      return true;
    } else {
      return false;
    }
  }

  /** Moves the cursor up to the previous row of the Mail List */
  public void moveUp() {
    // Steps like the UP key, without setting lastMove, and opens the message now selected; at the
    // first message it reopens the current one.
    if (drawOffset + selectedRow > 0) {
      if (selectedRow > 0) {
        selectedRow = selectedRow - 1;
      } else {
        drawOffset--;
        scrolled = true;
      }
    }
    openMessage();
  }

  private void openMessage() {
    MailSummary summary;
    HeaderIndex folder = (HeaderIndex) accounts.getCurrentAccount().getSession().folders.valueAt(folderKey);
    // The header is read fresh from the session rather than from the window array.
    summary = getSelectedMessage(true);
    AccountDataCache session = accounts.getCurrentAccount().getSession();
    // Messages in folder id 4, the folder drawn with the draft icon, open in the composer instead
    // of the viewer.
    if (summary.folderId == 4) {
      Z7Socrates.showScreen(new MessageComposer(summary, session));
    } else {
      // The unread flag is captured before clearing it, so the folder count is released and saved
      // only the first time an unread message is opened.
      boolean unread = summary.unread;
      summary.unread = false;
      MessageViewer viewer = new MessageViewer(summary, accounts.getCurrentAccount());
      viewer.returnScreen = this;
      Z7Socrates.showScreen(viewer);
      // if viewing it marks it as read
      if (unread) {
        folder.release();
        session.saveFolder(folder);
        session.updateHeader(summary);
        needsReload = true;
        buildTabs();
      }
    }
  }

  private void refreshCommands() {
    // The contacts tab's commands belong to the contact manager, so they are left alone here.
    if (tabIndex == accounts.cache.getAccountList().size()) {
      return;
    }
    // Always rebuilds from scratch: general commands first, message commands only when a message
    // is selected, and exit last.
    clearCommands();
    addCommand(sendAndReceiveCommand);
    addCommand(composeCommand);
    addCommand(settingsCommand);
    if (Z7Socrates.minimizable) {
      addCommand(Commands.minimizeCommand);
    }
    if (selectedRow > -1) {
      // A platform flag on CommandCanvas decides which of the two delete commands is offered.
      if (CommandCanvas.isNotNokia) {
        addCommand(deleteCommand);
      } else {
        addCommand(deleteAltCommand);
      }
      addCommand(replyCommand);
      MailSummary sum = getSelectedMessage(false);
      if (sum.unread) {
        addCommand(markReadCommand);
      } else {
        addCommand(markUnreadCommand);
      }
      addCommand(markMessagesCommand);
    }
    addCommand(exitCommand);
  }

  public void onCommand(Command c, Dialog d) {
    // Only the dialog's primary command confirms; any other command cancels and pops the dialog.
    if (c == d.primaryCommand) {
      // A checked dialog stores its type as a flag in the settings, and the settings are saved
      // immediately.
      if (d.isChecked()) {
        Z7Socrates.settings.addFlags(d.type);
        Z7Socrates.getInstance().appModel.cache.saveSettings(Z7Socrates.settings);
      }
      if (mode == 2) {
        AccountDataCache session = accounts.getCurrentAccount().getSession();
        // A bulk delete shows a progress dialog, captures the folder and account, and schedules
        // this screen with TaskScheduler; onShow deletes the messages and onHide cancels the run.
        if (markedIds != null && markedIds.size() > 0) {
          clearPopups();
          progressDialog = new Dialog(Strings.get("pleaseWait"), 128, this);
          pushPopup(progressDialog);
          repaint();
          progressHolder = new ValueHolder();
          progressFolder = folderKey;
          progressAccount = accounts.getCurrentAccount();
          TaskScheduler.getInstance().schedule(this);
        } else {
          // A single delete runs immediately on the selected message and then refreshes the
          // commands and the list.
          session.deleteMail(getSelectedMessage(false));
          popPopup(d);
          needsReload = true;
          refreshCommands();
          repaint();
        }
        mode = 0;
      } else if (mode == 5) {
        midlet.exit();
      }
      mode = 0;
      // extraFlag 10000 marks the dialog opened in paintBody. Confirming it replays navigation: 5
      // is the value of Canvas.RIGHT, so the first account moves one tab right, and any other
      // account repeats the last key.
      if (extraFlag == 10000) {
        extraFlag = 0;
        AccountCacheHolder accounts = midlet.getAppModel();
        if (accounts.accountIndex == 0) {
          handleNavigation(5);
        } else {
          handleNavigation(lastKey);
        }
        popPopup(d);
        return;
      }
    } else {
      // Cancelling a delete confirmation returns to multi-select if marks remain, otherwise to
      // browsing.
      if (mode == 2) {
        if (markedIds != null && markedIds.size() > 0) {
          mode = 3;
        } else {
          mode = 0;
        }
      }
      popPopup(d);
    }
  }

  // always starts on the first row
  public void onEnter(int from) {
    selectedRow = 0;
    refreshCommands();
  }

  // background processing callbacks
  public void onShow() {
    // deletes the marked messages while the progress popup is showing
    AccountDataCache session = progressAccount.getSession();
    // Uses the folder and account captured when the delete started, not the ones currently shown.
    short folderId = session.getFolderId(progressFolder);
    // The holder acts as the progress state: 1 while running, 3 once onHide cancels, 4 when
    // finished.
    progressHolder.setValue(1);
    Vector ids = markedIds;
    // The marks are copied into an array first, so the loop's count cannot change while it runs.
    Object[] marked = new Object[ids != null ? ids.size() : 0];
    if (ids != null) {
      ids.copyInto(marked);
    }
    for (int i = 0; i < marked.length; i++) {
      // stop when the task was cancelled
      if (progressHolder.getValue() == 3) {
        break;
      }
      // Each mark is a localId; its header is read back from the captured folder and then deleted.
      session.deleteMail(session.readHeader(((Integer) marked[i]).intValue(), folderId));
      needsReload = true;
      repaint();
      refreshCommands();
    }
    // When done, the progress dialog closes, the marks are cleared and the list reloads.
    popPopup(progressDialog);
    progressHolder.setValue(4);
    Vector left = markedIds;
    if (left != null) {
      left.removeAllElements();
    }
    markedIds = null;
    needsReload = true;
    refreshCommands();
    repaint();
  }

  public void setData(Object data) {
  }

  /**
   * Cancels a running bulk delete: the holder value 3 stops the loop in onShow before its next
   * message, and the marks are discarded.
   */
  public void onHide() {
    popPopup(progressDialog);
    progressHolder.setValue(3);
    Vector left = markedIds;
    if (left != null) {
      left.removeAllElements();
    }
    markedIds = null;
    needsReload = true;
    refreshCommands();
  }

  public ValueHolder getModel() {
    return progressHolder;
  }

  public int getCount() {
    // Returns the id of the account whose messages the bulk delete is working on.
    return progressAccount.accountId;
  }

  public synchronized void sizeChanged(int width, int height) {
    super.sizeChanged(width, height);
    // A header image of the wrong width is dropped; buildTabs at the end of this method creates
    // one at the new width.
    if (headerImage != null && headerImage.getWidth() != width) {
      headerImage = null;
      System.gc();
    }
    if (accounts != null && tabIndex < accounts.cache.getAccountList().size()) {
      int rows = visibleRows(height);
      // Keeps the selection visible on a shorter screen, using the same shift as reload(); the
      // folder position is unchanged.
      if (selectedRow > rows - 1) {
        drawOffset = drawOffset + selectedRow - rows + 1;
        selectedRow = selectedRow - (selectedRow - rows + 1);
        scrolled = true;
      }
      // The window array is resized to the new row count plus one, and the next paint refills it.
      messages = new MailSummary[rows + 1];
      needsReload = true;
    }
    if (contactManager != null && contactManager.contactList != null) {
      // The embedded contact list is resized to the area below the header.
      contactManager.contactList.setHeightOverride(getHeight() - headerHeight);
      contactManager.contactList.sizeChanged(width, height);
    }
    buildTabs();
  }

  /**
   * Lets other classes in the package read the marked ids without a public accessor.
   */
  static Vector getMarkedIds(MailListScreen scr) {
    return scr.markedIds;
  }

  /**
   * Always sets needsReload and returns true; the boolean parameter is not read.
   */
  static boolean forceReload(MailListScreen scr, boolean forceReload) {
    scr.needsReload = true;
    return true;
  }

  /**
   * Lets other classes in the package rebuild this screen's command set.
   */
  static void refresh(MailListScreen scr) {
    scr.refreshCommands();
  }
}
