package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListSeparator extends UiComponent {
    /**
     * A 6 px, non-focusable row. focusable false makes BaseScreen selection skip it, and the line
     * is drawn at its middle (y + 3).
     */
    public ListSeparator(final int n) {
        super(n, 0);
        this.focusable = false;
        this.height = 6;
    }
    
    public final boolean onKey(final int n) {
        return false;
    }
    
    public final void paintContent(final Graphics graphics, final int n) {
    }
    
    public final void paintAt(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setColor(0);
        graphics.drawLine(n, n2 + 3, this.width, n2 + 3);
    }
}
