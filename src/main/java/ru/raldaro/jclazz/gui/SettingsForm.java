package ru.raldaro.jclazz.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ui.Action;
import ui.ActionListener;
import ui.CanvasForm;
import ui.CanvasItem;
import ui.CheckBox;
import ui.ItemStateListener;
import ui.KeyCodes;
import ui.Label;
import ui.Paintable;
import ui.Painter;
import ui.RadioButton;
import ui.RadioGroup;
import ui.Spacer;
import ui.TextField;
import ui.Theme;
import ui.Util;
import unnamed.DecompilerSettings;
import util.IniFile;

/**
 * Main's settings screen: the controls of OptionsForm on the ui toolkit, kept in the same record
 * store under the same keys, so both MIDlets share their settings.
 */
public class SettingsForm extends CanvasForm implements ItemStateListener {

    private Font boldFont        = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font boldSmallFont   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font smallFont       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private Label toolsHeader              = new Label("Tools", boldFont);
    private CheckBox deobfuscateCheckBox      = new CheckBox("Deobfuscate", smallFont);
    private CheckBox printLineCountCheckBox   = new CheckBox("Print line numbers", smallFont);
    private CheckBox printErrorBytecodeCheckBox   = new CheckBox("Print bytecode on error", smallFont);
    private CheckBox suppressThisCheckBox     = new CheckBox("Suppress unnecessary \"this\"", smallFont);

    private Label hexHeader                = new Label("Convert to hex", boldSmallFont);
    /**
     * The two radio buttons pick the hex mode. The int and long boxes belong to the first mode,
     * and the two thresholds with their boxes to the second.
     */
    private RadioButton typeChoice       = new RadioButton("1. These types:", smallFont);
    private CheckBox intCheckBox              = new CheckBox("int", smallFont);
    private CheckBox longCheckBox             = new CheckBox("long", smallFont);
    private RadioButton allIntegersChoice = new RadioButton("2. All integers:", smallFont);
    private CheckBox largerThanCheckBox       = new CheckBox("Greater than", smallFont);
    private TextField positiveHexThresholdField = new TextField(null);
    private CheckBox smallerThanCheckBox      = new CheckBox("Less than", smallFont);
    private TextField negativeHexThresholdField = new TextField(null);

    private Spacer formatSpacer     = new Spacer(10);
    private Label formatLabel              = new Label("Format", boldFont);
    private Label indentCountLabel         = new Label("Spaces per indent:", boldSmallFont);
    /**
     * Holds the number of spaces per indent level, not the indent string itself.
     */
    private TextField indentCountField = new TextField(null);
    private Label newlineBeforeBraceLabel  = new Label("Newline before:", boldSmallFont);
    /**
     * These five boxes become newlinePolicy bits 1, 2, 4, 8 and 0x10, in that order.
     */
    private CheckBox openBraceCheckBox        = new CheckBox("Opening brace", smallFont);
    private CheckBox elseCheckBox             = new CheckBox("\"else\"", smallFont);
    private CheckBox whileCheckBox            = new CheckBox("\"while\"", smallFont);
    private CheckBox catchCheckBox            = new CheckBox("\"catch\"", smallFont);
    private CheckBox finallyCheckBox          = new CheckBox("\"finally\"", smallFont);

    private Spacer viewerSpacer     = new Spacer(10);
    private Label viewerCodeLabel          = new Label("Code viewer", boldFont);
    private CheckBox wordWrapCheckBox          = new CheckBox("Word wrap", smallFont);
    /**
     * These starting colours (white background, black text) are replaced by DisplaySettings in
     * refreshControls at the end of the constructor.
     */
    private ColorLabel backgroundColorChoice = new ColorLabel("Background color", smallFont,
                                                     0x00FFFFFF);
    private ColorLabel textColorChoice   = new ColorLabel("Text color", smallFont,
                                                     0x00000000);
    public SettingsForm() {
        super("Settings");
        // The form reports item changes to itself, so itemStateChanged sees the radio buttons.
        setItemStateListener(this);

        // Exactly one hex policy mode is active; saveSettings reads typeChoice unselected as the
        // all-integers mode.
        RadioGroup radioGroup = new RadioGroup();
        radioGroup.add(typeChoice);
        radioGroup.add(allIntegersChoice);

        // Items appear in the order they are appended.
        append(toolsHeader);
        append(deobfuscateCheckBox);
        append(printLineCountCheckBox);
        append(printErrorBytecodeCheckBox);
        append(suppressThisCheckBox);

        append(hexHeader);
        append(typeChoice);
        append(intCheckBox);
        append(longCheckBox);
        append(allIntegersChoice);
        append(largerThanCheckBox);
        append(positiveHexThresholdField);
        append(smallerThanCheckBox);
        append(negativeHexThresholdField);

        append(formatSpacer);
        append(formatLabel);
        append(indentCountLabel);
        append(indentCountField);
        append(newlineBeforeBraceLabel);
        append(openBraceCheckBox);
        append(elseCheckBox);
        append(whileCheckBox);
        append(catchCheckBox);
        append(finallyCheckBox);

        append(viewerSpacer);
        append(viewerCodeLabel);
        append(wordWrapCheckBox);
        append(backgroundColorChoice);
        append(textColorChoice);

        // Without a stored record the defaults stay; as in OptionsForm, booleans are on only for
        // "true" and numbers are applied only when present.
        IniFile settings = loadSettings();
        // A null result means no readable record. The fields then keep their current values, which
        // refreshControls shows.
        if (settings != null) {
            // A record that lacks one of these keys turns that flag off, because null is never
            // equal to "true".
            DecompilerSettings.deobfuscate = "true".equals(settings.get("Deobfuscate"));
            DecompilerSettings.printLineNumbers = "true".equals(settings.get("In số dòng"));
            DecompilerSettings.printBytecodeOnError = "true".equals(settings.get("In bytecode về lỗi"));
            DecompilerSettings.suppressThis = "true".equals(settings.get("Suppress this"));

            String value = settings.get("Hex chuyển đổi chính sách");
            // The parse calls here and below are not guarded, so a malformed stored number makes
            // Byte.parseByte, Long.parseLong or Integer.parseInt throw NumberFormatException out
            // of the constructor.
            if (value != null)
                DecompilerSettings.hexPolicy = Byte.parseByte(value);
            value = settings.get("Pos ngưỡng chuyển đổi hex");
            if (value != null)
                DecompilerSettings.positiveHexThreshold = Long.parseLong(value);
            value = settings.get("Neg ngưỡng chuyển đổi hex");
            if (value != null)
                DecompilerSettings.negativeHexThreshold = Long.parseLong(value);
            value = settings.get("Số khoa\u0309ng tr\u00f4\u0301ng");
            if (value != null)
                DecompilerSettings.indent = OptionsForm.makeIndent(Integer.parseInt(value));
            value = settings.get("Cờ dòng mới");
            if (value != null)
                DecompilerSettings.newlinePolicy = Byte.parseByte(value);
            value = settings.get("Màu chữ");
            if (value != null)
                DisplaySettings.textColor = Integer.parseInt(value);
            value = settings.get("Màu nền");
            if (value != null)
                DisplaySettings.backgroundColor = Integer.parseInt(value);
            DisplaySettings.wordWrap = "true".equals(settings.get("Word wrap"));
        }

        // Runs whether or not a record was loaded, so the controls always show the current field
        // values.
        refreshControls();
    }

    /**
     * Copies the controls into the settings and stores them all; an unparsable threshold keeps its
     * old value and an unparsable indent becomes 4.
     */
    public void saveSettings() {
        DecompilerSettings.deobfuscate = deobfuscateCheckBox.isSelected();
        DecompilerSettings.printLineNumbers = printLineCountCheckBox.isSelected();
        DecompilerSettings.printBytecodeOnError = printErrorBytecodeCheckBox.isSelected();
        DecompilerSettings.suppressThis = suppressThisCheckBox.isSelected();

        // In type mode the bits are 1 for int and 2 for long. In all-integers mode, 16 marks the
        // mode, plus 4 for greater than and 8 for less than. For example, all integers with both
        // bounds gives 16|4|8 = 28, and types with only long gives 2. Each mode drops the other
        // mode's boxes.
        byte hexPolicy = 0;
        if (typeChoice.isSelected()) {
            if (intCheckBox.isSelected())
                hexPolicy |= 1;
            if (longCheckBox.isSelected())
                hexPolicy |= 2;
        } else {
            hexPolicy |= 16;
            if (largerThanCheckBox.isSelected())
                hexPolicy |= 4;
            if (smallerThanCheckBox.isSelected())
                hexPolicy |= 8;
        }
        DecompilerSettings.hexPolicy = hexPolicy;

        try {
            // A value OptionsForm.parseLongLiteral can't parse leaves the old threshold in place
            // and the field keeps the text as typed.
            DecompilerSettings.positiveHexThreshold = OptionsForm.parseLongLiteral(positiveHexThresholdField.getText());
        } catch (NumberFormatException e) {
            // keep the previous threshold
        }
        try {
            DecompilerSettings.negativeHexThreshold = OptionsForm.parseLongLiteral(negativeHexThresholdField.getText());
        } catch (NumberFormatException e) {
            // keep the previous threshold
        }

        int indentCount;
        try {
            indentCount = Integer.parseInt(indentCountField.getText());
        } catch (NumberFormatException e) {
            // The field is reset as well, so it shows the indent that is actually saved.
            indentCount = 4;
            indentCountField.setText(Integer.toString(4));
        }
        DecompilerSettings.indent = OptionsForm.makeIndent(indentCount);

        // For example, newline before "else" and "catch" only gives 2|8 = 10.
        byte newlinePolicy = 0;
        if (openBraceCheckBox.isSelected())
            newlinePolicy |= 1;
        if (elseCheckBox.isSelected())
            newlinePolicy |= 2;
        if (whileCheckBox.isSelected())
            newlinePolicy |= 4;
        if (catchCheckBox.isSelected())
            newlinePolicy |= 8;
        if (finallyCheckBox.isSelected())
            newlinePolicy |= 0x10;
        DecompilerSettings.newlinePolicy = newlinePolicy;

        DisplaySettings.wordWrap = wordWrapCheckBox.isSelected();
        DisplaySettings.textColor = textColorChoice.getRGB();
        DisplaySettings.backgroundColor = backgroundColorChoice.getRGB();

        // A fresh IniFile is built, so the record holds exactly the keys put here, under the same
        // names the constructor reads.
        IniFile settings = new IniFile();
        settings.put("Deobfuscate", String.valueOf(DecompilerSettings.deobfuscate));
        settings.put("In số dòng", String.valueOf(DecompilerSettings.printLineNumbers));
        settings.put("In bytecode về lỗi", String.valueOf(DecompilerSettings.printBytecodeOnError));
        settings.put("Suppress this", String.valueOf(DecompilerSettings.suppressThis));
        settings.put("Hex chuyển đổi chính sách", String.valueOf(DecompilerSettings.hexPolicy));
        settings.put("Pos ngưỡng chuyển đổi hex", String.valueOf(DecompilerSettings.positiveHexThreshold));
        settings.put("Neg ngưỡng chuyển đổi hex", String.valueOf(DecompilerSettings.negativeHexThreshold));
        // The indent is saved as its string length, and the constructor turns that count back into
        // an indent through makeIndent.
        settings.put("Số khoa\u0309ng tr\u00f4\u0301ng", String.valueOf(DecompilerSettings.indent.length()));
        settings.put("Cờ dòng mới", String.valueOf(DecompilerSettings.newlinePolicy));
        settings.put("Word wrap", String.valueOf(DisplaySettings.wordWrap));
        settings.put("Màu chữ", String.valueOf(DisplaySettings.textColor));
        settings.put("Màu nền", String.valueOf(DisplaySettings.backgroundColor));
        storeSettings(settings);
    }

    /**
     * Returns null when the store is missing or can't be read; settings live in record 1.
     */
    private static IniFile loadSettings() {
        RecordStore store = null;
        try {
            // With create set to false, a missing store throws a RecordStoreException subclass, so
            // the method returns null. A missing record 1 also throws one and gives null.
            store = RecordStore.openRecordStore("jClazz settings", false);
            IniFile settings = new IniFile();
            try {
                // An IOException part way through returns the keys read up to that point, not
                // null.
                settings.read(new ByteArrayInputStream(store.getRecord(1)));
            } catch (IOException e) {
                // keep whatever was read before the error
            }
            return settings;
        } catch (RecordStoreException e) {
            return null;
        } finally {
            // The store is closed on every path once it was opened, including the return paths
            // above.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    // ignore
                }
            }
        }
    }

    private static void storeSettings(IniFile settings) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // If writing fails, the trace is printed and whatever bytes were written so far are
            // still stored.
            settings.write(os);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] bytes = os.toByteArray();

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("jClazz settings", true);
            // On an empty store the first record added gets ID 1, which is where loadSettings
            // reads. Later saves overwrite record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Sets the controls from the current settings.
     */
    public void refreshControls() {
        deobfuscateCheckBox.setSelected(DecompilerSettings.deobfuscate);
        printLineCountCheckBox.setSelected(DecompilerSettings.printLineNumbers);
        printErrorBytecodeCheckBox.setSelected(DecompilerSettings.printBytecodeOnError);
        suppressThisCheckBox.setSelected(DecompilerSettings.suppressThis);

        // These decode the same bits saveSettings builds. The int, long and threshold boxes are
        // all set whichever mode is active.
        intCheckBox.setSelected((DecompilerSettings.hexPolicy & 1) != 0);
        longCheckBox.setSelected((DecompilerSettings.hexPolicy & 2) != 0);
        (((DecompilerSettings.hexPolicy & 0x10) == 0) ? typeChoice : allIntegersChoice).setSelected(true);
        positiveHexThresholdField.setText(Long.toString(DecompilerSettings.positiveHexThreshold));
        negativeHexThresholdField.setText(Long.toString(DecompilerSettings.negativeHexThreshold));
        largerThanCheckBox.setSelected((DecompilerSettings.hexPolicy & 4) != 0);
        smallerThanCheckBox.setSelected((DecompilerSettings.hexPolicy & 8) != 0);

        // Shows the indent length, the same count saveSettings parses back.
        indentCountField.setText(Integer.toString(DecompilerSettings.indent.length()));

        byte newlinePolicy = DecompilerSettings.newlinePolicy;
        openBraceCheckBox.setSelected((newlinePolicy & 1) != 0);
        elseCheckBox.setSelected((newlinePolicy & 2) != 0);
        whileCheckBox.setSelected((newlinePolicy & 4) != 0);
        catchCheckBox.setSelected((newlinePolicy & 8) != 0);
        finallyCheckBox.setSelected((newlinePolicy & 0x10) != 0);

        wordWrapCheckBox.setSelected(DisplaySettings.wordWrap);
        textColorChoice.setRGB(DisplaySettings.textColor);
        backgroundColorChoice.setRGB(DisplaySettings.backgroundColor);
    }

    /**
     * The int/long boxes are enabled in type mode, the threshold controls in all-integers mode.
     */
    public void itemStateChanged(CanvasItem item) {
        boolean typeBasedPolicy;
        // Only the two radio buttons change the mode. For either one, its own selection gives the
        // mode, and changes to any other item are ignored.
        if (item == typeChoice) {
            typeBasedPolicy = typeChoice.isSelected();
        } else if (item == allIntegersChoice) {
            typeBasedPolicy = !allIntegersChoice.isSelected();
        } else {
            return;
        }

        intCheckBox.setEnabled(typeBasedPolicy);
        longCheckBox.setEnabled(typeBasedPolicy);
        largerThanCheckBox.setEnabled(!typeBasedPolicy);
        positiveHexThresholdField.setEnabled(!typeBasedPolicy);
        smallerThanCheckBox.setEnabled(!typeBasedPolicy);
        negativeHexThresholdField.setEnabled(!typeBasedPolicy);
    }

    /**
     * A label with a colour swatch; fire or 5 opens a ColorDialog, whose OK takes its colour.
     */
    static final class ColorLabel extends Label implements ActionListener {
        /**
         * The colour as a 0xRRGGBB value, returned by getRGB to saveSettings.
         */
        private int rgb;
        private ColorDialog colorDialog;

        ColorLabel(String name, Font font, int rgb) {
            super(name, font);
            setRGB(rgb);
        }

        void setRGB(int rgb) {
            this.rgb = rgb;
            // The swatch is a solid square two pixels smaller than the font height. For example,
            // height 14 gives a 12 by 12 image of 144 pixels. processAlpha is false, so the alpha
            // byte is ignored.
            int size = getFont().getHeight() - 2;
            int[] data = new int[size * size];
            for (int i = 0; i < data.length; i++) {
                data[i] = rgb;
            }
            setImage(Image.createRGBImage(data, size, size, false));
        }

        int getRGB() {
            return rgb;
        }

        public boolean isFocusable() {
            return true;
        }

        /**
         * Acts only on a press, not on a repeat or release. It returns true to mark the key as
         * handled.
         */
        public boolean keyStateChanged(int keyCode, int keyState) {
            if ((keyCode == Canvas.KEY_NUM5 || KeyCodes.isFire(keyCode)) && keyState == Painter.STATE_PRESSED) {
                // The dialog is titled with the label's text and starts from the current colour.
                colorDialog = new ColorDialog(getText(), rgb);
                colorDialog.setActionListener(this);
                Painter.getPainter().showPaintable(colorDialog);
                return true;
            }
            return false;
        }

        /**
         * Both OK and Cancel close the dialog and show the owning form again, but only OK copies
         * the edited colour.
         */
        public void actionPerformed(Action action) {
            if (action == ColorDialog.ok) {
                setRGB(colorDialog.getRGB());
            }
            colorDialog = null;
            Painter.getPainter().showPaintable(owner);
        }
    }

    /**
     * Edits one RGB colour: keys 1/3, 4/6 and 7/9 lower and raise red, green and blue, wrapping
     * at the ends; after 20 repeats of a held key the step grows from 1 to 4.
     */
    static final class ColorDialog extends Paintable {
        /**
         * Package visible so that ColorLabel can check by identity which action closed the dialog.
         */
        static final Action ok = new Action("OK", Action.SIMPLE, Action.LEFT, 0);
        private static final Action cancel = new Action("Cancel", Action.BACK, Action.RIGHT, 0);

        /**
         * Each channel stays within 0 to 255, because step wraps at both ends.
         */
        private int red, green, blue;
        /**
         * Counts the steps since the last key release, and step uses it to choose the step size.
         */
        private int repeatCount;
        private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        ColorDialog(String name, int rgb) {
            setTitle(name);
            red = Util.getRedChannel(rgb);
            green = Util.getGreenChannel(rgb);
            blue = Util.getBlueChannel(rgb);
            addAction(ok);
            addAction(cancel);
        }

        int getRGB() {
            return Util.makeColor(red, green, blue);
        }

        protected void paint(Graphics g) {
            g.setColor(Theme.background);
            g.fillRect(0, 0, getClientWidth(), getClientHeight());
            g.setFont(labelFont);
            // Rows are one font height plus 10 pixels apart. For example, height 16 gives sliders
            // at y 10, 36 and 62, with the preview starting at 88.
            int separator = labelFont.getHeight() + 10;

            int y = 10;
            // Each slider's gradient runs its channel from 0 to 255 while the other two stay at
            // their current values. It shows the colours that moving that slider would give.
            drawSlider(g, 'R', Util.makeColor(0, green, blue), Util.makeColor(255, green, blue), y, red);
            drawSlider(g, 'G', Util.makeColor(red, 0, blue), Util.makeColor(red, 255, blue), y += separator, green);
            drawSlider(g, 'B', Util.makeColor(red, green, 0), Util.makeColor(red, green, 255), y += separator, blue);

            // The preview fills what is left under the sliders, 10 pixels in from each side.
            int width = getClientWidth() - 20;
            // The third "y += separator" moves y below the last slider, and 20 pixels are left at
            // the bottom.
            int height = getClientHeight() - (y += separator) - 20;
            g.setColor(0);
            g.drawRect(10, y, width, height);
            g.setColor(red, green, blue);
            g.fillRect(11, y + 1, width - 1, height - 1);
        }

        private void drawSlider(Graphics g, char name, int c1, int c2, int y, int value) {
            int charWidth = labelFont.charWidth('8');
            int lineHeight = labelFont.getHeight();
            int labelWidth = charWidth + 10;
            // The left column fits the channel letter. The right column fits a value of up to
            // three digits, and the bar takes the width in between.
            int sliderWidth = getClientWidth() - (charWidth * 3 + 10) - labelWidth;
            // 0 puts the pointer at the bar's left edge and 255 at its right. For example, width
            // 200 and value 128 give an offset of 200*128/255 = 100.
            int pointerX = labelWidth + sliderWidth * value / 255;

            g.setColor(0);
            g.drawChar(name, 5, y, 0);
            g.drawString(Integer.toString(value), labelWidth + sliderWidth + 5, y, 0);
            g.drawRect(labelWidth, y, sliderWidth, lineHeight);
            Util.drawGradient(g, labelWidth + 1, y + 1, sliderWidth - 1, lineHeight - 1, c1, c2, false);

            // a black pointer below the slider and a white one above, both pointing at the value
            int dy = y + lineHeight + 2;
            g.setColor(0);
            for (int i = 6; i >= 0; i--, dy--) {
                g.drawLine(pointerX - i, dy, pointerX + i, dy);
            }
            dy = y - 2;
            g.setColor(0xffffff);
            for (int i = 6; i >= 0; i--, dy++) {
                g.drawLine(pointerX - i, dy, pointerX + i, dy);
            }
        }

        protected void keyStateChanged(int keyCode, int keyState) {
            // A release resets the count, so the next press starts again with steps of 1.
            if (keyState == Painter.STATE_RELEASED) {
                repeatCount = 0;
                return;
            }
            switch (keyCode) {
            case Canvas.KEY_NUM1:
                red = step(red, -1);
                break;
            case Canvas.KEY_NUM3:
                red = step(red, 1);
                break;
            case Canvas.KEY_NUM4:
                green = step(green, -1);
                break;
            case Canvas.KEY_NUM6:
                green = step(green, 1);
                break;
            case Canvas.KEY_NUM7:
                blue = step(blue, -1);
                break;
            case Canvas.KEY_NUM9:
                blue = step(blue, 1);
                break;
            }
            // Other keys change nothing and do not advance the repeat count, but still repaint.
            repaint();
        }

        private int step(int value, int direction) {
            // The post-increment makes counts 0 to 20 step by 1, so the 22nd step in a row is the
            // first of 4.
            value += direction * (repeatCount++ > 20 ? 4 : 1);
            // A channel past either end jumps to the other end and does not carry the rest over.
            // So 253+4 gives 0 and 2-4 gives 255.
            return value > 255 ? 0 : value < 0 ? 255 : value;
        }
    }
}
