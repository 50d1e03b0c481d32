/*
 * Creates the shared fonts once, in the static initializer, as small proportional fonts in plain,
 * underlined, bold and italic styles, so all users read the same final Font objects.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * retrieves the fonts used
 */
public final class Fonts {

    /**
     * plain default font
     */
    public static final Font plainFont;
    /**
     * underlined version of plainFont
     */
    public static final Font underlinedFont;
    /**
     * bold version of plainFont
     */
    public static final Font boldFont;

    /**
     * italic version of plainFont
     */
    public static final Font italicFont;

    static {
        final int fontSize;

        // Changing this one value resizes all four shared fonts together, since each field is
        // built with it.
        fontSize = Font.SIZE_SMALL;

        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, fontSize);
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontSize);
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, fontSize);

        // The three styled variants below use the same face and size as plainFont, differing only
        // in the style constant.
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
        underlinedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, fontSize);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
        italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, fontSize);

        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

}
