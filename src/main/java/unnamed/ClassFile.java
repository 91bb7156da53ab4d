/*
 * Parses a JVM class file read from a path, taking its parts in file order from one
 * ClassFileReader: magic number, version, constant pool, access flags, this class, superclass,
 * interfaces, fields, methods and class attributes. Fields and methods each read themselves, and
 * are handed this object while they do. The class attributes then set the synthetic flag, the
 * source file and the inner-class entries. One of those entries may replace the access flags, so
 * the original flags are kept apart. After loading, internUtf8 can add string constants, so the
 * pool array may be longer than the count of constants in use.
 */
package unnamed;

import java.io.IOException;

import ru.raldaro.jclazz.core.constants.CONSTANT;
import ru.raldaro.jclazz.core.constants.CONSTANT_Class;
import ru.raldaro.jclazz.core.constants.CONSTANT_Utf8;
import ru.raldaro.jclazz.core.constants.ConstantPoolItemLoader;

public final class ClassFile {
   private String name;

   private int minorVersion;

   private int majorVersion;

   private CONSTANT[] constantPool;

   /**
    * Number of pool slots in use, slot 0 included; it equals constantPool.length right after
    * loading and falls below it once internUtf8 has grown the array by ten slots.
    */
   private int constantPoolCount;

   /**
    * Starts as the flags read from the file but is overwritten during loading by the flags of any
    * inner-class entry that names this class, and every isXxx test reads this value.
    */
   private int accessFlags;

   /** The access flags as the class file holds them, whatever an inner class entry says. */
   private int fileAccessFlags;

   private CONSTANT_Class thisClass;

   private CONSTANT_Class superClass;

   private CONSTANT_Class[] interfaces;

   private FieldInfo[] fields;

   private MethodInfo[] methods;

   private AttributeInfo[] attributes;

   // ATTRIBUTES
   private boolean hasSyntheticAttribute;

   private SourceFileInfo sourceFileInfo;

   /**
    * Stays null when the class has no InnerClasses attribute.
    */
   private InnerClassEntry[] innerClasses;


   // ---------------------------------------------------------------------------


   /**
    * Reads and parses the class file.
    *
    * @param name path of the class file
    * @throws IOException if i/o error
    */
   public ClassFile(String name)
                throws IOException, ConstantPoolException {
      this.name = name;
      ClassFileReader reader = new ClassFileReader(name);

      int magic = reader.readInt();
      if (magic != 0xCAFEBABE) {
         throw new ConstantPoolException(
            "Magic number is wrong: " + Integer.toHexString(magic));
      }

      minorVersion = reader.readUnsignedShort();
      majorVersion = reader.readUnsignedShort();
      // The pool comes right after the version in the format, and every index read below (this
      // class, superclass, interfaces) is looked up in it.
      constantPool = ConstantPoolItemLoader.read(reader, this);
      ConstantPoolItemLoader.link(constantPool);
      constantPoolCount = constantPool.length;
      accessFlags = reader.readUnsignedShort();
      // Taken before the attribute loop, which may replace accessFlags with an inner-class entry's
      // flags.
      fileAccessFlags = accessFlags;

      int index;
      index = reader.readUnsignedShort();
      // An index that does not point at a class constant makes this cast throw ClassCastException,
      // and one past the pool throws ArrayIndexOutOfBoundsException.
      thisClass = (CONSTANT_Class)constantPool[index];
      superClass = null;
      // An index of zero means there is no superclass, as for java.lang.Object, and superClass
      // then stays null.
      index = reader.readUnsignedShort();
      if (index != 0) {
         superClass = (CONSTANT_Class)constantPool[index];
      }
      int interfaceCount = reader.readUnsignedShort();
      interfaces = new CONSTANT_Class[interfaceCount];
      for (int i = 0; i < interfaceCount; i++) {
         index = reader.readUnsignedShort();
         interfaces[i] = (CONSTANT_Class)constantPool[index];
      }
      // Each array is sized from the count just read and then filled entry by entry, so fields
      // must be read before methods to stay in step with the file.
      fields = new FieldInfo[reader.readUnsignedShort()];
      readFields(reader);

      methods = new MethodInfo[reader.readUnsignedShort()];
      readMethods(reader);

      int attributeCount = reader.readUnsignedShort();
      attributes = readAttributes(reader, attributeCount);
      // Kinds that are ignored, opaque or inert need no action here; a kind matched by no branch
      // is only reported on standard output and is kept in attributes.
      for (int i = 0; i < attributeCount; i++) {
         if (attributes[i] instanceof FlagAttribute) {
            hasSyntheticAttribute = true;
         } else if (attributes[i] instanceof IgnoredAttribute) {
            ;
         } else if (attributes[i] instanceof SourceFileAttribute) {
            sourceFileInfo = new SourceFileInfo(
               ((SourceFileAttribute)attributes[i]).getSourceFile());
         } else if (attributes[i] instanceof OpaqueAttribute) {
            ;
         } else if (attributes[i] instanceof InertAttribute) {
            ;
         } else if (attributes[i] instanceof InnerClassesAttribute) {
            // When several entries name this class, the last match's flags win.
            innerClasses = ((InnerClassesAttribute)attributes[i]).getEntries();
            for (int j = 0; j < innerClasses.length; j++) {
               if (thisClass.getInternalName().equals(
                     innerClasses[j].getInnerClass().getInternalName())) {
                  accessFlags = innerClasses[j].getAccessFlags();
               }
            }
         } else {
            System.out.println("Clazz: unknown class attribute: " +
               attributes[i].getClass() + " - " + attributes[i].toString());
         }
      }
      if (DecompilerSettings.deobfuscate) {
         ConstantPoolRenamer.deobfuscate(this);
      }
      reader.close();
   }

   public ClassFile() {}


   // ---------------------------------------------------------------------------


   private void readFields(ClassFileReader reader)
                           throws IOException, ConstantPoolException {
      for (int i = 0; i < fields.length; i++) {
         fields[i] = new FieldInfo();
         fields[i].read(reader, this);
      }
   }

   /**
    * @throws IOException If an I/O error occurs
    */
   private void readMethods(ClassFileReader reader)
                            throws IOException, ConstantPoolException {
      for (int i = 0; i < methods.length; i++) {
         methods[i] = new MethodInfo();
         methods[i].read(reader, this);
      }
   }

   /**
    * @return array of attributes
    * @throws IOException If an I/O error occurs
    */
   private AttributeInfo[] readAttributes(ClassFileReader reader, int count)
                         throws IOException, ConstantPoolException {
      AttributeInfo[] attributes = new AttributeInfo[count];

      for (int i = 0; i < count; i++) {
         // Attributes are read one after another in file order, each from the same reader.
         attributes[i] = AttributeReader.readAttribute(reader, this, null);
      }
      return attributes;
   }

   /**
    * @return name of file with full path
    */
   public final String getName() {
      return name;
   }

   public final int getAccessFlags() {
      return accessFlags;
   }

   public final int getFileAccessFlags() {
      return fileAccessFlags;
   }

   /**
    * @return version description string
    */
   public final String getVersion() {
      // For example, major 52 and minor 0 give "52.0".
      return majorVersion + "." + minorVersion;
   }

   public final CONSTANT_Class getThisClass() {
      return thisClass;
   }

   public final CONSTANT_Class getSuperClass() {
      return superClass;
   }

   public final boolean hasSyntheticAttribute() {
      return hasSyntheticAttribute;
   }

   public final CONSTANT_Class[] getInterfaces() {
      return interfaces;
   }

   public final FieldInfo[] getFields() {
      return fields;
   }

   public final MethodInfo[] getMethods() {
      return methods;
   }

   public final AttributeInfo[] getAttributes() {
      return attributes;
   }

   public final SourceFileInfo getSourceFileInfo() {
      return sourceFileInfo;
   }

   public final InnerClassEntry[] getInnerClasses() {
      return innerClasses;
   }

   public final String getJavaVersion() {
      // Traced: major 45 with minor 3 gives "1.0.2 and greater" and minor 4 gives "1.1.X and
      // greater". Otherwise the number is major minus 44, plus one when minor is nonzero, so major
      // 50 minor 0 gives "1.6 and greater" and major 49 minor 1 also gives 5 + 1, "1.6".
      if (majorVersion == 45 && minorVersion >= 0 && minorVersion <= 3) {
         return "1.0.2 and greater";
      } else if (majorVersion == 45 && minorVersion > 3 && minorVersion <= 65535) {
         return "1.1.X and greater";
      } else {
         int version = majorVersion - 44;
         if (minorVersion > 0) {
            version++;
         }
         return "1." + version + " and greater";
      }
   }

   /**
    * Returns string constant value. If constant doesn't exists it will created.
    *
    * @param value value of constant
    */
   public final CONSTANT_Utf8 internUtf8(String value) {
      CONSTANT_Utf8 constant;
      CONSTANT oldConstantPool[];
      // The search starts at slot 1, which the class file format never uses for slot 0, and stops
      // at constantPoolCount so that empty grown slots are skipped; the first exact match is
      // returned.
      for (int i = 1; i < constantPoolCount; i++) {
         if ((constantPool[i] instanceof CONSTANT_Utf8) &&
               ((CONSTANT_Utf8)constantPool[i]).getValue().equals(value)) {
            return (CONSTANT_Utf8)constantPool[i];
         }
      }
      // Right after loading the array is always full, so the first new value copies the pool into
      // an array ten slots longer.
      if (constantPool.length == constantPoolCount) {
         oldConstantPool = constantPool;
         constantPool = new CONSTANT[constantPool.length + 10];
         System.arraycopy(oldConstantPool, 0, constantPool, 0, oldConstantPool.length);
      }
      // The new constant takes the next free slot as its index, and raising the count makes later
      // searches and getConstantCount see it.
      constant = new CONSTANT_Utf8(constantPoolCount, this);
      constant.setValue(value);
      constantPool[constantPoolCount] = constant;
      constantPoolCount++;
      return constant;
   }

   /**
    * @param index constant index
    * @return the constant at the index
    */
   public final CONSTANT getConstant(int index) {
      // Indexes from constantPoolCount up to the array length hold null after the pool has grown.
      return constantPool[index];
   }

   /**
    * @return the number of constants in constant pool
    */
   public final int getConstantCount() {
      return constantPoolCount;
   }

   /**
    * @return <code>true</code> is class field marked as public, otherwise <code>false</code>.
    */
   public final boolean isPublic() {
      // The static bit tested below is one the class file format defines for inner-class entries,
      // so it can reach accessFlags through the InnerClasses handling.
      return (accessFlags & 1) > 0;
   }

   /**
    * @return <code>true</code> is class field marked as final, otherwise <code>false</code>.
    */
   public final boolean isFinal() {
      return (accessFlags & 0x10) > 0;
   }

   /**
    * @return <code>true</code> is class field marked as interface, otherwise <code>false</code>.
    */
   public final boolean isInterface() {
      return (accessFlags & 0x200) > 0;
   }

   /**
    * @return <code>true</code> is class field marked as abstract, otherwise <code>false</code>.
    */
   public final boolean isAbstract() {
      return (accessFlags & 0x400) > 0;
   }

   /**
    * @return <code>true</code> is class field marked as static, otherwise <code>false</code>.
    */
   public final boolean isStatic() {
      return (accessFlags & 8) > 0;
   }

   /**
    * @return <code>true</code> is class field marked as enum, otherwise <code>false</code>.
    */
   public final boolean isEnum() {
      return (accessFlags & 0x4000) > 0;
   }

   /**
    * @return <code>true</code> is class field marked as annotation, otherwise <code>false</code>.
    */
   public final boolean isAnnotation() {
      return (accessFlags & 0x2000) > 0;
   }
   // class ClassFile
}
