/*
 * Checks the text dump of a compiled class and the one-line form of single instructions. Each test
 * compiles Java source with ClassFiles, loads the class file and matches regular expressions
 * against the printed text. Constant-pool indexes depend on the compiler, so the patterns match
 * them with #\d+ and check only the resolved names and values printed beside them.
 */
package ru.raldaro.jclazz.core.infoj;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import unnamed.ClassFile;
import unnamed.ClassFiles;
import unnamed.MethodInfo;
import unnamed.Opcodes;

public class ClazzPrinterTest {

    /**
     * Each method exercises one dump feature: a long constant, a dense switch, a sparse switch, an
     * increment too large for a plain iinc, a try/catch/finally that produces an exception table,
     * and a two-dimensional array.
     */
    private static final String SAMPLE = "public class Sample {\n"
        + "    static final long BIG = 1L << 40;\n"
        + "    static int pick(int x) {\n"
        + "        switch (x) { case 1: return 10; case 2: return 20; case 3: return 30; }\n"
        + "        return -1;\n"
        + "    }\n"
        + "    static int sparse(int x) {\n"
        + "        switch (x) { case 1: return 11; case 1000: return 22; default: return 0; }\n"
        + "    }\n"
        + "    static int grow(int n) { n += 1000; return n; }\n"
        + "    static String guarded(String s) {\n"
        + "        try { return s.trim(); } catch (NullPointerException e) { return \"null\"; }\n"
        + "        finally { System.out.println(\"done\"); }\n"
        + "    }\n"
        + "    static long[][] grid() { return new long[2][3]; }\n"
        + "}\n";

    private static void assertHas(String dump, String regex) {
        // find() lets the pattern match anywhere, so the patterns anchor themselves with \n, ^ or
        // $. On failure the message shows the pattern and the whole dump.
        assertTrue(regex + " in\n" + dump, Pattern.compile(regex).matcher(dump).find());
    }

    /** The line at the target offset of a switch entry must be the expected instruction. */
    private static void assertTarget(String dump, String entry, String instruction) {
        // This finds the switch entry's line, such as "1: 5", and captures its target offset. The
        // second check then needs a line starting with that offset and holding the expected
        // instruction, so a wrong target fails here.
        Matcher m = Pattern.compile("\n +" + entry + ": (\\d+)\n").matcher(dump);
        assertTrue(entry + " in\n" + dump, m.find());
        assertHas(dump, "\n +" + m.group(1) + ": " + instruction + "\n");
    }

    @Test
    public void dumpsHeaderPoolMembersAndDisassembledCode() throws Exception {
        File dir = ClassFiles.compile("Sample.java", SAMPLE);
        ClassFile cf = ClassFiles.load(new File(dir, "Sample.class"));
        String dump = ClassFiles.dump(cf);

        // The ^ here and the $ in the last check pin the header to the start of the dump and the
        // class attributes to its end.
        assertHas(dump, "^Class file: .*Sample.class\nVersion: 52.0 \\(Java 1.8 and greater\\)\n"
            + "Access flags: 0x0021 public super\nThis class: #\\d+ Sample\n"
            + "Super class: #\\d+ java/lang/Object\nInterfaces: 0\nSource file: Sample.java\n");
        assertHas(dump, "\n  #\\d+ = Methodref java/lang/String.trim\\(\\)Ljava/lang/String;\n");
        // 1L << 40 is 1099511627776, which is printed with an L suffix. Flags 0x0018 are static
        // (0x0008) plus final (0x0010).
        assertHas(dump, "\n  BIG J\n    Access flags: 0x0018 static final\n    Name: #\\d+\n"
            + "    ConstantValue: #\\d+ 1099511627776L\n");
        assertHas(dump, "\n  pick \\(I\\)I\n    Access flags: 0x0008 static\n");

        // pick's cases 1..3 are contiguous, so javac emits a tableswitch. sparse's cases 1 and
        // 1000 are far apart, which gives a lookupswitch with 2 pairs.
        assertHas(dump, "\n         1: tableswitch 1..3\n");
        assertTarget(dump, "1", "bipush 10");
        assertTarget(dump, "3", "bipush 30");
        assertHas(dump, "lookupswitch 2\n");
        assertTarget(dump, "1000", "bipush 22");
        // 1000 does not fit iinc's signed-byte constant, so the wide form is emitted. Wide iinc
        // takes 6 bytes, which puts the next instruction at offset 6.
        assertHas(dump, "\n         0: wide iinc 0, 1000\n         6: iload_0\n");
        assertHas(dump, "multianewarray #\\d+ \\[\\[J, 2\n");
        assertHas(dump, "ldc #\\d+ \"done\"\n");
        // The finally block adds a second handler with no catch type, printed as "any", after the
        // NullPointerException handler.
        assertHas(dump, "\n      Exception table: \\d+\n        pc 0..\\d+ -> \\d+: "
            + "java/lang/NullPointerException\n        pc 0..\\d+ -> \\d+: any\n");
        assertHas(dump, "\n      LineNumberTable: 6\n        pc 0: line 12\n        pc 5: line 13\n");
        assertHas(dump, "\n        slot 0, pc 0..\\d+: x I\n");
        assertHas(dump, "\n      StackMapTable \\(\\d+ bytes\\)\n");
        assertHas(dump, "\nClass attributes: 1\n  SourceFile: Sample.java\n$");
    }

    /** javap shows a member class's own access_flags, not those of its InnerClasses entry. */
    @Test
    public void memberClassHeaderShowsTheClassFilesFlags() throws Exception {
        File dir = ClassFiles.compile("Shapes.java", "class Shapes { private static class Circle { } }");
        String dump = ClassFiles.dump(ClassFiles.load(new File(dir, "Shapes$Circle.class")));
        assertHas(dump, "\nAccess flags: 0x0020 super\n");
        assertHas(dump, "Shapes\\$Circle, outer Shapes, name Circle, flags 0x000a private static\n");
    }

    @Test
    public void instructionResolvesPoolReferences() throws Exception {
        File dir = ClassFiles.compile("Sample.java", SAMPLE);
        ClassFile cf = ClassFiles.load(new File(dir, "Sample.class"));
        MethodInfo[] methods = cf.getMethods();
        StringBuffer all = new StringBuffer();
        for (int m = 0; m < methods.length; m++) {
            byte[] code = methods[m].getCode().getCode();
            // Opcodes.length returns the full length of the instruction at pc, switch tables
            // included, so pc always lands on an opcode.
            for (int pc = 0; pc < code.length; pc += Opcodes.length(code, pc)) {
                all.append(ClazzPrinter.instruction(cf, code, pc)).append('\n');
            }
        }
        assertHas(all.toString(),
            "\ninvokevirtual #\\d+ java/io/PrintStream.println\\(Ljava/lang/String;\\)V\n");
        assertHas(all.toString(), "\ngetstatic #\\d+ java/lang/System.out:Ljava/io/PrintStream;\n");
        // Unlike the dump, instruction prints a switch's pairs inline in braces.
        assertHas(all.toString(), "\ntableswitch 1..3 \\{1: \\d+, 2: \\d+, 3: \\d+, default: \\d+\\}\n");
    }
}
