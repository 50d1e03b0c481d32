/*
 * Draws a focusable checkbox with a wrapped title and flips its state on the fire key or a pointer
 * tap. layout rebuilds the icon and the text wrapping from the current checked flag. Every toggle
 * goes through onKey, which lays the item out again before passing the key to the parent
 * container.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem extends UiComponent {
    private TextWrapper wrapper;
    private Image icon;
    public boolean checked;

    public CheckBoxItem(int componentWidth, int componentHeight, String title, boolean checked)
    {
        super(componentWidth, componentHeight);
        super.title = title;
        this.checked = checked;
        super.focusable = true;
        this.layout();
    }

    final void layout()
    {
        // the image holds both states side by side: unchecked left, checked right
        Image source = ImageLoader.loadImage("checkbox_onoff.png");
        // The new image is half the source width; anchor 20 is TOP|LEFT, so drawing at minus half
        // the width shifts the right half into view.
        this.icon = Image.createImage(source.getWidth() / 2, source.getHeight());
        Graphics iconGraphics = this.icon.getGraphics();
        if(!this.checked) {
            iconGraphics.drawImage(source, 0, 0, 20);
        } else {
            iconGraphics.drawImage(source, -source.getWidth() / 2, 0, 20);
        }

        this.wrapper = new TextWrapper(super.title, Fonts.plainFont);
        // The text width leaves room for a gap on each side, two extra pixels and the icon.
        this.wrapper.setWidth(super.width - (UiComponent.defaultGap << 1) - 2 - this.icon.getWidth());
        // Height grows by one font height per wrapped line after the first; for three lines that
        // is padding plus two font heights.
        super.height = Fonts.plainFont.getHeight() * (this.wrapper.lineCount() - 1) + UiComponent.defaultPadding;
    }

    public final void paintAt(Graphics graphics, int x, int y, int anchor)
    {
        graphics.setColor(backgroundColor);
        graphics.fillRect(x, y, this.getContentWidth(), this.getHeight());
        graphics.setColor(textColor);
        if(this.icon != null) {
            graphics.drawImage(this.icon, UiHelper.first(UiComponent.defaultGap + x, this.getContentWidth()), UiComponent.defaultGap + y, UiHelper.same(20));
        }

        graphics.setFont(Fonts.plainFont);
        this.wrapper.reset();

        // The wrapper is reset before each paint so lines are read again from the top; each line
        // sits one font height below the last.
        for(int line = 0; this.wrapper.hasMoreLines(); ++line) {
            graphics.drawString(this.wrapper.nextLine(), UiHelper.first(UiComponent.defaultGap + this.icon.getHeight() + 3 + x, this.getContentWidth()), UiComponent.defaultGap + line * Fonts.plainFont.getHeight() + y, UiHelper.same(20));
        }

    }

    public final void paintContent(Graphics graphics, int y) {
        int oldColor = graphics.getColor();
        graphics.setColor(borderColor);
        // The focus frame is a square rectangle plus a rounded one just outside it, and the
        // previous colour is restored afterwards.
        graphics.drawRect(UiComponent.defaultGap, y + UiComponent.defaultGap - 1, this.getContentWidth() - 2 * UiComponent.defaultGap + 1, this.getHeight() - UiComponent.defaultGap + 1);
        graphics.drawRoundRect(UiComponent.defaultGap - 1, y + UiComponent.defaultGap - 2, this.getContentWidth() - 2 * UiComponent.defaultGap + 3, this.getHeight() - UiComponent.defaultGap + 3, UiComponent.defaultPadding, UiComponent.defaultPadding);
        graphics.setColor(oldColor);
    }

    public final Rect getParentMenu() {
        // Returns null while either anchor coordinate is still -1.
        return super.anchorX != -1 && super.anchorY != -1 ? new Rect(super.anchorX + UiComponent.defaultGap, super.anchorY + UiComponent.defaultGap - 2, this.getContentWidth() - 2 * UiComponent.defaultGap + 1, this.getHeight() - UiComponent.defaultGap + 1) : null;
    }

    public final void setFocusIndex(int pointerY) {
        // The pointer position is ignored; any tap acts as a fire key press.
        this.onKey(Canvas.FIRE);
    }

    public final boolean onKey(int key)
    {
        if(key == Canvas.FIRE) {
            this.checked = !this.checked;
            this.layout();
        }

        // The parent hears every key, but only FIRE is reported as handled.
        if(super.parent != null) {
            super.parent.handle(this, key);
        }

        if(key == Canvas.FIRE) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isChecked() {
        return this.checked;
    }
}
