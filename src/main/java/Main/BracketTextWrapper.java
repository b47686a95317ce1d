/*
 * Renders a char array one glyph at a time with the shared game font, leaving out the two bracket
 * characters held by a lazily created shared instance. It moves down one fontHeight row whenever
 * the pen nears maxWidth.
 */
package Main;

import javax.microedition.lcdui.Graphics;

public final class BracketTextWrapper implements GameData {
    char openBracket;
    char closeBracket;
    public static BracketTextWrapper instance;
    
    // Draws up to three wrapped lines, skipping bracket characters; returns the index where drawing stopped
    public final int drawWrappedText(final char[] chars, final Graphics g, final int maxWidth, final int x, final int y, final int color, final int start) {
        int lineX = 0;
        int line = 0;
        final String text = new String(chars, start, chars.length - start);
        text.indexOf(this.openBracket);
        text.indexOf(this.closeBracket);
        for (int i = start; i < chars.length; ++i) {
            g.setColor(color);
            if (chars[i] != this.closeBracket && chars[i] != this.openBracket) {
                g.drawString(chars[i] + "", lineX + x, y + line * GameData.fontHeight, 20);
                lineX += GameData.FONT.charWidth(chars[i]);
            }
            // Breaks before the next glyph would overrun: with maxWidth 100 and a next glyph 8
            // wide, a break comes once lineX reaches 87. Near the end of the array the lookahead
            // index is held at the last char.
            if (lineX >= maxWidth - 5 - GameData.FONT.charWidth(chars[(i + 1 >= chars.length - 1) ? (chars.length - 1) : (i + 1)])) {
                ++line;
                lineX = 0;
                // After the third break the caller gets the index reached, so it can resume
                // drawing from there.
                if (line == 3) {
                    return i;
                }
            }
            if (i == chars.length - 1) {
                return i;
            }
        }
        // Reached only when start equals chars.length, so nothing is drawn.
        return 0;
    }
    
    public static final BracketTextWrapper getInstance() {
        if (BracketTextWrapper.instance == null) {
            BracketTextWrapper.instance = new BracketTextWrapper();
        }
        return BracketTextWrapper.instance;
    }
    
    public BracketTextWrapper() {
        this.openBracket = '[';
        this.closeBracket = ']';
    }
}
