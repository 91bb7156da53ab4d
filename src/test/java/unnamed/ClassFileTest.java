/*
 * Checks the class-file reader and its printer on javac output and on hand-built bytes. Tests
 * compile small sources with ClassFiles and load them through the stream opener it installs. They
 * then assert on the parsed pool, members, attributes and debug tables, on the text
 * ClassFiles.dump prints, and on errors and short reads. The renaming setting is a static flag, so
 * the test that turns it on restores it in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ru.raldaro.jclazz.core.constants.CONSTANT;
import ru.raldaro.jclazz.core.constants.CONSTANT_Double;
import ru.raldaro.jclazz.core.constants.CONSTANT_Dynamic;
import ru.raldaro.jclazz.core.constants.CONSTANT_Integer;
import ru.raldaro.jclazz.core.constants.CONSTANT_Long;
import ru.raldaro.jclazz.core.constants.CONSTANT_Module;
import ru.raldaro.jclazz.core.constants.CONSTANT_String;

public class ClassFileTest {

    private static final String MODEL = "package p;\n"
        + "public class Model implements Runnable, java.io.Serializable {\n"
        + "    public static final int ANSWER = 42;\n"
        + "    protected static final String NAME = \"model\";\n"
        + "    private double d = 2.5;\n"
        + "    public void run() {}\n"
        + "    native void nat();\n"
        + "    String risky(long[] a, String[][] b) throws java.io.IOException, InterruptedException {\n"
        + "        return null;\n"
        + "    }\n"
        + "    int lines(int x) {\n"
        + "        int y = x + 1;\n"
        + "        return y * 2;\n"
        + "    }\n"
        + "    static class Nested {}\n"
        + "}\n";

    /**
     * Finds a method by name with a linear scan, and fails the test with that name when none
     * matches.
     */
    private static MethodInfo method(ClassFile cf, String name) {
        for (int i = 0; i < cf.getMethods().length; i++) {
            if (cf.getMethods()[i].getName().equals(name)) {
                return cf.getMethods()[i];
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void parsesMembersAttributesAndInnerClasses() throws Exception {
        File dir = ClassFiles.compile("Model.java", MODEL);
        ClassFile cf = ClassFiles.load(new File(dir, "p/Model.class"));
        assertEquals("p.Model", cf.getThisClass().getFullyQualifiedName());
        assertEquals("p", cf.getThisClass().getPackageName());
        assertEquals("java/lang/Object", cf.getSuperClass().getInternalName());
        assertEquals("java/io/Serializable", cf.getInterfaces()[1].getInternalName());
        // Interfaces keep their declared order, so index 1 is Serializable after Runnable.
        assertEquals("Model.java", cf.getSourceFileInfo().getSourceFile());

        FieldInfo[] fields = cf.getFields();
        assertEquals(42, ((CONSTANT_Integer)fields[0].getConstantValue()).getValue());
        assertEquals("model", ((CONSTANT_String)fields[1].getConstantValue()).getString());
        // Fields come back in declaration order; 0x1c is protected (0x4), static (0x8) and final
        // (0x10), and d, an instance field with an initializer, has no constant value.
        assertEquals(0x1c, fields[1].getAccessFlags());
        assertNull(fields[2].getConstantValue());
        assertEquals("double", fields[2].getDescriptor().getTypeName());

        // A native method carries no Code attribute, so getCode gives null.
        assertNull(method(cf, "nat").getCode());
        assertEquals(0, method(cf, "run").getExceptions().length);
        MethodInfo risky = method(cf, "risky");
        assertEquals("java/lang/InterruptedException", risky.getExceptions()[1].getInternalName());
        MethodDescriptor md = risky.getDescriptor();
        // Descriptor types print as source names: [J becomes long[], and the object array keeps
        // its package.
        assertEquals("long[]", md.getParameterTypes()[0].getTypeName());
        assertEquals("java.lang.String[][]", md.getParameterTypes()[1].getTypeName());
        assertEquals("String", md.getReturnType().getSimpleName());

        CodeAttribute code = method(cf, "lines").getCode();
        int last = code.getCode().length - 1;
        assertEquals(12, code.getLineNumbers().getLineNumber(0));
        assertEquals(13, code.getLineNumbers().getLineNumber(last));
        assertEquals("x", code.getLocalVariables().getName(1, 0));
        assertEquals("I", code.getLocalVariables().getDescriptor(2, last));
        assertNull(code.getLocalVariables().getName(2, 0));

        // A nested class takes its flags from its own InnerClasses entry.
        ClassFile nested = ClassFiles.load(new File(dir, "p/Model$Nested.class"));
        assertEquals("Model$Nested", nested.getThisClass().getSimpleName());
        // Bit 8 is ACC_STATIC, as set by the InnerClasses entry of a static nested class.
        assertTrue((nested.getAccessFlags() & 8) != 0);
        InnerClassEntry entry = nested.getInnerClasses()[0];
        assertEquals("p/Model", entry.getOuterClass().getInternalName());
        assertEquals("Nested", entry.getInnerName());
    }

    /** A class whose pool holds every tag, long and double each followed by an empty slot. */
    private static byte[] everyTag() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: magic, minor 0, major 61, then a pool count of 24, so entries run from #1 to
        // #23.
        out.writeInt(0xCAFEBABE);
        out.writeShort(0);
        out.writeShort(61);
        out.writeShort(24);
        out.writeByte(1); out.writeUTF("Tags");                        // #1
        out.writeByte(7); out.writeShort(1);                          // #2
        out.writeByte(1); out.writeUTF("java/lang/Object");            // #3
        out.writeByte(7); out.writeShort(3);                          // #4
        out.writeByte(3); out.writeInt(-7);                           // #5
        out.writeByte(4); out.writeFloat(1.5f);                       // #6
        out.writeByte(5); out.writeLong(1L << 40);                    // #7, #8
        out.writeByte(6); out.writeDouble(0.25);                      // #9, #10
        out.writeByte(1); out.writeUTF("run");                         // #11
        out.writeByte(1); out.writeUTF("()V");                         // #12
        out.writeByte(12); out.writeShort(11); out.writeShort(12);    // #13
        out.writeByte(10); out.writeShort(4); out.writeShort(13);     // #14
        // Method handle of kind 6 (REF_invokeStatic) pointing at the Methodref #14.
        out.writeByte(15); out.writeByte(6); out.writeShort(14);      // #15
        out.writeByte(16); out.writeShort(12);                        // #16
        // Dynamic and InvokeDynamic take a bootstrap index, here 0 and 1, and the NameAndType #13;
        // no attributes are written, so only pool parsing is exercised.
        out.writeByte(17); out.writeShort(0); out.writeShort(13);     // #17
        out.writeByte(18); out.writeShort(1); out.writeShort(13);     // #18
        out.writeByte(1); out.writeUTF("m");                           // #19
        out.writeByte(19); out.writeShort(19);                        // #20
        out.writeByte(20); out.writeShort(19);                        // #21
        out.writeByte(8); out.writeShort(11);                         // #22
        out.writeByte(11); out.writeShort(4); out.writeShort(13);     // #23
        // Class access 0x21 (public, super), this class #2 and superclass #4.
        out.writeShort(0x21);
        out.writeShort(2);
        out.writeShort(4);
        for (int i = 0; i < 4; i++) {
            out.writeShort(0); // no interfaces, fields, methods or attributes
        }
        return bytes.toByteArray();
    }

    @Test
    public void readsEveryTagAndLongAndDoubleTakeTwoSlots() throws Exception {
        ClassFile cf = ClassFiles.load(everyTag());
        // Slot 0 and the slot after each long or double hold no constant, so getConstant gives
        // null there and the array records 0.
        int[] tags = new int[cf.getConstantCount()];
        for (int i = 1; i < tags.length; i++) {
            CONSTANT c = cf.getConstant(i);
            tags[i] = c == null ? 0 : c.getTag();
        }
        assertArrayEquals(new int[] {0, 1, 7, 1, 7, 3, 4, 5, 0, 6, 0, 1, 1, 12, 10, 15, 16, 17,
            18, 1, 19, 20, 8, 11}, tags);
        assertEquals(1L << 40, ((CONSTANT_Long)cf.getConstant(7)).getValue());
        assertEquals(0.25, ((CONSTANT_Double)cf.getConstant(9)).getValue(), 0);
        // The handle prints its kind together with the class, name and descriptor resolved through
        // #14 and #13.
        assertEquals("REF_invokeStatic java/lang/Object.run()V", cf.getConstant(15).toString());
        assertEquals(13, ((CONSTANT_Dynamic)cf.getConstant(17)).getNameAndType().getIndex());
        assertEquals("m", ((CONSTANT_Module)cf.getConstant(20)).getName());
        // Each two-slot constant is listed once, so the #9 line directly follows #7 with no line
        // for #8.
        String dump = ClassFiles.dump(cf);
        assertTrue(dump.contains("#7 = Long 1099511627776L\n  #9 = Double 0.25d\n"));
    }

    @Test
    public void versionStrings() throws Exception {
        byte[] bytes = Files.readAllBytes(new File(ClassFiles.compile("V.java", "class V {}"),
            "V.class").toPath());
        ClassFile cf = ClassFiles.load(bytes);
        // javac with --release 8 writes major 52, minor 0.
        assertEquals("52.0", cf.getVersion());
        assertEquals("1.8 and greater", cf.getJavaVersion());
        // Bytes 4-5 hold the minor and bytes 6-7 the major version, big-endian; byte 6 is already
        // 0, so these writes give 45.3, and minor 4 then gives 45.4, each mapped to its own
        // release text.
        bytes[5] = 3;
        bytes[7] = 45;
        assertEquals("1.0.2 and greater", ClassFiles.load(bytes).getJavaVersion());
        bytes[5] = 4;
        assertEquals("1.1.X and greater", ClassFiles.load(bytes).getJavaVersion());
    }

    @Test
    public void deobfuscationRenamesShortNamesAndTheirReferences() throws Exception {
        File dir = ClassFiles.compile("Ob.java", "public class Ob {\n"
            + "    int a; long[][] b; int gc;\n"
            + "    static String ab(int x) { return \"\" + x; }\n"
            + "    String use() { b = null; return ab(a + gc); }\n"
            + "}\n");
        ClassFile cf;
        // Turns the renaming setting on only for the load, since the flag is static and would
        // otherwise carry into later tests.
        DecompilerSettings.deobfuscate = true;
        try {
            cf = ClassFiles.load(new File(dir, "Ob.class"));
        } finally {
            DecompilerSettings.deobfuscate = false;
        }
        // Here a and b gain their type (a_int, and b_longss for long[][]) while gc keeps its name;
        // the method ab is found only under its new name.
        assertEquals("a_int", cf.getFields()[0].getName());
        assertEquals("b_longss", cf.getFields()[1].getName());
        assertEquals("gc", cf.getFields()[2].getName());
        assertEquals("ab_String", method(cf, "ab_String").getName());
        String dump = ClassFiles.dump(cf);
        // The new names appear wherever the pool refers to these members, including the
        // invokestatic call of ab.
        assertTrue(dump, dump.contains(" Ob.a_int:I\n"));
        assertTrue(dump, dump.contains(" Ob.b_longss:[[J\n"));
        assertTrue(dump, dump.contains("invokestatic #"));
        assertTrue(dump, dump.contains(" Ob.ab_String(I)Ljava/lang/String;\n"));
    }

    @Test
    public void badInputFailsAndShortReadsAreFilled() throws Exception {
        File dir = ClassFiles.compile("Model.java", MODEL);
        File file = new File(dir, "p/Model.class");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Reference text from a whole-read load, compared later with a load through short reads.
        String whole = ClassFiles.dump(ClassFiles.load(file));

        byte[] badMagic = bytes.clone();
        badMagic[3] = 0;
        try {
            ClassFiles.load(badMagic);
            throw new AssertionError("bad magic accepted");
        } catch (ConstantPoolException e) {
            assertEquals("Magic number is wrong: cafeba00", e.getMessage());
        }
        // Dropping the final byte must end in an EOFException rather than a partial class.
        byte[] truncated = new byte[bytes.length - 1];
        System.arraycopy(bytes, 0, truncated, 0, truncated.length);
        try {
            ClassFiles.load(truncated);
            throw new AssertionError("truncated file accepted");
        } catch (EOFException e) {
            // expected
        }

        // A stream that gives three bytes a read must still fill every byte array.
        ClassFiles.useFiles(3);
        // Calls the constructor directly because ClassFiles.load would put back the whole-read
        // opener.
        assertEquals(whole, ClassFiles.dump(new ClassFile(file.getPath())));
    }

    @Test
    public void unsignedIntsKeepTheirHighBit() throws Exception {
        File file = File.createTempFile("uint", ".bin");
        file.deleteOnExit();
        // The high bit of 0x80 must come back as the positive long 2147483649, not as a negative
        // int.
        Files.write(file.toPath(), new byte[] {(byte)0x80, 0, 0, 1});
        ClassFiles.useFiles(4);
        assertEquals(0x80000001L, new ClassFileReader(file.getPath()).readUnsignedInt());
    }

    @Test
    public void unmodelledAttributesAreKeptRaw() throws Exception {
        File dir = ClassFiles.compile("L.java",
            "class L { int loop(int n) { while (n > 0) n--; return n; } }");
        byte[] bytes = Files.readAllBytes(new File(dir, "L.class").toPath());
        // Renaming the pool's SourceFile string to an unknown name of the same length leaves the
        // class attribute unrecognised, so it is kept as raw bytes instead of a source-file entry.
        ClassFile cf = ClassFiles.load(ClassFiles.patch(bytes, "SourceFile", "SourceFilz"));
        assertNull(cf.getSourceFileInfo());
        OpaqueAttribute unknown = (OpaqueAttribute)cf.getAttributes()[0];
        assertEquals("SourceFilz", unknown.getName());
        // Those two raw bytes are the big-endian pool index of the source file name.
        assertEquals("L.java", ((CONSTANT)cf.getConstant(
            (unknown.getBytes()[0] & 0xff) << 8 | unknown.getBytes()[1] & 0xff)).toString());
        // javac emits a StackMapTable for the loop's branch target; here it is the last Code
        // attribute, read as an ignored attribute whose byte array still matches its declared
        // length.
        AttributeInfo[] codeAttributes = method(cf, "loop").getCode().getAttributes();
        IgnoredAttribute stackMap = (IgnoredAttribute)codeAttributes[codeAttributes.length - 1];
        assertEquals("StackMapTable", stackMap.getName());
        assertEquals(stackMap.getLength(), stackMap.getBytes().length);
        // The dump lists the unknown attribute by its name and byte count.
        assertTrue(ClassFiles.dump(cf).contains("\n  SourceFilz (2 bytes)\n"));
    }
}
