package unnamed;

import com.pelvitec.client.Z7Socrates;


import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Scrolling text page: the body is word-wrapped to the canvas width and scrolled line by line
 * (UP/DOWN), or a page at a time with keys 3 and 9. With links on, FIRE offers the first phone
 * number and web address in view on a form whose commands FormCommandListener routes.
 */
public class Form2 extends CommandCanvas implements CommandListener2 {
    protected Font font = Fonts.plainFont;
    // body rows that fit on the page
    protected int visibleRows;
    // index of the first body line shown
    protected int scrollOffset;
    public TextField numberField;
    public TextField urlField;
    private StringBuffer body = new StringBuffer();
    private String[] lines = new String[0];
    private boolean links;

    public Form2() {
        this(false);
    }

    public Form2(boolean keyRepeat) {
        if (keyRepeat) {
            enableKeyRepeat(true);
        }
        this.visibleRows = getHeight() / (this.font.getHeight() + 2);
    }

    /**
     * Replaces the body. The scroll position is kept, within the new text, so appending to a page
     * does not jump back to its top. links enables the link form on FIRE.
     */
    public void setText(String text, boolean links) {
        this.body = new StringBuffer(text);
        this.links = links;
        // 8 px are left for the scroll bar, as in BaseScreen.
        TextWrapper wrapper = new TextWrapper(text, this.font);
        wrapper.setWidth(getWidth() - 8);
        this.lines = new String[wrapper.lineCount() - 1];
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = wrapper.nextLine();
        }
        scrollTo(this.scrollOffset);
        repaint();
    }

    public StringBuffer getBodyBuffer() {
        return this.body;
    }

    public boolean isAtTop() {
        return this.scrollOffset == 0;
    }

    /**
     * UP gives -n, DOWN gives n, any other game action 0.
     */
    public static int computeStep(int gameAction, int n) {
        if (gameAction == Canvas.UP) {
            return -n;
        }
        if (gameAction == Canvas.DOWN) {
            return n;
        }
        return 0;
    }

    private void scrollTo(int offset) {
        int max = this.lines.length - this.visibleRows;
        this.scrollOffset = offset > max ? max : offset;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    protected void paintBody(Graphics g) {
        this.visibleRows = getHeight() / (this.font.getHeight() + 2);
        paintMessage(g);
    }

    protected void paintMessage(Graphics g) {
        paintContent(g, 0, this.font.getHeight() + 2, getHeight());
    }

    /**
     * Draws the lines from scrollOffset on, starting at y, one per rowHeight, while above height.
     */
    protected final void paintContent(Graphics g, int y, int rowHeight, int height) {
        int top = y;
        g.setFont(this.font);
        g.setColor(0);
        for (int i = this.scrollOffset; i < this.lines.length && y < height; i++) {
            g.drawString(this.lines[i], UiHelper.first(2, getWidth()), y, UiHelper.same(Graphics.TOP | Graphics.LEFT));
            y += rowHeight;
        }
        if (this.lines.length > this.visibleRows) {
            UiHelper.drawRightScrollBar(g, this.lines.length, this.visibleRows, this.scrollOffset, top, height - top);
        }
    }

    /**
     * Hook for subclasses: returns true when it consumed the key, false to let the page act on it.
     */
    protected boolean interceptKey(int keyCode) {
        return false;
    }

    protected boolean handleKey(int keyCode) {
        if (!interceptKey(keyCode)) {
            int action = getGameAction(keyCode);
            // down from the last line shown: the page may fetch more (read more)
            if ((action == Canvas.DOWN || keyCode == Canvas.KEY_NUM9) && this.scrollOffset + this.visibleRows >= this.lines.length) {
                onEnter(action);
            }
            if (keyCode == Canvas.KEY_NUM3) {
                scrollTo(this.scrollOffset - this.visibleRows);
            } else if (keyCode == Canvas.KEY_NUM9) {
                scrollTo(this.scrollOffset + this.visibleRows);
            } else if (action == Canvas.UP || action == Canvas.DOWN) {
                scrollTo(this.scrollOffset + computeStep(action, 1));
            } else if (action == Canvas.FIRE && this.links) {
                showLinks();
            }
        }
        repaint();
        return true;
    }

    protected boolean handlePointer(int x, int y) {
        return handlePointerPressed(x, y);
    }

    /**
     * A tap on the upper half scrolls up, on the lower half down.
     */
    protected boolean handlePointerPressed(int x, int y) {
        handleKey(getKeyCode(y < getFullHeight() / 2 ? Canvas.UP : Canvas.DOWN));
        return true;
    }

    /**
     * Shows the first phone number (7 digits or more) and the first web address on the lines in
     * view, if any, for calling or opening.
     */
    private void showLinks() {
        String number = null;
        String url = null;
        for (int i = this.scrollOffset; i < this.lines.length && i < this.scrollOffset + this.visibleRows; i++) {
            String line = this.lines[i] + " ";
            int start = 0;
            for (int end = line.indexOf(' '); end != -1; start = end + 1, end = line.indexOf(' ', start)) {
                String word = line.substring(start, end);
                if (url == null && (word.startsWith("http://") || word.startsWith("https://") || word.startsWith("www."))) {
                    url = word;
                } else if (number == null && isPhoneNumber(word)) {
                    number = word;
                }
            }
        }
        if (number == null && url == null) {
            return;
        }
        Form form = new Form("");
        this.numberField = null;
        this.urlField = null;
        if (number != null) {
            this.numberField = new TextField(Commands.callCommand.getLabel(), number, 32, TextField.PHONENUMBER);
            form.append(this.numberField);
            form.addCommand(Commands.callCommand);
        }
        if (url != null) {
            this.urlField = new TextField(Commands.goUrlCommand.getLabel(), url, 256, TextField.URL);
            form.append(this.urlField);
            form.addCommand(Commands.goUrlCommand);
        }
        form.addCommand(Commands.exitCommand);
        form.setCommandListener(new FormCommandListener(this));
        Z7Socrates.showScreen(form);
    }

    private static boolean isPhoneNumber(String word) {
        int digits = 0;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
            } else if ("+-()".indexOf(c) == -1 || (c == '+' && i > 0)) {
                return false;
            }
        }
        return digits >= 7;
    }

    public static void dial(String number) {
        try {
            Z7Socrates.getInstance().platformRequest("tel:" + number);
        } catch (ConnectionNotFoundException e) {
            CommandCanvas.pushPopup(new Dialog(Strings.get("cannotCallNumber"), 1024));
        }
    }

    /**
     * Asks to open a non-empty address; the answer comes to onCommand, which opens it.
     */
    public boolean checkUrl(String url) {
        if (url == null || url.trim().length() == 0) {
            return false;
        }
        Dialog dialog = new Dialog(url, 32);
        dialog.parentListener = this;
        CommandCanvas.pushPopup(dialog);
        return true;
    }

    /**
     * extraFlag 103 marks the open-address question from checkUrl.
     */
    public void onCommand(Command command, Dialog dialog) {
        if (this.extraFlag == 103) {
            this.extraFlag = 0;
            if (command == dialog.primaryCommand) {
                String url = this.urlField.getString().trim();
                if (url.startsWith("www.")) {
                    url = "http://" + url;
                }
                try {
                    Z7Socrates.getInstance().platformRequest(url);
                } catch (ConnectionNotFoundException e) {
                    LogViewer.getDefault().debug("GoURL Failed. " + e.getMessage(), e);
                }
            }
        }
        dialog.dismiss();
    }
}
