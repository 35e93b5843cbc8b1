/*
 * Holds a shared frame time and the small system font with its height.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class UiMetrics {
    public static int frameMillis = 40;
    public static final Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
}
