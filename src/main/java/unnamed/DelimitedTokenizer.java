/*
 * Splits text at the earliest occurrence of any of several delimiter strings, returning tokens one
 * at a time; adjacent delimiters yield an empty token between them.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class DelimitedTokenizer {
    private int pos;
    private String text;
    private String[] delimiters;
    private int nextDelim;

    public DelimitedTokenizer(String text, String[] delimiters)
    {
        this.text = text;
        this.delimiters = delimiters;
        this.pos = 0;
        this.nextDelim = indexOfAny(this.text, this.delimiters, this.pos);
        if(this.nextDelim == -1) {
            // With no delimiter left, the end of the text acts as one, so the rest becomes the
            // last token; an empty text gives a single empty token.
            this.nextDelim = this.text.length();
        }

    }

    private static int indexOfAny(String text, String[] delimiters, int from)
    {
        int earliest = -1;

        for(int i = 0; i < delimiters.length; ++i) {
            int found;
            if((found = text.indexOf(delimiters[i], from)) >= 0 && (earliest < 0 || found < earliest)) {
                earliest = found;
            }
        }

        return earliest;
    }

    public final boolean hasMoreTokens()
    {
        return this.nextDelim != -1 && this.pos <= this.nextDelim;
    }

    public final String nextToken()
    {
        if(!this.hasMoreTokens()) {
            throw new NoSuchElementException();
        } else {
            String token = this.text.substring(this.pos, this.nextDelim);
            // pos skips one character; a text ending in a delimiter, such as "a,", yields "a" and
            // then an empty token before hasMoreTokens turns false.
            this.pos = this.nextDelim + 1;
            this.nextDelim = indexOfAny(this.text, this.delimiters, this.pos);
            if(this.nextDelim == -1) {
                this.nextDelim = this.text.length();
            }

            return token;
        }
    }
}
