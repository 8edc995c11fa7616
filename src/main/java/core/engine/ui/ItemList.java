/*
 * Splits text into display lines and draws a window of them that scrolls with the current frame's
 * key. The byte constructor splits decoded text on newlines only; setText and setPosition re-split
 * on the separator and on newlines and wrap at the pixel width using Display2.font, so the font
 * must already exist. count, lineCount and result all receive the resulting line count.
 */
package core.engine.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemList {

    public int count;
    public int lineCount;
    public int scroll;
    public int result;

    private String text = "";
    private int width = 220;
    private int height = 227;
    private char separator = '|';
    private String[] lines = new String[0];

    public ItemList() {
    }

    public ItemList(byte[] data) {
        try {
            // Falls back to the platform default encoding when UTF-8 decoding throws.
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        lines = split(text, '\n', 0);
        count = lineCount = result = lines.length;
    }

    public String getLine(int i) {
        return lines[i];
    }

    public void setText(String text) {
        this.text = text;
        scroll = 0;
        layout();
    }

    public void setPosition(int width, int height, char separator) {
        this.width = width;
        this.height = height;
        this.separator = separator;
        layout();
    }

    public void setCommand(int command) {
        layout();
    }

    public void setMode(int mode) {
        layout();
    }

    private void layout() {
        lines = split(text, separator, width);
        count = lineCount = result = lines.length;
    }

    /**
     * Both sep and newline end a line, so consecutive separators give empty lines, but a final
     * unterminated line is kept only if nonempty; carriage returns are dropped. With width 0
     * nothing wraps and the font is never touched.
     */
    private static String[] split(String s, char sep, int width) {
        Vector v = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == sep || c == '\n') {
                v.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                // Wraps before the character that would push the line past width; a single
                // character wider than width still stands alone on its line.
                if (width > 0 && line.length() > 0 && Display2.font.stringWidth(line.toString() + c) > width) {
                    v.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(c);
            }
        }
        if (line.length() > 0) {
            v.addElement(line.toString());
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    public void draw(int x, int y, Graphics g) {
        if (g == null) {
            g = Display2.graphics;
        }
        // Number of lines that fit, e.g. height 227 with a 16-pixel font shows 14.
        int visible = height / Display2.fontHeight;
        // Key codes -1 and 50 scroll up and -2 and 56 down, one line per frame in which the key is
        // published.
        switch (Display2.keyCode) {
        case -1:
        case 50:
            scroll--;
            break;
        case -2:
        case 56:
            scroll++;
            break;
        }
        // Clamps so the last page stays full: 20 lines with 14 visible allow scroll 0 to 6. Lists
        // shorter than a page end at 0 because the lower clamp runs second.
        if (scroll > lineCount - visible) {
            scroll = lineCount - visible;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        for (int i = scroll; i < lineCount && i < scroll + visible; i++) {
            g.drawString(lines[i], x, y + (i - scroll) * Display2.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
