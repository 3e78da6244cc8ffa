import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width and shown a page at a time; "#r" breaks a line. It is empty until
 * setText and again after reset, so a screen sets its text once and pages through it.
 */
public class TextBox {

    private Vector lines;
    private int linesPerPage;
    private int page;
    private int color;

    void reset() {
        lines = null;
        page = 0;
    }

    boolean isEmpty() {
        return lines == null;
    }

    /** Every caller passes false and 0 for flag and option; they change nothing here. */
    void setText(String text, int width, int height, boolean flag, int option, int color) {
        Font font = GameContext.font;
        lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (text.startsWith("#r", i)) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                i++;
                continue;
            }
            if (lineWidth + font.charWidth(c) > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += font.charWidth(c);
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        linesPerPage = Math.max(1, height / lineHeight());
        this.color = color;
        page = 0;
    }

    void paint(Graphics g, int x, int y) {
        if (lines == null) {
            return;
        }
        g.setColor(color);
        int first = page * linesPerPage;
        for (int i = first; i < lines.size() && i < first + linesPerPage; i++) {
            g.drawString((String) lines.elementAt(i), x, y + (i - first) * lineHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

    int lineHeight() {
        return GameContext.font.getHeight();
    }

    int pageCount() {
        return lines == null ? 0 : Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
    }

    /** The page shown, counted from 1. */
    int currentPage() {
        return page + 1;
    }

    boolean hasNextPage() {
        return page < pageCount() - 1;
    }

    void nextPage() {
        if (hasNextPage()) {
            page++;
        }
    }

    void previousPage() {
        if (page > 0) {
            page--;
        }
    }
}
