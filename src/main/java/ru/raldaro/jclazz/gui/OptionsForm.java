package ru.raldaro.jclazz.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.DecompilerSettings;
import unnamed.ListBox;
import unnamed.Widget;
import unnamed.CheckItem;
import unnamed.ItemChangeListener;
import unnamed.TextItem;
import unnamed.ToggleItem;
import unnamed.RadioGroup;
import unnamed.SpacerItem;
import unnamed.TextEditor;
import unnamed.PropertyStore;

public final class OptionsForm extends ListBox implements ItemChangeListener {

    /**
     * Medium bold is used for section headings, small bold for sub-headings and labels, and small
     * plain for the option rows.
     */
    private Font boldFont        = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font boldSmallFont   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font smallFont       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private TextItem toolsHeader              = new TextItem("Công cụ", boldFont, (byte) 0);
    private CheckItem deobfuscateCheckBox      = new CheckItem("Deobfuscate", smallFont);
    private CheckItem printLineCountCheckBox   = new CheckItem("In số dòng", smallFont);
    private CheckItem printErrorBytecodeCheckBox   = new CheckItem("In mã byte về lỗi", smallFont);
    private CheckItem suppressThisCheckBox     = new CheckItem("Suppress unnecessary \"this\"", smallFont);

    private TextItem hexHeader                = new TextItem("Chuyển đổi sang hex", boldSmallFont, (byte) 0);
    /**
     * These two toggles pick the hex mode. typeChoice goes with the int and long boxes, and
     * allIntegersChoice goes with the larger/smaller thresholds. saveSettings looks only at
     * typeChoice.isChecked() to decide the mode.
     */
    private ToggleItem typeChoice       = new ToggleItem("1. Loại sau đây:", smallFont);
    private CheckItem intCheckBox              = new CheckItem("int", smallFont);
    private CheckItem longCheckBox             = new CheckItem("long", smallFont);
    private ToggleItem allIntegersChoice = new ToggleItem("2. Tất cả các số nguyên:", smallFont);
    private CheckItem largerThanCheckBox       = new CheckItem("Lớn hơn", smallFont);
    /**
     * The threshold text is read by parseLongLiteral, so it may be decimal or hex with a "0x" or
     * "$" prefix and an optional leading minus.
     */
    private TextEditor positiveHexThresholdField = new TextEditor();
    private CheckItem smallerThanCheckBox      = new CheckItem("Ít hơn", smallFont);
    private TextEditor negativeHexThresholdField = new TextEditor();

    private SpacerItem formatSpacer     = new SpacerItem();
    private TextItem formatLabel              = new TextItem("Định dạng", boldFont, (byte) 0);
    private TextItem indentCountLabel         = new TextItem("Số lượng không gian cho mỗi indent:", boldSmallFont, (byte) 0);
    /**
     * This field holds a count of spaces. The setting itself is the indent string, and its length
     * is what gets shown and stored.
     */
    private TextEditor indentCountField = new TextEditor();
    private TextItem newlineBeforeBraceLabel  = new TextItem("Dòng mới trước đo\u0301:", boldSmallFont, (byte) 0);
    private CheckItem openBraceCheckBox        = new CheckItem("Mở cú đúp", smallFont);
    private CheckItem elseCheckBox             = new CheckItem("\"else\"", smallFont);
    private CheckItem whileCheckBox            = new CheckItem("\"while\"", smallFont);
    private CheckItem catchCheckBox            = new CheckItem("\"catch\"", smallFont);
    private CheckItem finallyCheckBox          = new CheckItem("\"finally\"", smallFont);

    private SpacerItem viewerSpacer     = new SpacerItem();
    private TextItem viewerCodeLabel          = new TextItem("Mã người xem", boldFont, (byte) 0);
    private CheckItem wordWrapCheckBox          = new CheckItem("Word wrap", smallFont);
    /**
     * The initial colours here are replaced by the current DisplaySettings values when the
     * constructor calls refreshControls.
     */
    private ColorItem backgroundColorChoice = new ColorItem("Màu nền", smallFont,
                                                     0x00FFFFFF);
    private ColorItem textColorChoice   = new ColorItem("Màu chữ", smallFont,
                                                     0x00000000);

    public OptionsForm() {
        super("portal.example");
        // Item changes go to onItemChanged, which only reacts to the two hex-mode toggles.
        setListener(this);

        // Both hex-mode toggles are registered with one RadioGroup.
        RadioGroup radioGroup = new RadioGroup();
        radioGroup.addItem(typeChoice);
        radioGroup.addItem(allIntegersChoice);

        // The order of addItem calls is the on-screen order, and each section heading comes before
        // its rows.
        addItem(toolsHeader);
        addItem(deobfuscateCheckBox);
        addItem(printLineCountCheckBox);
        addItem(printErrorBytecodeCheckBox);
        addItem(suppressThisCheckBox);

        addItem(hexHeader);
        addItem(typeChoice);
        addItem(intCheckBox);
        addItem(longCheckBox);
        addItem(allIntegersChoice);
        addItem(largerThanCheckBox);
        addItem(positiveHexThresholdField);
        addItem(smallerThanCheckBox);
        addItem(negativeHexThresholdField);

        addItem(formatSpacer);
        addItem(formatLabel);
        addItem(indentCountLabel);
        addItem(indentCountField);
        addItem(newlineBeforeBraceLabel);
        addItem(openBraceCheckBox);
        addItem(elseCheckBox);
        addItem(whileCheckBox);
        addItem(catchCheckBox);
        addItem(finallyCheckBox);

        addItem(viewerSpacer);
        addItem(viewerCodeLabel);
        addItem(wordWrapCheckBox);
        addItem(backgroundColorChoice);
        addItem(textColorChoice);

        // Load settings
        PropertyStore props = loadSettings();
        // props is null when nothing is stored or the store can't be opened or read. In that case
        // the static fields keep the values they already had, and refreshControls shows those.
        if (props != null)
        {
            // A boolean becomes true only for the exact text "true". A missing key, or any other
            // text, gives false.
            DecompilerSettings.deobfuscate = "true".equals(props.getProperty("Deobfuscate"));
            DecompilerSettings.printLineNumbers =
                "true".equals(props.getProperty("In số dòng"));
            DecompilerSettings.printBytecodeOnError =
                "true".equals(props.getProperty("In bytecode về lỗi"));
            DecompilerSettings.suppressThis =
                "true".equals(props.getProperty("Suppress this"));

            // Each numeric key overwrites its field only when present, so a record that lacks a
            // key leaves that setting at its current value.
            String hexPolicyStr = props.getProperty("Hex chuyển đổi chính sách");
            if (hexPolicyStr != null)
                DecompilerSettings.hexPolicy =
                    Byte.parseByte(hexPolicyStr);

            String posThreshold = props.getProperty("Pos ngưỡng chuyển đổi hex");
            if (posThreshold != null)
                DecompilerSettings.positiveHexThreshold =
                    Long.parseLong(posThreshold);

            String negThreshold = props.getProperty("Neg ngưỡng chuyển đổi hex");
            if (negThreshold != null)
                DecompilerSettings.negativeHexThreshold =
                    Long.parseLong(negThreshold);

            // The stored value is the indent length. makeIndent turns it back into a string, so
            // "4" becomes four spaces.
            String indentCountStr = props.getProperty("Số khoa\u0309ng tr\u00f4\u0301ng");
            if (indentCountStr != null)
                DecompilerSettings.indent =
                    makeIndent(Integer.parseInt(indentCountStr));

            String newlinePolicyStr = props.getProperty("Cờ dòng mới");
            if (newlinePolicyStr != null)
                DecompilerSettings.newlinePolicy =
                    Byte.parseByte(newlinePolicyStr);

            // Colours are stored as the decimal text of the int. For example, white 0xFFFFFF is
            // written and read as "16777215".
            String textColorStr = props.getProperty("Màu chữ");
            if (textColorStr != null)
                DisplaySettings.textColor =
                    Integer.parseInt(textColorStr);

            String backgroundColorStr = props.getProperty("Màu nền");
            if (backgroundColorStr != null)
                DisplaySettings.backgroundColor =
                    Integer.parseInt(backgroundColorStr);

            DisplaySettings.wordWrap =
                "true".equals(props.getProperty("Word wrap"));
        }

        // This runs whether or not anything was loaded, so the controls always reflect the static
        // fields.
        refreshControls();
    }

    /**
     * Copies every control into the static settings, then writes all settings to the record store
     * through the private overload. A threshold that fails to parse keeps its previous value,
     * while unparsable indent text falls back to 4 and the field is reset to show "4".
     */
    public final void saveSettings() {
        // Tools
        DecompilerSettings.deobfuscate = deobfuscateCheckBox.isChecked();
        DecompilerSettings.printLineNumbers = printLineCountCheckBox.isChecked();
        DecompilerSettings.printBytecodeOnError = printErrorBytecodeCheckBox.isChecked();
        DecompilerSettings.suppressThis = suppressThisCheckBox.isChecked();

        // Hex conversion
        byte hexPolicy = 0;
        // In type mode, only bit 1 (int) and bit 2 (long) can be set. Otherwise, bit 16 marks
        // all-integers mode, with bit 4 for larger-than and bit 8 for smaller-than. For example,
        // all integers with only larger-than checked gives 16|4 = 20. Only the active mode's boxes
        // are recorded, so refreshControls later shows the other mode's boxes unchecked.
        if (typeChoice.isChecked()) {
            if (intCheckBox.isChecked()) {
                hexPolicy |= 1;
            }
            if (longCheckBox.isChecked()) {
                hexPolicy |= 2;
            }
        }
        else {
            hexPolicy |= 16;
            if (largerThanCheckBox.isChecked()) {
                hexPolicy |= 4;
            }
            if (smallerThanCheckBox.isChecked()) {
                hexPolicy |= 8;
            }
        }

        DecompilerSettings.hexPolicy = hexPolicy;

        // parseLongLiteral throws NumberFormatException for text such as "" or "zz". The field
        // text is left as typed, so it can differ from the kept threshold until refreshControls
        // runs.
        try {
            DecompilerSettings.positiveHexThreshold =
                parseLongLiteral(
                    positiveHexThresholdField.getText());
        }
        catch (NumberFormatException e) {
            // keep the previous threshold
        }
        try {
            DecompilerSettings.negativeHexThreshold =
                parseLongLiteral(
                    negativeHexThresholdField.getText());
        }
        catch (NumberFormatException e) {
            // keep the previous threshold
        }

        // Format
        int indentCount;
        // Integer.parseInt accepts a leading minus, so "-2" gets through here and becomes an empty
        // indent below.
        try {
            indentCount =
                Integer.parseInt(indentCountField.getText());
        }
        catch (NumberFormatException e) {
            indentCount = 4;
            indentCountField.setText(Integer.toString(4));
        }

        // A negative count gives an empty indent, because the loop body never runs.
        DecompilerSettings.indent = makeIndent(indentCount);

        // The bits are 1 for the open brace, 2 for else, 4 for while, 8 for catch and 16 for
        // finally. For example, checking only the open brace and catch gives 1|8 = 9.
        byte newlinePolicy = 0;
        if (openBraceCheckBox.isChecked()) {
            newlinePolicy |= 1;
        }
        if (elseCheckBox.isChecked()) {
            newlinePolicy |= 2;
        }
        if (whileCheckBox.isChecked()) {
            newlinePolicy |= 4;
        }
        if (catchCheckBox.isChecked()) {
            newlinePolicy |= 8;
        }
        if (finallyCheckBox.isChecked()) {
            newlinePolicy |= 0x10;
        }

        DecompilerSettings.newlinePolicy = newlinePolicy;

        // Viewer
        DisplaySettings
            .wordWrap = wordWrapCheckBox.isChecked();
        // Colours come straight from the ColorItem controls and are stored as plain ints.
        DisplaySettings
            .textColor = textColorChoice.getColor();
        DisplaySettings
            .backgroundColor = backgroundColorChoice.getColor();

        // Save settings
        PropertyStore props = new PropertyStore();
        // Each key must match, character for character, the key the constructor looks up, or the
        // value is written but never read back.
        props.setProperty("Deobfuscate",
                String.valueOf(DecompilerSettings.deobfuscate));
        props.setProperty("In số dòng",
                String.valueOf(DecompilerSettings.printLineNumbers));
        props.setProperty("In bytecode về lỗi",
                String.valueOf(DecompilerSettings.printBytecodeOnError));
        props.setProperty("Suppress this",
                String.valueOf(DecompilerSettings.suppressThis));
        props.setProperty("Hex chuyển đổi chính sách",
                String.valueOf(DecompilerSettings.hexPolicy));
        props.setProperty("Pos ngưỡng chuyển đổi hex",
                String.valueOf(DecompilerSettings.positiveHexThreshold));
        props.setProperty("Neg ngưỡng chuyển đổi hex",
                String.valueOf(DecompilerSettings.negativeHexThreshold));
        // The indent is saved as its length, so a negative count entered earlier comes back as 0.
        props.setProperty("Số khoa\u0309ng tr\u00f4\u0301ng",
                String.valueOf(DecompilerSettings.indent.length()));
        props.setProperty("Cờ dòng mới",
                String.valueOf(DecompilerSettings.newlinePolicy));
        props.setProperty("Word wrap",
                String.valueOf(DisplaySettings.wordWrap));
        props.setProperty("Màu chữ",
                String.valueOf(DisplaySettings.textColor));
        props.setProperty("Màu nền",
                String.valueOf(DisplaySettings.backgroundColor));
        // Every key is rewritten each time, replacing the whole stored record.
        saveSettings(props);
    }

    /**
     * Reads record 1 of the "jClazz settings" store into a PropertyStore. It returns null when the
     * suite owns no record stores or when opening or reading throws a RecordStoreException.
     */
    private PropertyStore loadSettings() {
        String[] storeNames = RecordStore.listRecordStores();
        // RecordStore.listRecordStores returns null when the MIDlet suite owns no record stores at
        // all.
        if (storeNames == null) {
            return null;
        }

        RecordStore stateStore = null;
        try {
            // Passing false means the store is not created. If it doesn't exist,
            // RecordStoreNotFoundException, a RecordStoreException, ends up in the catch below and
            // null is returned.
            stateStore =
                RecordStore.openRecordStore("jClazz settings", false);

            // Record 1 is the record the private saveSettings adds to an empty store and
            // overwrites after that.
            byte[] bytes = stateStore.getRecord(1);
            InputStream
                istream = new ByteArrayInputStream(bytes);
            PropertyStore props = new PropertyStore();

            try {
                props.load(istream);
            }
            catch (IOException e) {
                // keep whatever was read before the error
            }
            finally {
                try {
                    istream.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }

            return props;
        }
        catch (RecordStoreException e) {
            return null;
        }
        finally {
            // This runs on every path, including the return of props, so the store is closed
            // before the caller parses any values.
            if (stateStore != null) {
                try {
                    stateStore.closeRecordStore();
                }
                catch (RecordStoreException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Serialises props to bytes and writes them as the store's single record, creating the store
     * if needed. Failures are only printed, so callers cannot tell whether the write happened.
     */
    private void saveSettings(PropertyStore props) {
        // Save settings
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            // If store throws partway, the bytes produced so far are still written below.
            props.store(os);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        byte[] propArray = os.toByteArray();

        RecordStore stateStore = null;
        try {
            stateStore =
                RecordStore.openRecordStore("jClazz settings", true);

            // An empty store gets its first record, which MIDP numbers 1. Any other store has
            // record 1 replaced, which matches what loadSettings reads.
            if (stateStore.getNumRecords() == 0) {
                stateStore.addRecord(propArray, 0,
                                     propArray.length);
            }
            else {
                stateStore.setRecord(1, propArray, 0,
                                     propArray.length);
            }
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
        finally {
            if (stateStore != null) {
                try {
                    stateStore.closeRecordStore();
                }
                catch (RecordStoreException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Copies the static settings into the controls, the reverse of the first half of saveSettings.
     * It is also called from the constructor after loading.
     */
    public final void refreshControls() {
        // Tools
        deobfuscateCheckBox.setChecked(DecompilerSettings.deobfuscate);
        printLineCountCheckBox.setChecked(DecompilerSettings.printLineNumbers);
        printErrorBytecodeCheckBox.setChecked(DecompilerSettings.printBytecodeOnError);
        suppressThisCheckBox.setChecked(DecompilerSettings.suppressThis);

        // Hex conversion
        intCheckBox
            .setChecked((DecompilerSettings.hexPolicy & 1) != 0);
        // Bits 1 and 2 set the int and long boxes. The next statement checks typeChoice when bit
        // 16 is clear and allIntegersChoice when it is set. For example, hexPolicy 20 checks
        // allIntegersChoice and larger-than.
        longCheckBox
            .setChecked((DecompilerSettings.hexPolicy & 2) != 0);
        (((DecompilerSettings.hexPolicy & 0x10) == 0)
            ? typeChoice : allIntegersChoice)
                .setChecked(true);
        positiveHexThresholdField
            .setText(Long.toString(DecompilerSettings.positiveHexThreshold));
        negativeHexThresholdField
            .setText(Long.toString(DecompilerSettings.negativeHexThreshold));
        largerThanCheckBox
            .setChecked((DecompilerSettings.hexPolicy & 4) != 0);
        smallerThanCheckBox
            .setChecked((DecompilerSettings.hexPolicy & 8) != 0);

        // Format
        indentCountField.setText(
            Integer.toString(DecompilerSettings.indent.length()));

        // The bits are unpacked with the same values saveSettings uses to pack them. The indent
        // field above shows the indent string's length.
        byte newlinePolicy = DecompilerSettings.newlinePolicy;
        openBraceCheckBox
            .setChecked((newlinePolicy & 1) != 0);
        elseCheckBox
            .setChecked((newlinePolicy & 2) != 0);
        whileCheckBox
            .setChecked((newlinePolicy & 4) != 0);
        catchCheckBox
            .setChecked((newlinePolicy & 8) != 0);
        finallyCheckBox
            .setChecked((newlinePolicy & 0x10) != 0);

        // Viewer
        wordWrapCheckBox
            .setChecked(DisplaySettings.wordWrap);
        textColorChoice
            .setColor(DisplaySettings.textColor);
        backgroundColorChoice
            .setColor(DisplaySettings.backgroundColor);
    }

    /**
     * Works out the hex mode from whichever toggle changed: typeChoice checked, or
     * allIntegersChoice unchecked, means type mode. Changes to any other item are ignored.
     */
    public final void onItemChanged(Widget item) {
        boolean typeBasedPolicy;
        if (item == typeChoice) {
            typeBasedPolicy = typeChoice.isChecked();
        }
        else if(item == allIntegersChoice) {
            typeBasedPolicy = !allIntegersChoice.isChecked();
        }
        else {
            return;
        }

        // Type mode enables the int and long boxes. All-integers mode enables the two thresholds
        // and their fields instead.
        intCheckBox.setEnabled(typeBasedPolicy);
        longCheckBox.setEnabled(typeBasedPolicy);
        largerThanCheckBox.setEnabled(!typeBasedPolicy);
        positiveHexThresholdField.setEnabled(!typeBasedPolicy);
        smallerThanCheckBox.setEnabled(!typeBasedPolicy);
        negativeHexThresholdField.setEnabled(!typeBasedPolicy);
    }

    /**
     * Parses a signed long, decimal by default, with "0x" or "$" (after an optional minus) marking
     * hex. For example, "-0x1F" gives -31, "$ff" gives 255 and "12" gives 12.
     */
    static long parseLongLiteral(String value) {
        int beginIndex = 0;

        // A leading minus moves the prefix check one character along and is kept in the text
        // passed to Long.parseLong.
        if (value.length() > 0 && value.charAt(0) == '-') {
            beginIndex = 1;
        }

        boolean hex = false;
        // The prefix match ignores case, so "0X10" is also read as hex 16.
        if (startsWithAt(value, "0x", beginIndex)) {
            // drop the prefix but keep the sign
            value = value.substring(0, beginIndex) + value.substring(beginIndex + 2);
            // Only the prefix is removed. "-0x1F" becomes "-1F", which Long.parseLong reads with
            // radix 16.
            hex = true;
        }
        else if (startsWithAt(value, "$", beginIndex)) {
            value = value.substring(0, beginIndex) + value.substring(beginIndex + 1);
            hex = true;
        }

        try {
            return Long.parseLong(value, hex ? 16 : 10);
        }
        catch (NumberFormatException e) {
            // Text that failed as explicit hex is rethrown. Unprefixed text that fails as decimal
            // is retried as hex, so "1A" gives 26, while "" or "zz" still throw.
            if (hex) {
                throw e;
            }

            // Interpret as implicit hex literal
            return Long.parseLong(value, 16);
        }
    }

    /**
     * Compares prefix with str starting at offset, ignoring case. It returns false if the region
     * would run past the end, for example "0" against "0x".
     */
    private static boolean startsWithAt(String str, String prefix,
                                        int offset) {
        return str.regionMatches(true, offset, prefix, 0, prefix.length());
    }

    /**
     * Builds a string of indentCount spaces. Zero or a negative count gives the empty string
     * because the loop body never runs.
     */
    static String makeIndent(int indentCount) {
        StringBuffer result = new StringBuffer();

        for (int index = 0; index < indentCount; ++index) {
            result.append(' ');
        }

        return result.toString();
    }
}
