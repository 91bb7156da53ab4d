/*
 * Writer that encodes to UTF-8 over an OutputStream. Every I/O error is printed to the error
 * stream instead of thrown, so callers never see a failure. Lines end with '\n' alone.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public final class Utf8Writer extends Writer {
   private OutputStreamWriter writer;


   // ---------------------------------------------------------------------------


   public Utf8Writer(OutputStream stream) {
      try {
         writer = new OutputStreamWriter(stream, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // The checked exception becomes an unchecked one, so the constructor declares none.
         throw new RuntimeException(e.toString());
      }
   }


   // ---------------------------------------------------------------------------


   public final void newLine() {
      writeString("\n");
   }

   public final void writeLine(String string) {
      writeString(string);
      writeString("\n");
   }

   public final void writeString(String string) {
      try {
         // Output may stay buffered in the OutputStreamWriter until flush or close.
         writer.write(string);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final void write(char[] buf, int offset, int count) {
      try {
         writer.write(buf, offset, count);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final void flush() {
      try {
         writer.flush();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final void close() {
      try {
         // Closing an OutputStreamWriter also closes the stream it wraps.
         writer.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
