package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Word wrap for the self-drawn items: splits a text into lines no wider than a pixel width and
 * hands them out one by one. Lines break at '\n' and after the last space that fits; a word wider
 * than the line is cut by characters.
 */
final class TextWrapper {
    private final String text;
    private final Font font;
    // Start of each line, followed by the end of the text.
    private int[] bounds = new int[] {0};
    private int count = 1;
    private int cursor = 0;

    TextWrapper(String text, Font font) {
        // A null text wraps like an empty one.
        this.text = text == null ? "" : text;
        this.font = font;
    }

    /**
     * Wraps the text for the given width and rewinds to the first line.
     */
    void setWidth(int width) {
        int len = this.text.length();
        this.bounds = new int[16];
        this.count = 0;
        this.bounds[this.count++] = 0;
        int start = 0;
        while (start < len) {
            int next = len;
            int lastSpace = -1;
            int lineWidth = 0;
            for (int i = start; i < len; i++) {
                char c = this.text.charAt(i);
                if (c == '\n') {
                    next = i + 1;
                    break;
                }
                lineWidth += this.font.charWidth(c);
                if (lineWidth > width) {
                    // A space that overflows ends the line itself; otherwise break after the
                    // last space, or cut the word (at least one character per line).
                    if (c == ' ') {
                        next = i + 1;
                    } else if (lastSpace >= 0) {
                        next = lastSpace + 1;
                    } else {
                        next = i > start ? i : i + 1;
                    }
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
            }
            if (this.count == this.bounds.length) {
                int[] grown = new int[this.count * 2];
                System.arraycopy(this.bounds, 0, grown, 0, this.count);
                this.bounds = grown;
            }
            this.bounds[this.count++] = next;
            start = next;
        }
        this.cursor = 0;
    }

    /**
     * Counts the line boundaries, which is one more than the lines: "" gives 1, one line gives 2.
     */
    int lineCount() {
        return this.count;
    }

    boolean hasMoreLines() {
        return this.cursor < this.count - 1;
    }

    /**
     * Returns the next line without its line break and trailing spaces, or "" past the last line.
     */
    String nextLine() {
        if (!hasMoreLines()) {
            return "";
        }
        int start = this.bounds[this.cursor];
        int end = this.bounds[++this.cursor];
        while (end > start && (this.text.charAt(end - 1) == '\n' || this.text.charAt(end - 1) == ' ')) {
            end--;
        }
        return this.text.substring(start, end);
    }

    void reset() {
        this.cursor = 0;
    }
}
