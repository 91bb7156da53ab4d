/*
 * Checks FileBrowser's folder listing against real folders made under the emulator's file root,
 * which the browser reaches as /c/. Listings fill in after setCurrentDirectory returns. Each test
 * therefore polls the size or the selected entry through Emulator.waitFor before asserting. Key
 * handling is driven by calling keyStateChanged directly.
 */
package ui.filebrowser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.raldaro.jclazz.gui.Emulator;
import ui.Painter;

public class FileBrowserTest {

    /**
     * Builds a browser for the mode, filters on "class", and reads the first size entries once
     * that many have appeared.
     */
    private static List<String> listing(byte mode, int size) throws Exception {
        FileBrowser browser = new FileBrowser("t", mode);
        browser.setFilterExtensions(new String[] {"class"});
        browser.setCurrentDirectory("/c/rules/");
        Emulator.waitFor("the listing", () -> browser.size() == size);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            names.add(browser.getString(i));
        }
        return names;
    }

    @Test
    public void foldersComeFirstThenFilesOfTheFilteredExtensionsEachSorted() throws Exception {
        Emulator.start();
        File dir = new File(Emulator.root, "rules");
        new File(dir, "zeta").mkdirs();
        new File(dir, "Alpha").mkdirs();
        // The filter must keep b.class and A.CLASS, so the case of the extension is ignored, and
        // drop c.txt, noext and a.class.txt.
        for (String name : new String[] {"b.class", "A.CLASS", "c.txt", "noext", "a.class.txt"}) {
            new File(dir, name).createNewFile();
        }
        assertEquals(Arrays.asList("Alpha/", "zeta/", "A.CLASS", "b.class"),
                listing(FileBrowser.MODE_FILE_SELECTION, 4));
        // Folder mode shows only the folders, each with a trailing slash.
        assertEquals(Arrays.asList("Alpha/", "zeta/"), listing(FileBrowser.MODE_DIRECTORY_SELECTION, 2));
    }

    /** A browser shown on a shorter listing keeps a cursor, so "Select folder" names a folder. */
    @Test
    public void cursorStaysWithinAShorterListing() throws Exception {
        Emulator.start();
        for (String name : new String[] {"x", "y", "z/only"}) {
            new File(Emulator.root, "cursor/" + name).mkdirs();
        }
        FileBrowser browser = new FileBrowser("t", FileBrowser.MODE_DIRECTORY_SELECTION);
        browser.setCurrentDirectory("/c/cursor/");
        Emulator.waitFor("the listing", () -> browser.size() == 3);
        // The cursor sits on z/, the last of three entries, which lies beyond the one-entry
        // listing inside z/, and it must be brought back within that listing.
        browser.setCursorAt(2);
        browser.setCurrentDirectory("/c/cursor/z/");
        Emulator.waitFor("the shorter listing", () -> "only/".equals(browser.getSelectedString()));
    }

    /** In an empty folder Down selects nothing, so fire does nothing and Left still goes up. */
    @Test
    public void emptyFolderAfterDownIgnoresFireAndGoesUp() throws Exception {
        Emulator.start();
        new File(Emulator.root, "empty/none").mkdirs();
        FileBrowser browser = new FileBrowser("t", FileBrowser.MODE_FILE_SELECTION);
        browser.setCurrentDirectory("/c/empty/");
        Emulator.waitFor("the listing", () -> "none/".equals(browser.getSelectedString()));
        // Fire on the selected none/ opens that empty folder.
        browser.keyStateChanged(Emulator.FIRE, Painter.STATE_PRESSED);
        Emulator.waitFor("the empty folder", () -> browser.size() == 0);
        for (int key : new int[] {Emulator.DOWN, Emulator.FIRE, Emulator.LEFT}) {
            browser.keyStateChanged(key, Painter.STATE_PRESSED);
        }
        Emulator.waitFor("the parent folder", () -> "none/".equals(browser.getSelectedString()));
        // The current directory is given without a leading slash.
        assertEquals("c/empty/", browser.getCurrentDirectory());
    }
}
