package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Each decompiler setting visibly changes the output.
 */
public class DecompilerSettingsTest {
    private static final String SHAPES = "public class Shapes {\n"
        + "    int x = 4;\n"
        + "    int f(int y) {\n"
        + "        if (y > 255) { x = y; } else { x = -y; }\n"
        + "        do { y--; } while (y > 0);\n"
        + "        try { y = 10 / y; } catch (ArithmeticException e) { y = 1; } finally { x++; }\n"
        + "        return this.x + y;\n"
        + "    }\n"
        + "    int g(int x) {\n"
        + "        return this.x + x;\n"
        + "    }\n"
        + "}\n";

    @After
    public void reset() {
        DecompilerFixture.resetSettings();
    }

    private static String shapes() throws Exception {
        return DecompilerFixture.decompile("Shapes", SHAPES);
    }

    @Test
    public void indentIsTheStringOfOneLevel() throws Exception {
        // The default shows four spaces per level and this. written before the field.
        assertTrue(shapes().contains("\n        if (y > 255) {\n            this.x = y;\n"));
        DecompilerSettings.indent = "\t";
        assertTrue(shapes().contains("\n\t\tif (y > 255) {\n\t\t\tthis.x = y;\n"));
    }

    @Test
    public void newlinePolicyBitsBreakTheirJoints() throws Exception {
        String out = shapes();
        String[] joined = {"int f(int y) {", "} else {", "} while (y > 0);", "} catch (", "} finally {"};
        for (int i = 0; i < joined.length; i++) {
            assertTrue(joined[i], out.contains(joined[i]));
        }
        // broken[bit] is what joined[bit] becomes when only that bit is set: bit 0 moves the
        // method brace to its own line, bits 1 to 4 put else, the while of the do loop, catch and
        // finally on the line after the closing brace.
        String[] broken = {"int f(int y)\n    {\n", "}\n        else {", "}\n        while (y > 0);",
            "}\n        catch (ArithmeticException e) {", "}\n        finally {"};
        for (int bit = 0; bit < broken.length; bit++) {
            DecompilerSettings.newlinePolicy = (byte) (1 << bit);
            out = shapes();
            assertTrue(out, out.contains(broken[bit]));
            assertFalse(out.contains(joined[bit]));
        }
    }

    @Test
    public void hexPolicyWritesLiteralsInHex() throws Exception {
        assertTrue(shapes().contains("if (y > 255)"));
        DecompilerSettings.hexPolicy = 1;
        assertTrue(shapes().contains("if (y > 0xff)"));
    }

    @Test
    public void suppressThisDropsItUnlessAVariableHidesTheField() throws Exception {
        assertTrue(shapes().contains("this.x = -y;"));
        DecompilerSettings.suppressThis = true;
        String out = shapes();
        assertTrue(out.contains("\n            x = -y;"));
        // In g the parameter x hides the field, so that access keeps this.
        assertTrue(out.contains("return this.x + x;"));
    }

    @Test
    public void printLineNumbersPutsLineAndBytecodeBeforeStatements() throws Exception {
        assertFalse(shapes().contains("// line"));
        DecompilerSettings.printLineNumbers = true;
        String out = shapes();
        assertTrue(out, out.contains("        // line 4\n        //   0: iload_1\n        //   1: sipush 255\n"
            + "        //   4: if_icmple 15\n        if (y > 255) {\n"));
    }
}
