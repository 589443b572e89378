/*
 * Holds the installer UI's shared AWT colors as static constants. Several component colors alias a
 * theme color and so refer to the same Color instance, which means editing a theme color changes
 * every alias.
 */
package com.quavonia.mid.installer;

import java.awt.Color;

/**
 * Class to store color values used through out the UI.
 */
public class ColorPalette {

    // Theme colors
    public static final Color THEME_ACCENT = Color.decode("#1F8476");
    /**
     * Same RGB as the accent with alpha 191 of 255, about 75% opaque. It must stay below
     * THEME_ACCENT, since a static field cannot be read by simple name before its declaration.
     */
    public static final Color THEME_ACCENT_FADE = new Color(THEME_ACCENT.getRed(), THEME_ACCENT.getGreen(), THEME_ACCENT.getBlue(), 191);
    public static final Color THEME_LIGHTEST = Color.decode("#FFFFFF");
    public static final Color THEME_DARKEST = Color.decode("#2E2E2E");

    // Component colors
    public static final Color DEFAULT_BORDER = Color.decode("#CBCBCB");
    /**
     * The float alpha 0.075 maps to about 19 of 255, which gives a faint black overlay.
     */
    public static final Color INNER_BORDER = new Color(0,0,0,0.075f);
    public static final Color INPUT_BORDER = DEFAULT_BORDER;
    public static final Color INPUT_FOREGROUND = THEME_DARKEST;
    public static final Color BUTTON_BORDER = DEFAULT_BORDER;
    public static final Color BUTTON_DISABLED = Color.decode("#E6E9EB");
    public static final Color BUTTON_BACKGROUND = THEME_LIGHTEST;
    public static final Color BUTTON_FOREGROUND = THEME_DARKEST;
    public static final Color LABEL_FOREGROUND = THEME_DARKEST;
    public static final Color LABEL_WARNING = Color.decode("#C83C36");
    public static final Color PANEL_BACKGROUND = THEME_LIGHTEST;
    public static final Color DIVIDER_BORDER = Color.decode("#5A7F71");

}
