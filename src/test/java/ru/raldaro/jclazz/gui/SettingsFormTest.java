/*
 * Checks that settings saved through SettingsForm are read back alike by SettingsForm and by
 * MainVi's OptionsForm. set writes every checked static, and assertSet compares them as one string
 * with the values the test saved. The @After method saves plain defaults so the stored record does
 * not carry into other tests.
 */
package ru.raldaro.jclazz.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import ui.Painter;
import unnamed.DecompilerSettings;
import unnamed.MainCanvas;

public class SettingsFormTest {

    /**
     * One flag drives all booleans; the negative threshold mirrors the positive one and the
     * background is the colour's complement.
     */
    private static void set(boolean on, int hexPolicy, long threshold, String indent, int newlines, int color) {
        DecompilerSettings.deobfuscate = on;
        DecompilerSettings.printLineNumbers = on;
        DecompilerSettings.printBytecodeOnError = on;
        DecompilerSettings.suppressThis = on;
        DecompilerSettings.hexPolicy = (byte) hexPolicy;
        DecompilerSettings.positiveHexThreshold = threshold;
        DecompilerSettings.negativeHexThreshold = -threshold;
        DecompilerSettings.indent = indent;
        DecompilerSettings.newlinePolicy = (byte) newlines;
        DisplaySettings.wordWrap = on;
        DisplaySettings.textColor = color;
        DisplaySettings.backgroundColor = 0xFFFFFF - color;
    }

    private static void assertSet(String who) {
        String values = who + ": " + DecompilerSettings.hexPolicy + " " + DecompilerSettings.positiveHexThreshold
                + " " + DecompilerSettings.negativeHexThreshold + " [" + DecompilerSettings.indent + "] "
                + DecompilerSettings.newlinePolicy + " " + DisplaySettings.textColor + " " + DisplaySettings.backgroundColor;
        // 16 | 4 = 20, 1 | 8 = 9, 0x102030 = 1056816, and 0xFFFFFF - 0x102030 = 15720399.
        assertEquals(who + ": 20 4095 -4095 [  ] 9 1056816 15720399", values);
        assertTrue(who, DecompilerSettings.deobfuscate && DecompilerSettings.printLineNumbers
                && DecompilerSettings.printBytecodeOnError && DecompilerSettings.suppressThis && DisplaySettings.wordWrap);
    }

    @After
    public void defaults() throws Exception {
        // Built before set, since building loads the stored values into the statics, as the test
        // shows.
        SettingsForm form = new SettingsForm();
        set(false, 0, 255, "    ", 0, 0);
        form.refreshControls();
        form.saveSettings();
    }

    /** Main's SettingsForm and MainVi's OptionsForm share one record store and its keys. */
    @Test
    public void savedSettingsAreReadBackByBothForms() throws Exception {
        Emulator.start();
        SettingsForm form = new SettingsForm();
        set(true, 16 | 4, 4095, "  ", 1 | 8, 0x102030);
        form.refreshControls();
        form.saveSettings();

        set(false, 0, 255, "    ", 0, 0);
        // Building reloads the stored record over the reset statics.
        new SettingsForm();
        assertSet("SettingsForm");
        set(false, 0, 255, "    ", 0, 0);
        MainCanvas.createInstance(Emulator.main); // the canvas MainVi's screens measure
        Painter.getPainter().showPaintable(Painter.getPainter().getCurrentPaintable());
        // OptionsForm must load the same record and keys into the statics.
        new OptionsForm();
        assertSet("OptionsForm");
    }
}
