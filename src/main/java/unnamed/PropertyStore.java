/*
 * In-memory string map saved as UTF-8 key=value lines. load adds to the existing entries and store
 * writes them all, one line each. Lines end only at '\n', so any '\r' stays in the value.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PropertyStore {
   private Hashtable properties;


   // ---------------------------------------------------------------------------


   public PropertyStore() {
      properties = new Hashtable();
   }


   // ---------------------------------------------------------------------------


   /**
    * Reads key=value lines; lines without '=' are skipped.
    */
   public final void load(InputStream stream) throws IOException {
      InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

      String line, key, value;
      int i;
      while ((line = readLine(reader)) != null) {
         // The split is at the first '=', so values may contain '=' while keys cannot; a repeated
         // key keeps its last value.
         if ((i = line.indexOf('=')) >= 0) {
            key = line.substring(0, i);
            value = line.substring(i + 1);
            properties.put(key, value);
         }
      }
   }

   public final void store(OutputStream stream) throws IOException {
      OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");

      String key;
      // Lines come out in Hashtable enumeration order, not load order; the stream is flushed but
      // not closed.
      Enumeration keys = properties.keys();
      while (keys.hasMoreElements()) {
         key = (String)keys.nextElement();
         writer.write(key);
         writer.write('=');
         writer.write((String)properties.get(key));
         writer.write('\n');
      }
      writer.flush();
   }

   public final String getProperty(String key) {
      return (String)properties.get(key);
   }

   /**
    * Hashtable throws NullPointerException for a null key or value.
    */
   public final void setProperty(String key, String value) {
      properties.put(key, value);
   }


   // ---------------------------------------------------------------------------


   /**
    * Reads an entire line of text.
    *
    * A line of text is terminated by a line feed.
    *
    * @return the line, or null at end of stream with nothing read
    * @throws IOException If an I/O error occurs
    */
   private static String readLine(Reader reader) throws IOException {
      char c;
      int i;
      StringBuffer sb = new StringBuffer();
      while ((i = reader.read()) >= 0) {
         c = (char)i;
         if (c == '\n') {
            return sb.toString();
         }
         sb.append(c);
      }
      // Null only at end of stream with nothing read: a final line without '\n' is still returned,
      // and an empty line before the end returns "".
      if (sb.length() == 0) {
         return null;
      }
      return sb.toString();
   }
}
