package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {

    /**
     * The lines of text (Strings) no wider than width, also broken at breakMark when it is not
     * empty. A line breaks at its last space (dropped), or between characters when it has none.
     */
    public static Vector wrapText(String text, Font font, int width, String breakMark) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (breakMark.length() > 0 && text.startsWith(breakMark, i)) {
                lines.addElement(text.substring(start, i));
                start = i + breakMark.length();
                // The loop's i++ brings i back to start, so a mark right after a mark gives an
                // empty line.
                i = start - 1;
            }
            else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                int space = text.lastIndexOf(' ', i);
                // i > start keeps at least one character on each line, even one wider than width
                // alone. A space at or before start is no break, so the line then ends before i.
                lines.addElement(text.substring(start, space > start ? space : i));
                start = space > start ? space + 1 : i;
                i = start - 1;
            }
        }
        // The rest always makes the last line, so empty text gives one empty line.
        lines.addElement(text.substring(start));
        return lines;
    }
}
