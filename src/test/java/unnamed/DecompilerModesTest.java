package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * Method decompile mode, and a method that cannot be decompiled.
 */
public class DecompilerModesTest {
    /**
     * The class file has four methods, in this order: the constructor <init> at index 0, then one,
     * broken and shout.
     */
    private static final String MODES = "public class Modes {\n"
        + "    int one() { return 1; }\n"
        + "    static int broken() { return 4242; }\n"
        + "    String shout(String s) { return s + \"!\"; }\n"
        + "}\n";

    /** sipush 4242; ireturn  becomes  jsr +0; ireturn, which the decompiler does not support. */
    private static final int[] CODE = {0x11, 0x10, 0x92, 0xac};
    /**
     * Same length as CODE, so the method's size and all later offsets are unchanged.
     */
    private static final int[] JSR = {0xa8, 0x00, 0x00, 0xac};

    @After
    public void reset() {
        DecompilerFixture.resetSettings();
    }

    @Test
    public void methodModeShowsOneMethodAndKeepsTheIndexInRange() throws Exception {
        DecompilerSettings.methodMode = true;
        DecompilerSettings.methodIndex = 1;
        String out = DecompilerFixture.decompile("Modes", MODES);
        assertEquals("int one() {\n    return 1;\n}\n", out);
        assertEquals(4, DecompilerSettings.methodCount);
        assertEquals("one", DecompilerSettings.methodName);

        // An index past the end is clamped to the last method, 3.
        DecompilerSettings.methodIndex = 9;
        assertTrue(DecompilerFixture.decompile("Modes", MODES).startsWith("String shout(String s) {"));
        assertEquals(3, DecompilerSettings.methodIndex);
        assertEquals("shout", DecompilerSettings.methodName);

        // A negative index is clamped to 0.
        DecompilerSettings.methodIndex = -2;
        assertEquals("public Modes() {\n}\n", DecompilerFixture.decompile("Modes", MODES));
        assertEquals(0, DecompilerSettings.methodIndex);
        assertEquals("<init>", DecompilerSettings.methodName);

        DecompilerSettings.methodIndex = 1;
        // With line numbers on, the method gains its line comment and a listing of its bytecode
        // before the body.
        DecompilerSettings.printLineNumbers = true;
        assertEquals("int one() {\n    // line 2\n    //   0: iconst_1\n    //   1: ireturn\n    return 1;\n}\n",
            DecompilerFixture.decompile("Modes", MODES));
    }

    private static String broken() throws Exception {
        File dir = DecompilerFixture.compile(true, "Modes.java", MODES);
        return DecompilerFixture.decompile(DecompilerFixture.patch(new File(dir, "Modes.class"), CODE, JSR));
    }

    @Test
    public void failedMethodShowsTheErrorAndTheClassStillPrints() throws Exception {
        // Only the patched method shows the error comment; the other methods still print in full.
        String out = broken();
        assertTrue(out, out.contains("    static int broken() {\n"
            + "        /* Error: java.lang.IllegalStateException: jsr/ret subroutines at 0 */\n    }\n"));
        assertTrue(out.contains("    String shout(String s) {\n        return s + \"!\";\n    }\n"));
    }

    @Test
    public void printBytecodeOnErrorAddsTheMethodsCodeToTheComment() throws Exception {
        assertFalse(broken().contains("0: jsr"));
        DecompilerSettings.printBytecodeOnError = true;
        // The listing shows jsr at 0 and ireturn at 3, since jsr takes three bytes.
        assertTrue(broken().contains("subroutines at 0\n           0: jsr 0\n           3: ireturn\n        */\n"));
    }
}
