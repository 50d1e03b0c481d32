/*
 * Provides an abstract full-screen canvas that draws a header, a bottom soft-key bar, a pop-up
 * command menu and the top dialog of a shared dialog stack, leaving only the body area to
 * subclasses through paintBody and handleKey. Commands are split into one primary command and a
 * priority-sorted menu list, and which soft key shows and fires which of them depends on
 * isNotNokia. Key presses and releases go first to the top dialog, then to the open menu, and only
 * then to the subclass. Taps are matched against regions that paint stores in a CommandBoxManager
 * and are turned into soft-key codes or menu choices. The bar height, touch regions, dialog stack
 * and input lock are static, so every instance shares them.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class CommandCanvas extends Canvas implements Commands {
    private LogViewer logger = LogViewer.getInstance();
    // height of the bottom command bar
    public static int barHeight;
    /**
     * Prefixing the platform property with "" turns a null property into the string "null", so
     * toLowerCase is never called on null.
     */
    public static final boolean isSonyEricsson = ("" + System
            .getProperty("microedition.platform")).toLowerCase().startsWith(
                    "sonyericsson");
    /**
     * Read only by keyRepeated. While false, held keys produce a single press.
     */
    private boolean repeatKeysEnabled = false;

    /**
     * The target is cleared first, and each command then goes through its own addCommand. The
     * target therefore redoes the primary/menu split by its own platform rule. The primary command
     * is added first so that it gets the primary slot before any menu command is considered.
     */
    public final void copyCommandsTo(CommandCanvas otherCanvas) {
        otherCanvas.clearCommands();
        if (this.primaryCommand != null) {
            otherCanvas.addCommand(this.primaryCommand);
        }
        for (int i = 0; i < this.menuCommands.size(); ++i) {
            otherCanvas.addCommand((Command) this.menuCommands.elementAt(i));
        }
    }



    public final void enableKeyRepeat(boolean allowed) {
        this.repeatKeysEnabled = allowed;
    }

    /**
     * paint calls this after translating the graphics below the header whenever any header element
     * is set. While the menu is open, it is called only for the first paint after the menu opens.
     */
    protected abstract void paintBody(Graphics graphics);

    /**
     * Recording the starting size lets sizeChanged tell a real size change from a repeated
     * notification.
     */
    public CommandCanvas() {
        this.setFullScreenMode(true);

        this.menuCommands = new Vector();
        CommandCanvas.barHeight =
                Fonts.boldFont.getHeight() + 2;

        this.lastWidth = this.getWidth();
        this.lastHeight = this.getHeight();
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public final void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    public final void setTitleImage(final Image titleImage) {
        this.titleImage = titleImage;
    }

    public final void setTitleIcon(final Image titleIcon) {
        this.titleIcon = titleIcon;
    }

    /**
     * A title image overrides text. Otherwise the row is the bold font height, raised to the icon
     * height only when a title is also set, plus 3. Example: font 14 and icon 16 with a title
     * gives 19; with no title it gives 17.
     */
    private int computeTitleHeight() {
        if (this.titleImage != null) {
            return this.titleImage.getHeight() + 3;
        } else {
            int baseHeight = Fonts.boldFont.getHeight();
            if (this.title != null && titleIcon != null &&
                    baseHeight < titleIcon.getHeight()) {
                baseHeight = titleIcon.getHeight();
            }
            return baseHeight + 3;
        }
    }

    /**
     * A second row of bold font height plus 1 is added when there is a subtitle or an active
     * progress bar (barCount not -1). Example: title row 17 and font 14 gives 32.
     */
    private int computeHeaderHeight() {
        if (this.subtitle == null && this.barCount == -1) {
            return computeTitleHeight();
        }
        return computeTitleHeight() + Fonts.boldFont.getHeight() + 1;
    }

    /**
     * Nothing in this class resets the flag, so once it is set, every later paint draws the clock
     * and connection icon.
     */
    public final void requestStatusRedraw() {
        this.statusRequested = true;
    }

    /**
     * Paints in this order: background, the body (shifted below the header), the header in screen
     * coordinates, the bar or open menu, and finally the top dialog. The shared touch regions are
     * refreshed along the way, so pointer handling always matches the last paint.
     */
    protected final void paint(final Graphics gc) {
        setFullScreenMode(true);
        // While the menu is open and the body was already drawn, the background is left alone, so
        // the old body stays visible under the menu and only the menu is redrawn.
        if (!this.menuOpen || !this.menuPainted) {
            gc.setColor(0xeefefe);
            gc.fillRect(0, 0, super.getWidth(), super.getHeight());
        }
        final int titleHeight = computeHeaderHeight();
        // The region manager is fetched once and then shared by all canvases through the static
        // field.
        if (CommandCanvas.touchRegions == null) {
            CommandCanvas.touchRegions = CommandBoxManager.getInstance();
        }
        // The primary box is the bottom bar and the left box is the header band. pointerPressed
        // swallows taps in the header and turns taps in the bar into soft-key codes.
        CommandCanvas.touchRegions.setPrimaryBox(new Rect(0, super.getHeight() - CommandCanvas.barHeight,
                getWidth(), CommandCanvas.barHeight));
        CommandCanvas.touchRegions.setLeftBox(new Rect(0, 0, getWidth(), titleHeight));

        // The translation happens only when some header element is set, so paintBody always draws
        // from its own y = 0.
        if (this.title != null || this.titleImage != null ||
                this.subtitle != null || this.barCount != -1) {
            gc.translate(0, titleHeight);
        }

        try {
            // menuPainted is set only after paintBody returns. If it throws, the flag stays false
            // and the body is tried again on the next paint.
            if (!this.menuOpen || !this.menuPainted) {
                paintBody(gc);
                this.menuPainted = true;
            }
        } catch (final Exception e) {
            this.logger.error("paintCanvas: ", e);
        }

        // Subtracting the current translation returns the origin to the screen's top-left corner,
        // whether or not the body was shifted.
        gc.translate(0 - gc.getTranslateX(), 0 - gc.getTranslateY());
        gc.setFont(Fonts.boldFont);

        // title information
        if (this.titleImage != null || this.title != null |
                this.subtitle != null || this.barCount != -1) {
            // The header background is refilled over anything the body may have drawn past its
            // area.
            gc.setColor(0xeefefe);
            gc.fillRect(0, 0, getWidth(), titleHeight);

            if (this.titleImage != null) {
                // image centered
                final int x = (this.getWidth() - this.titleImage.getWidth()) / 2;
                gc.drawImage(this.titleImage, x, 1, UiHelper.same(Graphics.TOP | Graphics.LEFT));
            } else if (this.title != null) {
                // title, optionally preceded by its icon
                final String title = UiHelper.ellipsize(this.title,
                        this.getWidth() - (isNotNokia ? 22 : 20),
                        Fonts.boldFont);
                // Centring is offset by -11 when isNotNokia and +10 otherwise. Example: width 240
                // and title width 100 give x = 120 - 50 - 11 = 59, or 80 on Nokia.
                final int titleWidth = Fonts.boldFont.stringWidth(title);
                int x = getWidth() / 2 - titleWidth / 2
                        + (isNotNokia ? -11 : 10);

                // With an icon, the icon and text are centred together by their combined width
                // using the same offset. The text then starts 2 px to the right of the icon.
                if (this.titleIcon != null) {
                    final int joinWidth = titleWidth + this.titleIcon.getWidth();
                    x = getWidth() / 2 - joinWidth / 2;
                    x += isNotNokia ? -11 : 10;
                    gc.drawImage(this.titleIcon, x, 1, UiHelper.same(Graphics.TOP | Graphics.LEFT));
                    x += this.titleIcon.getWidth() + 2;
                }

                gc.setColor(0x101010);
                gc.drawString(title, x, 1, Graphics.TOP | Graphics.LEFT);
            }

            // paint title separator
            gc.setColor(0);
            // The separator sits on the last row of the title area, so the subtitle row begins
            // right below it.
            final int separatorY = this.computeTitleHeight() - 1;
            gc.drawLine(0, separatorY, getWidth(), separatorY);

            // status header: clock and connection icon
            if (this.statusRequested) {
                // When there is no poller, the status items are skipped entirely. Otherwise the
                // time is right-aligned and the icon is placed using the same platform-dependent
                // margins as the title.
                final ConnectionManager connection =
                        Z7Socrates.getInstance().getPoller();
                if (connection != null) {
                    final byte state = connection.getState();
                    final String time =
                            LocalDateFormat.getInstance().formatTime(new Date());
                    gc.setFont(Fonts.plainFont);
                    gc.drawString(time, isNotNokia ? this.getWidth() - 22 :
                            this.getWidth() - 2, 2,
                            Graphics.TOP | Graphics.RIGHT);
                    final int iconX = isNotNokia ? 2 : 20;
                    // A state of 2 selects the connected image; any other state selects the
                    // disconnected one.
                    if (state == 2) {
                        gc.drawImage(ImageLoader.loadImage("connected.png"), iconX, 4,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        gc.drawImage(ImageLoader.loadImage("disconnected.png"), iconX, 4,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    gc.getFont().stringWidth(time);
                }
            }

            // The subtitle row shares its space with the progress boxes, which drawProgressBar
            // right-aligns in the same row.
            if (this.subtitle != null || this.barCount != -1) {
                gc.setColor(0xeefefe);
                gc.fillRect(0, separatorY + 1, getWidth(),
                        Fonts.boldFont.getHeight() + 2);
            }

            if (this.subtitle != null) {
                gc.setColor(0);
                gc.drawString(this.subtitle, 2, separatorY + 3, Graphics.TOP | Graphics.LEFT);
            }
            if (this.barCount != -1) {
                drawProgressBar(gc);
            }
        }

        // top of stack either null or a dialog
        Dialog topDialog = null;
        // Only the dialog on top of the shared stack is drawn and gets its soft-key labels shown.
        if (!popupStack.empty()) {
            topDialog = (Dialog) popupStack.peek();
        }

        // With no commands at all, neither bar nor menu is drawn, although getHeight still leaves
        // the bar's space out of the body.
        if (this.menuCommands.size() > 0 || this.primaryCommand != null) {

            gc.setFont(Fonts.boldFont);
            if (this.menuOpen) {

                // The menu is one heading row plus one row per command plus 2 px, and it sits
                // directly on top of the bar. Example: 3 commands and a 15 px font give 4 * 15 + 2
                // = 62. It is right-aligned when isNotNokia and left-aligned otherwise.
                final int itemHeight = Fonts.boldFont.getHeight();
                final int menuHeight = (this.menuCommands.size() + 1) *
                        itemHeight + 2;
                final int menuLeft = isNotNokia ? (this.getWidth() -
                        this.menuWidth) : 0;

                // light menu background
                gc.setColor(0xccccee);
                gc.fillRect(menuLeft, this.getBarTop() - menuHeight,
                        this.menuWidth, menuHeight);

                // left and top bright edge
                gc.setColor(0xffffff);
                // The light inner rectangle, the dark rectangle and the grey outer rectangle
                // together give the menu a raised, bevelled edge.
                gc.drawRect(menuLeft + 1, this.getBarTop() - menuHeight + 1,
                        this.menuWidth - 2, menuHeight - 1);
                // right and bottom darker edge
                gc.setColor(0x4d4d4d);
                gc.drawRect(menuLeft, this.getBarTop() - menuHeight,
                        this.menuWidth - 1, menuHeight);

                // outer edge
                gc.setColor(0xaaaaaa);
                gc.drawRect(menuLeft, this.getBarTop() - menuHeight,
                        this.menuWidth, menuHeight);

                // text color
                gc.setColor(0x000000);
                gc.drawString(Strings.get("commandMenu"), menuLeft +
                        UiHelper.first(this.menuWidth / 2, this.menuWidth),
                        this.getBarTop() - menuHeight,
                        Graphics.TOP | Graphics.HCENTER);
                // line separating
                gc.setColor(0x4d4d4d);
                // A dark line with a white line below it separates the heading from the items.
                gc.drawLine(menuLeft + 1, this.getBarTop() - menuHeight +
                        itemHeight, menuLeft + this.menuWidth - 2,
                        this.getBarTop() - menuHeight + itemHeight);
                gc.setColor(0xffffff);
                gc.drawLine(menuLeft + 1, this.getBarTop() - menuHeight +
                        itemHeight + 1, menuLeft + this.menuWidth - 2,
                        this.getBarTop() - menuHeight + itemHeight + 1);

                // This box covers only the item rows below the heading. paint already reset the
                // translation to zero, so the coordinates are in screen space. With the segment
                // count, getSegmentIndex can map a tap to a command index.
                final Rect rightBox = new Rect(
                        menuLeft + gc.getTranslateX(), this.getBarTop() -
                        (menuHeight - 2 - itemHeight) + gc.getTranslateY(),
                        this.menuWidth, menuHeight - 2 - itemHeight);

                CommandCanvas.touchRegions.setRightBox(rightBox);
                CommandCanvas.touchRegions.setSegmentCount(this.menuCommands.size());

                // Each row shows its 1-based number, which matches the digit keys handled in
                // keyPressed, followed by the label.
                for (int i = 0; i < this.menuCommands.size(); ++i) {
                    final Command cmd = (Command) this.menuCommands.elementAt(i);

                    gc.setColor(0x000000);
                    gc.drawString((i + 1) + "", menuLeft +
                            UiHelper.first(4, this.menuWidth),
                            this.getBarTop() - menuHeight + 2 + ((i + 1) *
                            itemHeight),
                            UiHelper.same(Graphics.TOP | Graphics.LEFT));

                    // Labels start past the width of "X " plus 4, leaving room for the number
                    // column.
                    final int itemLeft = gc.getFont().stringWidth("X ") + 4;

                    // The selected row is filled black and its label drawn in white.
                    if (i == this.menuSelection) {
                        gc.setColor(0x000000);
                        this.selectedItemY = this.getBarTop() - menuHeight + 2 + ((i + 1) *
                                itemHeight);

                        // highlighted col
                        gc.fillRect(menuLeft + itemLeft, this.selectedItemY,
                                this.menuWidth - itemLeft - 2, itemHeight);

                        if (this.title != null) {
                            // After the subtraction, selectedItemY is measured from the top of the
                            // body instead of the screen, when there is a title.
                            this.selectedItemY -= titleHeight;
                        }
                        gc.setColor(0xffffff);
                    }

                    gc.drawString(cmd.getLabel(), menuLeft +
                            UiHelper.first(itemLeft + 4, this.menuWidth),
                            this.getBarTop() - menuHeight + 2 + ((i + 1) *
                            itemHeight),
                            UiHelper.same(Graphics.TOP | Graphics.LEFT));
                }


                // bottom bar
                gc.setColor(0xbcbcbc);
                // While the menu is open, the left end of the bar reads select and, on Nokia only,
                // the right end reads back.
                gc.fillRect(0, this.getBarTop(), this.getWidth(),
                        CommandCanvas.barHeight);

                gc.setColor(0x000000);

                if (!isNotNokia) {
                    gc.drawString(Strings.get("commandBack"),
                            this.getWidth() - 4, this.getBarTop(),
                            Graphics.TOP | Graphics.RIGHT);
                }

                gc.drawString(Strings.get("commandSelect"), 4,
                        this.getBarTop(), Graphics.TOP | Graphics.LEFT);
            } else {

                gc.setColor(0xbcbcbc);
                gc.fillRect(0, this.getBarTop(), this.getWidth(),
                        barHeight);

                gc.setColor(0x000000);

                String leftCmd = "";
                String rightCmd = "";

                // The dialog's commands replace the canvas's own. The two platform branches swap
                // the strings, and the drawing below swaps them again, so a dialog's primary label
                // always lands at the left and its secondary label at the right.
                if (topDialog != null) {
                    if (isNotNokia) {
                        rightCmd = topDialog.primaryCommand == null ? "" :
                                topDialog.primaryCommand.getLabel();
                        leftCmd = topDialog.secondaryCommand == null ? "" :
                                topDialog.secondaryCommand.getLabel();
                    } else {
                        leftCmd = topDialog.primaryCommand == null ? "" :
                                topDialog.primaryCommand.getLabel();
                        rightCmd = topDialog.secondaryCommand == null ? "" :
                                topDialog.secondaryCommand.getLabel();
                    }
                } else {
                    // More than one menu command shows a generic menu label; exactly one shows
                    // that command's own label.
                    if (this.menuCommands.size() > 1) {
                        leftCmd = Strings.get("commandMenu");
                    } else if (this.menuCommands.size() == 1) {
                        leftCmd = ((Command) this.menuCommands.elementAt(0)).getLabel();
                    }
                    if (this.primaryCommand != null) {
                        rightCmd = this.primaryCommand.getLabel();
                    }
                }

                // When isNotNokia, the primary command is drawn at the left and the menu at the
                // right; on Nokia the sides are reversed. This matches keyPressed, where -6 fires
                // through activateCommand and -7 opens the menu on non-Nokia.
                gc.drawString(isNotNokia ? rightCmd : leftCmd, 4,
                        this.getBarTop(), Graphics.TOP | Graphics.LEFT);
                gc.drawString(isNotNokia ? leftCmd : rightCmd, this.getWidth() - 4,
                        this.getBarTop(),
                        Graphics.TOP | Graphics.RIGHT);
            }
        }



        // The dialog image is centred horizontally, with its bottom 2 px above the bar.
        // checkboxArea is relative to that image and is shifted to screen coordinates. Example:
        // 240x320 screen, bar 16, image 200x100 and area at (10,5) give oLeft 30 and oTop 207.
        Rect overlayRect = null;
        if (topDialog != null) {

            // draw overlay

            final Image overlayResultBuffer = topDialog.getImage();
            final Rect boxRight = topDialog.checkboxArea;

            if (boxRight != null) {
                final int oLeft = (super.getWidth() -
                        overlayResultBuffer.getWidth()) / 2 + boxRight.left;
                final int oTop = super.getHeight() -
                        CommandCanvas.barHeight -
                        2 - overlayResultBuffer.getHeight() +
                        boxRight.top;

                overlayRect = new Rect(oLeft, oTop,
                        boxRight.right - boxRight.left,
                        boxRight.bottom - boxRight.top);
            }

            gc.drawImage(overlayResultBuffer, this.getWidth() / 2,
                    super.getHeight() - CommandCanvas.barHeight -
                    2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // When there is no dialog or no checkbox area, null is stored, which clears the previous
        // overlay hit region.
        CommandCanvas.touchRegions.setOverlayBox(overlayRect);

    }

    /**
     * Three boxes are drawn whatever max is, and value is the number of boxes filled from the
     * left.
     */
    public final void setProgress(final int max, final int value) {
        this.barCount = 3;
        this.barFilled = value;
    }

    /**
     * Shared by all canvases. It is filled in by the first paint, and pointer handlers skip region
     * tests until then.
     */
    private static CommandBoxManager touchRegions = null;

    /**
     * Draws nothing unless both count and fill are set. The boxes are squares of 3/5 the bold font
     * height with 3 px steps, right-aligned to the screen edge in the subtitle row. Example: font
     * 15 gives 9 px boxes and, for 3 boxes, milX = width - 36.
     */
    private int drawProgressBar(final Graphics gc) {
        // row of progress boxes with optional step text to their left
        if (this.barCount == -1 || this.barFilled == -1) {
            return 0;
        }

        int barLeft = 0;
        final int barWidth = Fonts.boldFont.getHeight() * 3 / 5;
        final int barHeight = Fonts.boldFont.getHeight() * 3 / 5;
        final int milX = 0 + this.getWidth() -
                (barWidth + 3) * this.barCount;
        final int yLine = this.computeTitleHeight();
        final int milY = yLine + 2;
        final int textY = milY - barHeight / 2;
        int rightEdge = milX;
        int textEdge = 0;

        // The step text appears only when both values are set. It is placed left of the boxes with
        // a 4 px gap, measured in the bold font even though it is drawn in the plain font.
        if (this.stepCurrent != -1 && this.stepTotal != -1) {
            final String tmp = "(" + this.stepCurrent + " " +
                    Strings.get("of") + " " + this.stepTotal +
                    ")";
            gc.setColor(0x101010);
            gc.setFont(Fonts.plainFont);
            gc.drawString(tmp, rightEdge -
                    Fonts.boldFont.stringWidth(tmp) - 4,
                    textY, Graphics.TOP | Graphics.LEFT);
            // The return value is the distance from the right screen edge to where the step text
            // begins, or 0 when there is no text.
            textEdge = this.getWidth() - (rightEdge -
                    Fonts.boldFont.stringWidth(tmp) - 4);
        }

        for (int i = 0; i < this.barCount; ++i) {
            gc.setColor(0);
            final int xTick = milX + i * (barWidth + 3);
            final int yTick = milY;

            gc.fillRect(xTick + barLeft, yTick,
                    barWidth, barHeight);
            // Filled boxes keep a 1 px black edge around a light inner fill.
            if (i < this.barFilled) {
                gc.setColor(0xf0f0a0);
                gc.fillRect(xTick + barLeft + 1, yTick + 1,
                        barWidth - 1, barHeight - 1);
            }
        }
        return textEdge;
    }

    /**
     * Both values must be something other than -1 for drawProgressBar to show the step text.
     */
    public final void setStep(final int max, final int current) {
        this.stepTotal = max;
        this.stepCurrent = current;
    }

    public int getWidth() {
        return super.getWidth();
    }

    // excludes the command bar and the header
    public int getHeight() {
        // Example: a 320 px screen, bar 16 and header 19 give a body height of 285. addCommand
        // uses this for its fit check, and popPopup passes it on when resizing dialogs.
        return super.getHeight() - CommandCanvas.barHeight -
                this.computeHeaderHeight();
    }

    public final int getFullHeight() {
        return super.getHeight();
    }

    private int getBarTop() {
        return super.getHeight() - CommandCanvas.barHeight;
    }

    public void setCommandListener(final CommandListener cl) {
        this.commandListener = cl;
    }


    public void addCommand(final Command cmd) {
        // On non-Nokia, only non-dismiss commands can be primary; on Nokia, only BACK, CANCEL,
        // EXIT or STOP can. A lower priority value wins the primary slot and pushes the old
        // primary into the menu. A tie or a higher value sends the new command to the menu.
        // Example: primary priority 2 and new priority 1 make the new one primary.
        if (isDismissCommand(cmd) == !isNotNokia) {
            if (this.primaryCommand == null || this.primaryCommand.equals(cmd)) {
                this.primaryCommand = cmd;
            } else if (this.primaryCommand.getPriority() > cmd.getPriority()) {
                addToMenu(this.primaryCommand);
                this.primaryCommand = cmd;
            } else if (!this.menuCommands.contains(cmd)) {
                addToMenu(cmd);
            }
        } else {
            addToMenu(cmd);
        }
        // Only a warning is logged; the command is still added.
        if (this.getHeight() - this.menuCommands.size() *
                Fonts.boldFont.getHeight() < 0 && this.logger != null) {
            this.logger.warn("Commands won't fit to display");
        }
    }

    /**
     * Duplicates are ignored by equals. The menu widens to fit the label, the index and ". " plus
     * 13 px, and nothing here shrinks it. A new command is inserted before the first one with a
     * larger priority value, so the list stays ascending and ties keep their insertion order.
     * Example: priorities [1,3,5] plus a new 3 gives index 2.
     */
    private void addToMenu(final Command cmd) {
        if (this.menuCommands.contains(cmd)) {
            return;
        }
        if (Fonts.boldFont.stringWidth(cmd.getLabel() +
                this.menuCommands.size() + ". ") + 8 + 5 > this.menuWidth) {
            this.menuWidth =
                    Fonts.boldFont.stringWidth(cmd.getLabel() +
                    this.menuCommands.size() + ". ") + 8 + 5;
        }
        for (int i = 0; i < this.menuCommands.size(); ++i) {
            final Command storedCmd =
                    (Command) this.menuCommands.elementAt(i);

            if (storedCmd.getPriority() > cmd.getPriority()) {
                this.menuCommands.insertElementAt(cmd, i);
                return;
            }
        }
        this.menuCommands.addElement(cmd);

    }

    /**
     * Menu commands are simply removed. Removing the primary command (compared by identity)
     * promotes the first menu command that may be primary on this platform, which is the one with
     * the lowest priority value. If none qualifies, the primary slot is left empty. An unknown
     * command changes nothing.
     */
    public void removeCommand(final Command c) {
        if (this.menuCommands.contains(c)) {
            this.menuCommands.removeElement(c);
            return;
        }
        if (this.primaryCommand == c) {
            Command topCommand = null;
            for (int i = 0; i < this.menuCommands.size(); ++i) {
                final Command possibleTop =
                        (Command) this.menuCommands.elementAt(i);

                if (isDismissCommand(possibleTop) == !isNotNokia) {
                    this.menuCommands.removeElement(possibleTop);
                    topCommand = possibleTop;
                    break;
                }
            }
            this.primaryCommand = topCommand;
            return;
        }
    }

    /**
     * menuWidth is kept, so a later menu keeps at least its previous width.
     */
    public final void clearCommands() {
        this.menuCommands.removeAllElements();
        this.primaryCommand = null;
    }


    private boolean statusRequested;
    public int extraFlag = 0;


    public final static boolean isNotNokia =
            ("" + System.getProperty("microedition.platform")).toLowerCase()
                    .indexOf("nokia") == -1;

    private String title;
    private String subtitle = null;
    private Image titleImage = null;
    private Image titleIcon = null;

    /**
     * BACK, CANCEL, EXIT and STOP count as dismiss commands. They decide primary eligibility in
     * addCommand and removeCommand, and the action keys in keyReleased.
     */
    private static boolean isDismissCommand(final Command cc) {
        final int t = cc.getCommandType();
        if (t == Command.BACK || t == Command.CANCEL || t == Command.EXIT ||
                t == Command.STOP) {
            return true;
        }
        return false;

    }

    /**
     * Called for key -6, for FIRE inside the open menu and for menu taps. It returns early when
     * the acting key has nothing to act on. With a dialog open, the top dialog receives its
     * primary command instead.
     */
    private void activateCommand() {
        if ((isNotNokia && this.primaryCommand == null && !hasPopups()) ||
                (!isNotNokia && this.menuCommands.size() == 0 && !hasPopups())) {
            return;
        }

        if (!hasPopups()) {
            if (isNotNokia) {
                if (this.menuOpen) {
                    if (this.commandListener != null) {
                        final Command cmd =
                                (Command) this.menuCommands.elementAt(this.menuSelection);

                        // The menu is closed before the listener runs, so anything the listener
                        // triggers sees the menu already dismissed.
                        this.menuOpen = false;
                        this.commandListener.commandAction(cmd, this);
                    }
                } else {
                    if (this.primaryCommand != null &&
                            commandListener != null) {
                        this.commandListener.
                                commandAction(this.primaryCommand, this);
                    }
                }
            } else {
                // On Nokia this key owns the menu: with several commands it opens the menu or
                // fires the selection, and with exactly one it fires that command directly.
                if (this.menuCommands.size() > 1) {
                    if (this.menuOpen) {
                        if (this.commandListener != null) {
                            final Command cmd =
                                    (Command) this.menuCommands.elementAt(this.menuSelection);

                            this.menuOpen = false;
                            this.commandListener.commandAction(cmd, this);
                        }
                    } else {
                        // open the soft menu
                        this.menuSelection = 0;


                        // Clearing menuPainted makes the next paint draw the body once more before
                        // the menu is overlaid.
                        this.menuOpen = true;
                        this.menuPainted = false;
                    }
                } else if (this.menuCommands.size() == 1) {
                    if (this.commandListener != null) {
                        this.commandListener.
                                commandAction((Command)
                                this.menuCommands.elementAt(0), this);
                    }
                } else {
                    if (this.commandListener != null && menuCommands.size() > 0) {
                        // the soft menu
                        final Command cmd =
                                (Command) this.menuCommands.elementAt(this.menuSelection);
                        this.menuOpen = false;
                        this.commandListener.commandAction(cmd, this);
                    }
                }
            }
        } else {
            Dialog picked = (Dialog) popupStack.peek();
            if (picked.primaryCommand == null) {
                return;
            }
            picked.dispatchCommand(picked.primaryCommand);
        }

    }

    /**
     * Receives taps not taken by the header, bar, dialog, menu or scroll area. pointerPressed
     * ignores the return value and repaints either way.
     */
    protected boolean handlePointer(int x, int y) {
        // hook
        return false;
    }

    /**
     * Hook for a page that can fetch more: Form2 calls it on DOWN past its last line.
     */
    protected void onEnter(int from) {
    }

    /**
     * Hit tests run in a fixed order: a header tap is swallowed; a bar tap becomes -6 or -7 by
     * half; with a dialog open, only the overlay box counts; with the menu open, a tap on an item
     * selects and fires it. The scroll area is checked next, and only then handlePointer.
     */
    public void pointerPressed(int x, int y) {
        if (CommandCanvas.touchRegions != null) {
            if (CommandCanvas.touchRegions.hitTestLeft(x, y)) {
                return;
            }

            if (CommandCanvas.touchRegions.hitTestPrimary(x, y)) {
                if (CommandCanvas.touchRegions.isInLeftHalf(x)) {
                    keyPressed(-6);
                } else {
                    keyPressed(-7);
                }
                return;
            }

            if (!popupStack.empty()) {
                // A tap on the dialog's checkbox area is sent as the current screen's FIRE key
                // code. Any other tap is swallowed while a dialog is open.
                if (CommandCanvas.touchRegions.hitTestOverlay(x, y)) {
                    Dialog picked = (Dialog) popupStack.peek();
                    picked.handleKey(((CommandCanvas)
                            Z7Socrates.getCurrentScreen()).getKeyCode(Canvas.FIRE));
                }
                return;
            }

            if (this.menuOpen) {
                int segment = CommandCanvas.touchRegions.getSegmentIndex(x, y);
                if (segment != -1) {
                    this.menuSelection = segment;
                    activateCommand();
                }
                return;
            }
        }

        if (UiHelper.scrollBounds != null &&
                UiHelper.scrollBounds.contains(x, y)) {
            // A tap below the scroll thumb's centre acts as DOWN and a tap above it as UP, both
            // handled by the subclass's handleKey.
            if (UiHelper.thumbCenter < y) {
                // down
                handleKey(this.getKeyCode(Canvas.DOWN));
            } else {
                // up
                handleKey(this.getKeyCode(Canvas.UP));
            }
            this.repaint();
            return;
        }


        handlePointer(x, y);

        this.repaint();
    }


    /**
     * Only releases inside the bar are forwarded, as -6 or -7 by half. keyReleased does nothing
     * with those codes except repaint.
     */
    public void pointerReleased(int x, int y) {

        if (CommandCanvas.touchRegions != null) {
            boolean inRegion = CommandCanvas.touchRegions.hitTestPrimary(x, y);

            if (inRegion) {
                if (CommandCanvas.touchRegions.isInLeftHalf(x)) {
                    keyReleased(-6);
                } else {
                    keyReleased(-7);
                }
            }
        }
    }

    public boolean hasPointerEvents() {
        return true;
    }

    /**
     * Gets keys only when no dialog is open and the menu is closed. pointerPressed also calls it
     * with UP or DOWN key codes for scroll taps.
     */
    protected abstract boolean handleKey(int keycode);

    /**
     * A repeat counts as a new press only for the four directions, with repeating enabled and the
     * menu closed.
     */
    protected final void keyRepeated(final int keyCode) {
        final int gameAction = this.getGameAction(keyCode);
        if (!this.menuOpen && this.repeatKeysEnabled && (gameAction == Canvas.DOWN ||
                gameAction == Canvas.RIGHT ||
                gameAction == Canvas.UP ||
                gameAction == Canvas.LEFT)) {
            keyPressed(keyCode);
        }
    }

    protected final void keyPressed(final int i) {
        // Static synchronized lockInput and unlockInput hold the same CommandCanvas.class monitor,
        // so this check sees their writes.
        synchronized (CommandCanvas.class) {
            if (CommandCanvas.inputLocked) {
                return;
            }
        }
        Z7Socrates.alarmEnabled = true;
        // Key -7 closes an open menu. Otherwise, when isNotNokia, it opens the menu or fires a
        // single menu command; on Nokia it fires the primary command. With a dialog open, it sends
        // the dialog its secondary command.
        if (i == -7) {
            if ((isNotNokia && this.menuCommands.size() == 0 &&
                    !hasPopups()) || (!isNotNokia && this.primaryCommand ==
                    null && !hasPopups())) {
                return;
            }
            if (!hasPopups()) {
                if (this.menuOpen) {
                    this.menuOpen = false;
                } else {
                    if (isNotNokia && this.menuCommands.size() > 1) {
                        this.menuSelection = 0;
                        this.menuOpen = true;
                        this.menuPainted = false;
                    } else if (isNotNokia &&
                            this.menuCommands.size() == 1) {
                        this.commandListener.commandAction((Command)
                                this.menuCommands.elementAt(0), this);
                    } else if (!isNotNokia && this.primaryCommand != null) {
                        this.commandListener.commandAction(this.primaryCommand,
                                this);
                    }
                }
            } else if (!popupStack.empty()) {
                Dialog picked = (Dialog) popupStack.peek();
                if (picked.secondaryCommand == null) {
                    return;
                }
                picked.dispatchCommand(picked.secondaryCommand);
                return;

            }
        } else if (i == -6) {
            activateCommand();
        } else {
            // An open dialog takes every other key, before the menu or the subclass.
            if (!popupStack.empty()) {
                Dialog picked = (Dialog) popupStack.peek();
                picked.handleKey(i);
                return;
            }


            if (!this.menuOpen) {
                handleKey(i);
            } else {
                int gameAction = getGameAction(i);
                // KEY_NUM5 is left out so that the digit 5 can pick the fifth item below.
                if (gameAction == Canvas.FIRE && i != Canvas.KEY_NUM5) {
                    activateCommand();
                    return;
                }

                // Digit keys pick a row by its 1-based number. Example: '3' (code 51) gives k = 3
                // and fires the command at index 2. Zero and out-of-range digits fall through to
                // navigation.
                final int k = i - 48;

                if (this.commandListener != null && k > 0 &&
                        k <= this.menuCommands.size()) {
                    final Command cmd = (Command) this.menuCommands.elementAt(k - 1);

                    this.menuOpen = false;
                    this.commandListener.commandAction(cmd, this);
                } else if (this.getGameAction(i) == Canvas.DOWN) {
                    // DOWN past the last item wraps to the first, and UP before the first wraps to
                    // the last.
                    if (this.menuSelection < this.menuCommands.size() - 1) {
                        ++this.menuSelection;
                    } else {
                        this.menuSelection = 0;
                    }
                } else if (this.getGameAction(i) == Canvas.UP) {
                    if (this.menuSelection > 0) {
                        --this.menuSelection;
                    } else {
                        this.menuSelection = this.menuCommands.size() - 1;
                    }
                }
                this.repaint();
            }
        }
    }


    protected final void keyReleased(final int i) {
        synchronized (CommandCanvas.class) {
            if (CommandCanvas.inputLocked) {
                return;
            }
        }
        // Keys -11 and -8 fire a dismiss command when the menu is closed and no dialog is open. If
        // the menu is open, they only close it.
        if (!this.menuOpen &&
                popupStack.empty() &&
                (i == -11 || i == -8)) {
            Command activated = null;
            // On Sony Ericsson, -8 on the mail list fires only the delete command, and only when
            // the primary command's label matches its label.
            if (isSonyEricsson && (i == -8 && Z7Socrates.getCurrentScreen() instanceof MailListScreen)) {

                if (this.primaryCommand != null &&
                        this.primaryCommand.getLabel().equals(Commands.deleteCommand.getLabel())) {
                    activated = Commands.deleteCommand;
                }

            } else {
                Command selected = null;
                if (this.primaryCommand != null) {
                    // The primary command counts only when it is a dismiss command. A menu command
                    // replaces it only with a strictly lower priority value, so ties keep the
                    // earlier candidate.
                    selected = isDismissCommand(this.primaryCommand) ?
                            this.primaryCommand : null;
                }

                if (this.menuCommands != null) {
                    for (int idx = 0; idx < this.menuCommands.size(); ++idx) {
                        final Command cmd =
                                (Command) this.menuCommands.elementAt(idx);

                        if (!isDismissCommand(cmd)) {
                            continue;
                        }
                        if (selected == null || cmd.getPriority() <
                                selected.getPriority()) {
                            selected = cmd;
                        }
                    }
                }
                activated = selected;
            }

            if (activated != null && this.commandListener != null) {
                if (this.logger != null) {
                    this.logger.debug("Calling command " +
                            activated.getLabel());
                }
                this.commandListener.commandAction(activated, this);
            }
        } else if (this.menuOpen && (i == -11 || i == -8)) {
            this.menuOpen = false;
        }

        this.repaint();
    }

    public static void pushPopup(final Dialog dialog) {
        // When the settings flags share a bit with the dialog's type, the dialog is never shown
        // and its primary command is dispatched at once. Otherwise it is pushed unless it is
        // already on the stack. Either way, the current canvas closes its menu and repaints.
        if ((Z7Socrates.settings.flags & dialog.type) == 0) {
            if (!popupStack.contains(dialog)) {
                popupStack.push(dialog);
            }
        } else {
            dialog.dispatchCommand(dialog.primaryCommand);
        }

        if (Z7Socrates.getCurrentScreen() instanceof CommandCanvas) {
            final CommandCanvas canvas =
                    (CommandCanvas) Z7Socrates.getCurrentScreen();
            canvas.menuOpen = false;
            canvas.repaint();
        }
    }

    /**
     * The last size seen, compared in sizeChanged to skip notifications with no change.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;


    /**
     * The single command with its own soft key. Which commands may take this slot depends on
     * isNotNokia, as set out in addCommand.
     */
    private Command primaryCommand;
    /**
     * Kept in ascending priority order by addToMenu; menuSelection and the digit keys index into
     * it.
     */
    private Vector menuCommands;
    /**
     * Static, so a dialog pushed from any screen shows over whichever CommandCanvas is current.
     * The top element is the one drawn and given input.
     */
    private static Stack popupStack = new Stack();
    private CommandListener commandListener;

    private boolean menuPainted = false;
    // helps with flickering: while the menu popup is open the body is painted
    // once, later repaints only draw the popup over it
    private boolean menuOpen = false;
    /**
     * Index into menuCommands. It is reset to 0 each time the menu opens.
     */
    private int menuSelection = 0;
    /**
     * Only grows, through addToMenu.
     */
    private int menuWidth = 0;
    private int selectedItemY = 0;

    /**
     * -1 means unset. barCount -1 hides the progress row, and either step value at -1 hides the
     * step text.
     */
    private int barCount = -1;
    private int barFilled = -1;
    private int stepCurrent = -1;
    private int stepTotal = -1;

    /**
     * While true, keyPressed and keyReleased return at once, which also blocks soft-key taps
     * because they go through those methods.
     */
    private static boolean inputLocked = false;

    public static boolean hasPopups() {
        if (!CommandCanvas.popupStack.empty()) {
            return true;
        }
        return false;
    }

    /**
     * p is removed wherever it sits in the stack. The remaining top dialog is resized only when p
     * was on top, and to the current screen's size; for a CommandCanvas, getHeight gives the body
     * height.
     */
    public static void popPopup(final Dialog p) {

        Dialog top = null;
        if (CommandCanvas.popupStack != null && !CommandCanvas.popupStack.empty()) {
            top = (Dialog) CommandCanvas.popupStack.peek();
        }

        if (CommandCanvas.popupStack.contains(p)) {
            CommandCanvas.popupStack.removeElement(p);
        }

        if (top == p && !CommandCanvas.popupStack.empty()) {
            int width = Z7Socrates.getCurrentScreen().getWidth();
            int height = Z7Socrates.getCurrentScreen().getHeight();
            ((Dialog) CommandCanvas.popupStack.peek()).setSize(width, height);
        }

        if (Z7Socrates.getCurrentScreen() instanceof CommandCanvas) {
            final CommandCanvas canvas =
                    (CommandCanvas) Z7Socrates.getCurrentScreen();
            canvas.menuOpen = false;
            canvas.repaint();
        }
    }

    /**
     * Pops the top dialog, if any.
     */
    public static void popPopup() {
        // Delegating to popPopup(Dialog) applies its resize and repaint to the dialog being
        // removed.
        if (!popupStack.empty()) {
            popPopup((Dialog) popupStack.peek());
        }
    }

    public static void clearPopups() {
        // No dialog remains, so there is nothing to resize, but the current canvas still closes
        // its menu and repaints.
        CommandCanvas.popupStack.removeAllElements();
        if (Z7Socrates.getCurrentScreen() instanceof CommandCanvas) {
            final CommandCanvas canvas =
                    (CommandCanvas) Z7Socrates.getCurrentScreen();
            canvas.menuOpen = false;
            canvas.repaint();
        }
    }

    /**
     * Removes every dialog of type 128 or 64 from any depth. The top dialog is captured once, so
     * the new top is resized only if that original top was removed.
     */
    public static void removeClosedPopups() {

        if (CommandCanvas.popupStack == null) {
            return;
        } else if (CommandCanvas.popupStack.empty()) {
            return;
        }

        final Dialog top = (Dialog) CommandCanvas.popupStack.peek();

        Dialog p;
        int i = 0;
        while (i < CommandCanvas.popupStack.size()) {
            p = (Dialog) CommandCanvas.popupStack.elementAt(i);
            if (p.type == 128 ||
                    p.type == 64) {
                // The index moves on only when nothing was removed, because removal shifts later
                // dialogs down into slot i.
                CommandCanvas.popupStack.removeElementAt(i);
                if (top == p && !CommandCanvas.popupStack.empty()) {
                    int width = Z7Socrates.getCurrentScreen().getWidth();
                    int height = Z7Socrates.getCurrentScreen().getHeight();
                    ((Dialog) CommandCanvas.popupStack.peek()).setSize(width, height);
                }
            } else {
                ++i;
            }
        }
    }

    /**
     * Static synchronized methods lock CommandCanvas.class, the monitor keyPressed and keyReleased
     * use to read the flag.
     */
    public static synchronized void lockInput() {
        CommandCanvas.inputLocked = true;
    }

    public static synchronized void unlockInput() {
        CommandCanvas.inputLocked = false;
    }

    /**
     * Only a real change in size acts: the top dialog is resized to the full new width and height,
     * and the menu is closed because its layout depends on the size. A repaint always follows.
     */
    public void sizeChanged(final int w, final int h) {
        super.sizeChanged(w, h);
        if (this.lastWidth != w || this.lastHeight != h) {
            if (CommandCanvas.popupStack != null && CommandCanvas.hasPopups()) {
                ((Dialog) CommandCanvas.popupStack.peek()).setSize(w, h);
            }

            this.lastWidth = w;
            this.lastHeight = h;
            this.menuOpen = false;
        }
        this.repaint();
    }

}
