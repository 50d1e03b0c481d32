/*
 * Builds a message or question box and paints it into an offscreen image that a CommandCanvas
 * shows as a popup. The constructors choose the dialog's commands, animated logo and checkbox from
 * its type. setSize then fixes the width and how many text lines fit, and calls render for the
 * first full paint. handleKey scrolls the text or toggles the checkbox and repaints fully, while
 * getImage queues a RepaintTask on the shared timer for animated dialogs. Commands go through
 * dispatchCommand to a parent listener or to the default onCommand, which acts on the command and
 * then dismisses the dialog.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Dialog
        implements CommandListener2 {

    private LogViewer theme;
    private Image image;
    private Graphics graphics;
    public int type;
    private int width;
    private int maxLines;
    /**
     * Wrapped text lines plus checkbox rows; compared with maxLines to decide scrolling and the
     * scrollbar.
     */
    private int totalLines;
    /**
     * Number of wrapped lines skipped at the top, from 0 up to totalLines minus maxLines.
     */
    private int scrollOffset;
    public String title;
    private boolean animated;
    private boolean hasCheckbox;
    // One timer for all dialogs: its tasks are one-shot, so it idles while no dialog is painted.
    private static Timer animationTimer;
    private CheckBoxItem checkbox;
    private Screen callback;
    public CommandListener2 parentListener;
    public Command primaryCommand;
    public Command secondaryCommand;
    private String extraText;
    private Sprite iconSprite;
    Rect checkboxArea;

    public Dialog(String title, int type) {
        // Types below 32 get the don't-show-again checkbox, while type 32 still gets Yes/No but no
        // checkbox. With no callback, the dialog animates only for types 64 and 128.
        this(title, type, false, null, type < 32);
    }

    public Dialog(String title, int type, EventCode eventCode) {
        // Builds a type-1024 error box whatever type is passed: exclamation icon, OK command, no
        // animation and no checkbox.
        this(title, 1024, false, null, false);
    }

    public Dialog(String title, int type, Screen callback) {
        // Passing a callback turns on the animated logo.
        this(title, type, callback != null, callback, type < 32);
    }

    public Dialog(String title, Screen callback) {
        // Type 128 is animated and gets Cancel, which calls the callback's onHide when used.
        this(title, 128, true, callback, false);
    }

    private Dialog(String title, int type, boolean animated, Screen callback, boolean hasCheckbox) {
        super();
        this.theme = LogViewer.getInstance();
        this.scrollOffset = 0;
        this.extraText = "";
        this.title = title;
        this.type = type;
        // Types 64 and 128 animate even without a callback.
        this.animated = animated || type == 64 || type == 128;
        if (this.animated) {
            Image logo;
            Graphics spriteGraphics;
            Image spriteImage;
            // The logo strip is drawn over the dialog's background colour so its transparent parts
            // blend in. The sprite then cuts it into square frames as wide as the image is tall,
            // e.g. a 160x32 strip gives five 32x32 frames.
            logo = ImageLoader.loadImage("7logoanim.png");
            spriteImage = Image.createImage(logo.getWidth(), logo.getHeight());
            spriteGraphics = spriteImage.getGraphics();
            spriteGraphics.setColor(3302810);
            spriteGraphics.fillRect(0, 0, spriteImage.getWidth(), spriteImage.getHeight());
            spriteGraphics.drawImage(logo, 0, 0, 20);
            this.iconSprite = new Sprite(spriteImage, spriteImage.getHeight(), spriteImage.getHeight());
        }
        this.hasCheckbox = hasCheckbox;
        switch (type) {
            case 64:
                this.primaryCommand = Commands.hideCommand;
                break;
            case 128:
                this.secondaryCommand = Commands.cancelCommand;
                break;
            // No break: type 1024 falls through to 256 and also gets OK, plus Help when the
            // show_online_help_option string is "1".
            case 1024:
                if (Strings.get("show_online_help_option").equals("1")) {
                    this.secondaryCommand = Commands.helpCommand;
                }
            case 256:
                this.primaryCommand = Commands.okCommand;
                break;
            case 2048:
            case 4096:
                this.secondaryCommand = Commands.exitCommand;
        }
        // Types up to 32 are questions, so Yes/No replace any commands set above.
        if (type <= 32) {
            this.primaryCommand = Commands.yesCommand;
            this.secondaryCommand = Commands.noCommand;
        }
        this.callback = callback;
        // Sizing to the current screen also triggers the first full render.
        this.setSize(Z7Socrates.getCurrentScreen().getWidth(), Z7Socrates.getCurrentScreen().getHeight());
    }

    public final void setCommands(Command primaryCommand, Command secondaryCommand) {
        this.primaryCommand = primaryCommand;
        this.secondaryCommand = secondaryCommand;
    }

    /**
     * With redraw false, or before any image exists, the whole box is rebuilt. With redraw true,
     * only the animated logo on the existing image is advanced one frame. Any Throwable, such as
     * running out of memory, leads to a garbage collection and an OutOfMemory error popup instead.
     */
    synchronized void render(boolean redraw) {
        try {
            // Cleared on every call, so it is non-null only after a full render that drew a
            // checkbox.
            this.checkboxArea = null;
            if (!redraw || this.image == null) {
                Image icon;
                TextWrapper textWrapper;
                int iconWidth;
                int visibleLines;
                int checkboxTop;
                int textX;
                int skip;
                int index;
                int lineIndex;
                icon = null;
                if (type <= 32) {
                    icon = ImageLoader.loadImage("questionmark.png");
                } else if (type == 1024 || type == 2048 || type == 4096) {
                    icon = ImageLoader.loadImage("exclamationpoint.png");
                }
                iconWidth = 0;
                if (icon != null) {
                    iconWidth = icon.getWidth();
                } else if (this.iconSprite != null) {
                    iconWidth = this.iconSprite.getWidth();
                }
                textWrapper = new TextWrapper(new StringBuffer().append(title).append(this.extraText.length() > 0 ? " " : "").append(extraText).toString(), Fonts.boldFont);
                // Text width leaves room for the icon, the 12 pixels of gap around it and 4 more
                // pixels.
                textWrapper.setWidth(width - iconWidth - 12 - 4);
                totalLines = textWrapper.lineCount() - 1;
                // The checkbox counts as many text lines as its height covers, e.g. a 40-pixel
                // checkbox with a 16-pixel font adds 2.
                if (checkbox != null) {
                    totalLines = totalLines + checkbox.getHeight() / Fonts.boldFont.getHeight();
                }
                // The image fits the visible lines plus two extra font rows and 4 pixels. For
                // example, 25 lines, maxLines 19 and a 16-pixel font give 21*16+4 = 340 pixels.
                visibleLines = totalLines < maxLines ? totalLines : maxLines;
                this.image = Image.createImage(width, (visibleLines + 2) * Fonts.boldFont.getHeight() + 4);
                this.graphics = this.image.getGraphics();
                this.graphics.setColor(3302810);
                this.graphics.fillRoundRect(0, 0, this.image.getWidth(), this.image.getHeight(), 10, 10);
                this.graphics.setColor(16777215);
                this.graphics.setFont(Fonts.boldFont);
                textX = 6;
                if (icon != null) {
                    this.graphics.drawImage(icon, UiHelper.first(6, this.image.getWidth()), 10, UiHelper.same(20));
                    textX = icon.getWidth() + 12;
                } else if (this.iconSprite != null) {
                    this.iconSprite.setRefPixelPosition(UiHelper.first(6, this.image.getWidth()), 10);
                    this.iconSprite.paint(this.graphics);
                    this.iconSprite.nextFrame();
                    textX = this.iconSprite.getWidth() + 12;
                }
                // skip the lines scrolled out of view
                for (skip = 0; skip < this.scrollOffset; skip++) {
                    textWrapper.nextLine();
                }
                index = 0;
                lineIndex = 1;
                // Drawing starts at row 1, one font row below the top, and runs to the end of the
                // text; rows past the image height fall outside it.
                while (textWrapper.hasMoreLines()) {
                    String line;
                    line = textWrapper.nextLine();
                    int drawX;
                    drawX = UiHelper.first(textX, this.image.getWidth());
                    index = 2 + lineIndex * Fonts.boldFont.getHeight();
                    this.graphics.drawString(line, drawX, index, UiHelper.same(20));
                    lineIndex++;
                }
                if (this.checkbox != null) {
                    // The hit area sits just below the last text row and spans the full image
                    // width.
                    checkboxTop = this.graphics.getTranslateY() + 2 + lineIndex * Fonts.boldFont.getHeight();
                    this.checkboxArea = new Rect(0, checkboxTop, this.image.getWidth(), this.checkbox.getHeight());
                    this.checkbox.paintAt(this.graphics, UiHelper.first(2, this.image.getWidth()), 2 + lineIndex * Fonts.boldFont.getHeight(), UiHelper.same(20));
                }
                this.graphics.drawRoundRect(1, 1, this.image.getWidth() - 3, this.image.getHeight() - 3, 9, 9);
                this.graphics.setFont(Fonts.boldFont);
                // The scrollbar appears only when the content has more lines than fit.
                if (totalLines > visibleLines) {
                    UiHelper.drawRightScrollBar(this.graphics, totalLines, visibleLines, this.scrollOffset, 2, this.image.getHeight() - 4);
                }
            } else if (this.iconSprite != null) {
                this.graphics.setColor(3302810);
                this.graphics.fillRect(this.iconSprite.getX(), this.iconSprite.getY(), this.iconSprite.getWidth(), this.iconSprite.getHeight());
                if (this.iconSprite != null) {
                    this.iconSprite.nextFrame();
                    this.iconSprite.paint(this.graphics);
                }
            }
            return;
        } catch (Throwable e) {
            System.gc();
            CommandCanvas.pushPopup(new Dialog("OutOfMemory", 1024));
            return;
        }
    }

    public final boolean isChecked() {
        if (this.checkbox != null) {
            return this.checkbox.checked;
        }
        return false;
    }

    public final void handleKey(int keyCode) {
        if (!(Z7Socrates.getCurrentScreen() instanceof CommandCanvas)) {
            this.theme.warn("Not a CommandCanvas with dialog");
            return;
        }
        CommandCanvas canvas;
        canvas = (CommandCanvas) Z7Socrates.getCurrentScreen();
        // Game action 6 (DOWN) scrolls while lines remain below the window: with 25 total lines
        // and 19 visible, scrollOffset can reach 6. Action 1 (UP) scrolls back toward 0, and
        // action 8 (FIRE) toggles the checkbox.
        if (canvas.getGameAction(keyCode) == 6 && this.totalLines > this.maxLines + this.scrollOffset) {
            this.scrollOffset++;
        } else if (canvas.getGameAction(keyCode) == 1 && this.scrollOffset > 0) {
            this.scrollOffset--;
        } else if (canvas.getGameAction(keyCode) == 8 && this.checkbox != null) {
            CheckBoxItem checkBoxItem = this.checkbox;
            checkBoxItem.checked = !checkBoxItem.checked;
            this.checkbox.layout();
        }
        // Any key, even one that changed nothing, rebuilds the image fully and repaints the
        // canvas.
        this.render(false);
        canvas.repaint();
    }

    /**
     * Each call on an animated dialog queues one more RepaintTask 300 ms later. If scheduling
     * fails, an OutOfMemory popup is shown but the current image is still returned.
     */
    final Image getImage() {
        try {
            if (this.animated) {
                if (animationTimer == null) {
                    animationTimer = new Timer();
                }
                Timer timer = animationTimer;
                TimerTask task = new RepaintTask(this);
                timer.schedule(task, 300L);
            }
        } catch (Throwable e) {
            CommandCanvas.pushPopup(new Dialog("OutOfMemory", 1024));
        }
        return this.image;
    }

    public final void setParentListener(CommandListener2 parentListener) {
        this.parentListener = parentListener;
    }

    /**
     * Only the dialog's own primary and secondary commands go to the parent listener. Any other
     * command, or any command when no parent is set, goes to the default onCommand.
     */
    public final void dispatchCommand(Command command) {
        if (this.parentListener != null && (this.primaryCommand == command || this.secondaryCommand == command)) {
            this.parentListener.onCommand(command, this);
        } else {
            this.onCommand(command, this);
        }
    }

    public final void dismiss() {
        if (Z7Socrates.getCurrentScreen() instanceof CommandCanvas) {
            CommandCanvas.popPopup(this);
        }
    }

    /**
     * Default handling acts on the command, exits the application when the primary command of a
     * type-1 dialog is used, and always dismisses the dialog last.
     */
    public final void onCommand(Command command, Dialog dialog) {
        this.theme.debug("Using default dialog listener");
        if (dialog.primaryCommand != command && dialog.secondaryCommand != command) {
            this.theme.warn(new StringBuffer().append("Wrong command to dialog ").append(command.getLabel()).toString());
        }
        // Yes on a checkbox dialog with the box checked stores the dialog's type as a settings
        // flag and saves the settings right away.
        if (command == Commands.yesCommand && dialog.type < 32) {
            if (dialog.isChecked()) {
                Z7Socrates.settings.addFlags(dialog.type);
                Z7Socrates.getInstance().appModel.cache.saveSettings(Z7Socrates.settings);
            }
        } else if (command != Commands.saveCommand) {
            if (command == Commands.helpCommand) {
                Z7Socrates.openHelpUrl("help");
            } else if (command == Commands.cancelCommand) {
                Dialog copy;
                copy = dialog;
                if (dialog.callback != null) {
                    copy = dialog;
                    dialog.callback.onHide();
                }
            } else if (command != Commands.okCommand && command != Commands.hideCommand && command == Commands.exitCommand) {
                Z7Socrates.getInstance().exit();
            }
        }
        if (command == dialog.primaryCommand) {
            switch (this.type) {
                case 1:
                    Z7Socrates.getInstance().exit();
                    break;
                default:
            }
        }
        dialog.dismiss();
    }

    public final boolean equals(Object o) {
        // Dialogs compare equal by title alone, whatever their type or state.
        if (o instanceof Dialog && ((Dialog) o).title.equals(this.title)) {
            return true;
        } else {
            return false;
        }
    }

    public final void setSize(int width, int height) {
        // Takes 95% of the width, rounded down to an even number: 176 gives 167, then 166.
        this.width = width * 95 / 100;
        // keep the width even
        this.width &= '\uFFFE';
        // On a CommandCanvas, line capacity comes from 95% of its full height; otherwise from 90%
        // of the given height less two bar heights. For example, a 320-pixel canvas and a 16-pixel
        // font give 304/16 = 19 lines.
        if (Z7Socrates.getCurrentScreen() instanceof CommandCanvas) {
            this.maxLines = ((CommandCanvas) Z7Socrates.getCurrentScreen()).getHeight() * 95 / 100 / Fonts.boldFont.getHeight();
        } else {
            this.maxLines = (height - (CommandCanvas.barHeight << 1)) * 90 / 100 / Fonts.boldFont.getHeight();
        }

        // The checkbox is made once, as wide as the dialog and in the dialog's colours, and later
        // resizes reuse it.
        if (this.hasCheckbox && this.checkbox == null) {
            this.checkbox = new CheckBoxItem(this.width, 5, Strings.get("dontShowAgain"), false);
            this.checkbox.backgroundColor = 3302810;
            this.checkbox.textColor = 16777215;
        }
        // Each resize rebuilds the whole image.
        this.render(false);
    }
}
