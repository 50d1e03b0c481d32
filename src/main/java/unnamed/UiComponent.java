package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base for focusable, paintable items. Width covers the content plus padding on both sides; see
 * getContentWidth.
 */
public abstract class UiComponent {
    int backgroundColor = 0xffffff;
    int textColor = 0x0;
    int borderColor = 0x006699;

    protected Listener parent;
    protected Font font;
    static int defaultPadding = 6;
    static int defaultGap = 4;
    protected int width;
    protected int height;
    private int padding;
    public int position;
    boolean focusable;
    public String title;
    public int flags;

    Vector commands = null;

    /**
     * Both stay -1 until setPosition is called.
     */
    protected int anchorX = -1;
    protected int anchorY = -1;

    protected UiComponent(final int width, final int padding) {
        this.font = Fonts.plainFont;
        this.width = width;
        this.padding = padding;
    }

    /**
     * The command vector is created on the first add, so removeCommand must allow it to be null.
     */
    public final void addCommand(final Command cmd) {
        if (commands == null) {
            commands = new Vector();
        }
        commands.addElement(cmd);
    }

    public final void removeCommand(final Command cmd) {
        if (commands == null) {
            return;
        }
        commands.removeElement(cmd);
    }

    public final void setParent(final Listener parent) {
        // An item with a listener takes focus: focusable is true exactly when parent is non-null.
        focusable = parent != null;
        this.parent = parent;
    }

    public abstract boolean onKey(int keyCode);

    public abstract void paintContent(Graphics g, int y);

    public Rect getParentMenu() {
        return null;
    }

    public void setFocusIndex(int index) {
        // do nothing by default
    }
    
    public final void markChanged(final boolean scrollToHere) {
        this.focusable = true;
    }

    public final int getHeight() {
        return this.height;
    }
    
    /**
     * Padding is taken from both sides. For example, width 100 and padding 6 give 88.
     */
    public final int getContentWidth() {
        return this.width - (this.padding << 1);
    }

    public abstract void paintAt(final Graphics g, final int width, int offset, int y);

    public final void setPosition(final int x, final int y) {
        this.anchorX = x;
        this.anchorY = y;
    }

    /**
     * By default the offset is returned unchanged. Subclasses may override this to limit it.
     */
    public int clampX(int offset, int yOnScreen, int y, int px) {
        return offset;
    }

    protected void onFocusChanged(boolean focus) {}

	protected void setWidth(final int width) {
        this.width = width;
    }
}
