/*
 * Viewer colours and the word-wrap flag, shared as static fields.
 */
package ru.raldaro.jclazz.gui;

public final class DisplaySettings {

    public static int textColor = 0x000000;
    public static int backgroundColor = 0xFFFFFF;
    public static boolean wordWrap;
}
