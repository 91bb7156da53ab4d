package unnamed;

/**
 * Parses a field descriptor. For example, "[[Ljava/lang/String;" gives 2 dimensions, package
 * java.lang, simple name String and type name "java.lang.String[][]".
 */
public final class FieldDescriptor {
   private String descriptor;

   // if this is a primitive type (then != null)
   private String primitiveName;

   // if this is a reference type (then != null)
   private String packageName;
   private String simpleName;
   // number of array dimensions
   private short dimensions;


   // ---------------------------------------------------------------------------


   /**
    * Constructor.
    *
    * @param descriptor type descriptor (encoding) of field
    */
   public FieldDescriptor(String descriptor) throws ConstantPoolException {
      this.descriptor = descriptor;
      // count of dimensions
      dimensions = 0;
      // Each leading '[' adds one array dimension. A descriptor that is empty or made only of '['
      // runs off the end, so charAt throws StringIndexOutOfBoundsException.
      while (descriptor.charAt(dimensions) == '[') {
         dimensions++;
      }
      switch (descriptor.charAt(dimensions)) {
         case 'B': {
            primitiveName = "byte";
            return;
         }
         case 'C': {
            primitiveName = "char";
            return;
         }
         case 'D': {
            primitiveName = "double";
            return;
         }
         case 'F': {
            primitiveName = "float";
            return;
         }
         case 'I': {
            primitiveName = "int";
            return;
         }
         case 'J': {
            primitiveName = "long";
            return;
         }
         case 'L': {
            // Drops the 'L' and the last character, expected to be ';', and turns '/' into '.'.
            final String desc = descriptor.substring(dimensions + 1,
               descriptor.length() - 1).replace('/', '.');
            final int i = desc.lastIndexOf('.');
            // A name without a dot is in the default package, so packageName is "".
            if (i >= 0) {
               packageName = desc.substring(0, i);
               simpleName = desc.substring(i + 1);
            } else {
               packageName = "";
               simpleName = desc;
            }
            return;
         }
         case 'S': {
            primitiveName = "short";
            return;
         }
         case 'V': {
            primitiveName = "void";
            return;
         }
         case 'Z': {
            primitiveName = "boolean";
            return;
         }
         // Any other type character is rejected.
         default: {
            throw new ConstantPoolException(
               "Unsupported field type [descriptor: " + descriptor + "]");
         }
      }
   }


   // ---------------------------------------------------------------------------


   /**
    * Returns the descriptor.
    *
    * @return the descriptor
    */
   public final String getDescriptor() {
      return descriptor;
   }

   /**
    * Returns the primitiveName.
    *
    * @return the primitiveName
    */
   public final String getPrimitiveName() {
      return primitiveName;
   }

   /**
    * Returns the simpleName.
    *
    * @return the simpleName
    */
   public final String getSimpleName() {
      return simpleName;
   }

   /**
    * Returns the dimensions.
    *
    * @return the dimensions
    */
   public final int getDimensions() {
      return dimensions;
   }

   /**
    * Checks for primitive.
    *
    * @return <code>true</code> if primitive, <code>false</code> otherwise
    */
   public final boolean isPrimitive() {
      // Reference types leave primitiveName null.
      if (primitiveName != null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the typeName.
    *
    * @return the typeName
    */
   public final String getTypeName() {
      final StringBuffer tn = new StringBuffer();
      // For the default package only the simple name is used. Primitives fall through to
      // primitiveName; for example, "[I" gives "int[]".
      if (packageName != null && !"".equals(packageName)) {
         tn.append(packageName).append('.').append(simpleName);
      } else if (simpleName != null) {
         tn.append(simpleName);
      } else {
         tn.append(primitiveName);
      }
      for (int i = 0; i < dimensions; i++) {
         tn.append("[]");
      }
      return tn.toString();
   }

   /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public final String toString() {
      return getTypeName();
   }
}
