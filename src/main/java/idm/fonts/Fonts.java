package idm.fonts;

import java.awt.Font;

/**
 * Fonts shared by the windows: text for labels and buttons, digits for values.
 */
public class Fonts {

    public static final Font TEXT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    public static final Font DIGIT_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);
}
