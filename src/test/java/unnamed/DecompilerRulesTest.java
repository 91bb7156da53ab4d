package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.lang.CharRange;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the decompiled text rests on: parentheses from operator precedence, the hex policy's
 * branches, finally bodies, labels of break and continue, nested classes, annotation types and
 * bridge methods.
 */
public class DecompilerRulesTest {

    @After
    public void reset() {
        DecompilerFixture.resetSettings();
    }

    @Test
    public void parenthesesFollowPrecedenceAndAssociativity() throws Exception {
        String out = DecompilerFixture.decompile("Ops", "class Ops {\n"
            + "    static int p(int a, int b, int c) {\n"
            + "        return (a + b) * c + a - (b - c) + a / (b * c) % 3 + (a << b + 1) + (a & b | c ^ a) + -(-a) + ~a * -b;\n"
            + "    }\n"
            + "    static String s(int a, int b, char c) {\n"
            + "        return a + b + \"=\" + (a + b) + c + (char) (c + 1);\n"
            + "    }\n"
            + "    static boolean q(int a, int b, boolean x, boolean y) {\n"
            + "        return !(a < b) && (x || y) || !x && a >= b;\n"
            + "    }\n"
            + "}\n");
        // -(-a) must come back as - -a, with a space so the two signs do not read as a decrement,
        // while a << b + 1 needs no parentheses because + binds tighter than <<.
        assertTrue(out, out.contains("return (a + b) * c + a - (b - c) + a / (b * c) % 3 + (a << b + 1)"
            + " + (a & b | c ^ a) + - -a + ~a * -b;"));
        // The first a + b is an int addition done before any string is involved, so the text
        // prefixes "" and brackets the sum to keep it numeric; c and (char) (c + 1) are appended
        // as characters.
        assertTrue(out.contains("return \"\" + (a + b) + \"=\" + (a + b) + c + (char) (c + 1);"));
        assertTrue(out.contains("return a >= b && (x || y) || !x && a >= b;"));
    }

    @Test
    public void hexPolicyPicksByTypeOrByThreshold() throws Exception {
        String source = "class Hex {\n"
            + "    static long f(long big, int i) { return big * 0xFFFFL + i * 255 - 4096 + i * -300 + 10; }\n"
            + "}\n";
        // With policy 2 the expectations show the long literals in hex and the int multipliers 255
        // and -300 in decimal; the int products are computed in int and then widened, hence the
        // (long) casts, and 4096 and 10 appear as long constants.
        DecompilerSettings.hexPolicy = 2;
        assertTrue(DecompilerFixture.decompile("Hex", source).contains(
            "return big * 0xffffL + (long) (i * 255) - 0x1000L + (long) (i * -300) + 0xaL;"));
        // With bits 16 and 4 and a threshold of 200, 65535, 255 and 4096 reach the threshold and
        // are written in hex, while 10 falls below it and -300 stays decimal.
        DecompilerSettings.hexPolicy = 16 | 4;
        DecompilerSettings.positiveHexThreshold = 200;
        assertTrue(DecompilerFixture.decompile("Hex", source).contains(
            "return big * 0xffffL + (long) (i * 0xff) - 0x1000L + (long) (i * -300) + 10L;"));
        // Bits 16 and 8 reverse the choice: every positive literal is decimal and only -300 is
        // hex, written as its 32-bit two's complement; the threshold of 200 set above is still in
        // force.
        DecompilerSettings.hexPolicy = 16 | 8;
        assertTrue(DecompilerFixture.decompile("Hex", source).contains(
            "return big * 65535L + (long) (i * 255) - 4096L + (long) (i * 0xfffffed4) + 10L;"));
    }

    @Test
    public void finallyBodyPrintsOnceAsAFinallyClause() throws Exception {
        String out = DecompilerFixture.decompile("Fin", "class Fin {\n"
            + "    static int n;\n"
            + "    static void tick() { n++; }\n"
            + "    static int f(int[] xs) {\n"
            + "        for (int i = 0; i < xs.length; i++) {\n"
            + "            try {\n"
            + "                if (xs[i] == 0) break;\n"
            + "                if (xs[i] < 0) return -1;\n"
            + "                n += xs[i];\n"
            + "            } catch (RuntimeException e) {\n"
            + "                return -2;\n"
            + "            } finally {\n"
            + "                tick();\n"
            + "            }\n"
            + "        }\n"
            + "        return n;\n"
            + "    }\n"
            + "}\n");
        // javac copies a finally body onto every exit of its try, here the break, both returns and
        // the normal and exceptional paths, so a single tick(); shows the copies were folded back
        // into one clause; splitting on the call yields one more piece than there are calls.
        assertEquals(out, 1, out.split("tick\\(\\);").length - 1);
        assertTrue(out.contains("                if (xs[i] == 0) {\n                    break;\n                }\n"
            + "                if (xs[i] < 0) {\n                    return -1;\n                }\n"
            + "                n += xs[i];\n"
            + "            } catch (RuntimeException e) {\n                return -2;\n"
            + "            } finally {\n                tick();\n            }\n"));
    }

    @Test
    public void breakAndContinueGetALabelOnlyWhenAnInnerLoopWouldTakeThem() throws Exception {
        String out = DecompilerFixture.decompile("Jumps", "class Jumps {\n"
            + "    static int f(int[][] g) {\n"
            + "        int found = 0;\n"
            + "        outer:\n"
            + "        for (int i = 0; i < g.length; i++) {\n"
            + "            for (int j = 0; j < g[i].length; j++) {\n"
            + "                if (g[i][j] < 0) continue outer;\n"
            + "                if (g[i][j] == 0) break;\n"
            + "                if (g[i][j] > 9) break outer;\n"
            + "                found += g[i][j];\n"
            + "            }\n"
            + "            found++;\n"
            + "        }\n"
            + "        return found;\n"
            + "    }\n"
            + "}\n");
        // continue outer and break outer are taken from the inner loop, so the outer loop needs a
        // label, generated as label1; the plain break leaves only the inner loop and stays
        // unlabelled at its twenty-space indent.
        assertTrue(out, out.contains("label1: for (int i = 0; i < g.length; i++) {"));
        assertTrue(out.contains("continue label1;"));
        assertTrue(out.contains("break label1;"));
        assertTrue(out.contains("                    break;\n"));
    }

    @Test
    public void nestedClassesPrintInsideTheirOuterClass() throws Exception {
        String out = DecompilerFixture.decompile("Outer", "public class Outer {\n"
            + "    private int secret = 1;\n"
            + "    class Inner {\n"
            + "        int peek() { return secret++; }\n"
            + "    }\n"
            + "    static class Nested {\n"
            + "    }\n"
            + "    Runnable task(final String name) {\n"
            + "        return new Runnable() {\n"
            + "            public void run() { System.out.println(name + secret); }\n"
            + "        };\n"
            + "    }\n"
            + "    Inner make() { return new Inner(); }\n"
            + "}\n");
        // Access from Inner and from the anonymous Runnable to the private field is expected as
        // Outer.this.secret, and Inner gets an explicit empty constructor.
        assertTrue(out, out.contains("    class Inner {\n        Inner() {\n        }\n\n"
            + "        int peek() {\n            return Outer.this.secret++;\n        }\n    }\n"));
        assertTrue(out.contains("    static class Nested {\n"));
        assertTrue(out.contains("        return new Runnable() {\n            public void run() {\n"
            + "                System.out.println(name + Outer.this.secret);\n            }\n        };\n"));
        assertTrue(out.contains("return new Inner();"));
        // Synthetic helpers the compiler may add for outer-instance and private access must not
        // show in the text.
        assertFalse(out.contains("access$"));
        assertFalse(out.contains("this$0"));
    }

    @Test
    public void annotationTypesAndBridgeMethodsCompileAgain() throws Exception {
        // ByLength implements Comparator<String>, so the compiler adds a bridge compare(Object,
        // Object) to its class file.
        File dir = DecompilerFixture.compile(true, "Tag.java", "import java.lang.annotation.*;\n"
            + "@Retention(RetentionPolicy.RUNTIME) @interface Tag {\n"
            + "    String value();\n"
            + "    int[] ns() default {1, 2};\n"
            + "    ElementType at() default ElementType.TYPE;\n"
            + "}\n", "ByLength.java", "class ByLength implements java.util.Comparator<String> {\n"
            + "    public int compare(String a, String b) { return a.length() - b.length(); }\n"
            + "}\n");
        String tag = DecompilerFixture.decompile(new File(dir, "Tag.class"));
        String byLength = DecompilerFixture.decompile(new File(dir, "ByLength.class"));
        assertTrue(tag, tag.contains("@Retention(RetentionPolicy.RUNTIME)\n@interface Tag {\n"
            + "    public abstract String value();\n\n    public abstract int[] ns() default {1, 2};\n\n"
            + "    public abstract ElementType at() default ElementType.TYPE;\n}\n"));
        // The bridge is printed as an ordinary overload that casts and delegates, and the
        // recompile below must accept it next to compare(String, String).
        assertTrue(byLength, byLength.contains("    public int compare(Object object, Object object2) {\n"
            + "        return this.compare((String) object, (String) object2);\n"));
        DecompilerFixture.compile(false, "Tag.java", tag, "ByLength.java", byLength);
    }

    /**
     * Class files older than version 49 mark synthetic members with an attribute instead of the
     * flag, and compute class literals through a synthetic class$ method (commons-lang 2.6 is
     * compiled so).
     */
    @Test
    public void oldClassFilesHideSyntheticMembersAndCompileAgain() throws Exception {
        // The class files are copied from the class path into a temporary directory, keeping
        // reflect as a subdirectory, so the nested class files sit beside CharRange.class as in
        // their package.
        File dir = Files.createTempDirectory("old").toFile();
        String[] names = {"CharRange", "CharRange$1", "CharRange$CharacterIterator", "reflect/MemberUtils"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i] + ".class");
            file.getParentFile().mkdirs();
            InputStream in = CharRange.class.getResourceAsStream(names[i] + ".class");
            Files.copy(in, file.toPath());
            in.close();
        }
        String range = DecompilerFixture.decompile(new File(dir, "CharRange.class"));
        String members = DecompilerFixture.decompile(new File(dir, "reflect/MemberUtils.class"));
        // CharRange$1 and synthetic accessors must not appear, and MemberUtils must show
        // Member.class directly rather than a call through class$.
        assertFalse(range, range.contains("this$0") || range.contains("access$") || range.contains("CharRange$1"));
        assertTrue(members, members.contains("Member.class.getMethod(\"isSynthetic\"") && !members.contains("class$"));
        DecompilerFixture.compile(false, "org/apache/commons/lang/CharRange.java", range,
            "org/apache/commons/lang/reflect/MemberUtils.java", members);
    }
}
