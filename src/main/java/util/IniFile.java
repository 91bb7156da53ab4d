/*
 * Holds string pairs read from and written to UTF-8 text of key=value lines. read adds to the
 * entries already held and splits each line at its first '=', so a value may itself contain '='.
 * Lines without '=' are skipped. write emits in Hashtable order, not input order, and flushes
 * without closing the stream.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

public class IniFile {

    private Hashtable entries = new Hashtable();

    public void read(InputStream inputStream) throws IOException {
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
        String line;
        while ((line = readLine(reader)) != null) {
            int index = line.indexOf('=');
            if (index >= 0) {
                String key = line.substring(0, index);
                String value = line.substring(index + 1);
                entries.put(key, value);
            }
        }
    }

    public void write(OutputStream outputStream) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
        for (Enumeration keys = entries.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            writer.write((String) key);
            writer.write('=');
            writer.write((String) entries.get(key));
            writer.write('\n');
        }
        writer.flush();
    }

    public String get(String key) {
        // Returns null for a key that is not held.
        return (String) entries.get(key);
    }

    public void put(String key, String value) {
        entries.put(key, value);
    }

    private String readLine(Reader reader) throws IOException {
        StringBuffer buffer = new StringBuffer();
        int i;
        while ((i = reader.read()) >= 0) {
            char ch = (char) i;
            // Only '\n' ends a line, so a '\r' before it stays in the value.
            if (ch == '\n')
                return buffer.toString();
            buffer.append(ch);
        }
        // Null comes only at end of stream with nothing read, so a blank line inside the file
        // returns an empty string, which read skips; a last line without '\n' is still returned.
        return buffer.length() == 0 ?
                null : buffer.toString();
    }
}
