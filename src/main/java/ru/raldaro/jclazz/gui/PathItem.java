/*
 * A selectable list row that draws a task's input path, an arrow image and its output path,
 * stacked and centred, and carries three shared soft-button commands that its owner handles. Each
 * path is kept in full for callers and in a shortened form for painting. shortenPath works out the
 * shortened form from the owner's width at the moment the path is set. Setting an input while no
 * output is set also fills in a default output.
 */
package ru.raldaro.jclazz.gui;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Theme;
import unnamed.SoftButton;
import unnamed.Widget;

public final class PathItem extends Widget {

    /**
     * These are static instances, so TaskListForm tells the commands apart by identity.
     */
    public static final SoftButton changeInputCommand =
        new SoftButton("Change input", 2, 1, 0);
    public static final SoftButton changeOutputCommand =
        new SoftButton("Change output", 2, 1, 1);
    public static final SoftButton deleteCommand =
        new SoftButton("Delete", 2, 1, 2);

    private static Image arrowImage;
    private static int arrowWidth;
    
    static {
        // If "/arrow.png" can't be loaded, arrowImage stays null and arrowWidth stays 0. The row
        // then has no arrow band, and paint skips the image.
        try {
            arrowImage = Image.createImage("/arrow.png");
        }
        catch (IOException e) {
            // ignore
        }

        if (arrowImage != null) {
            arrowWidth = arrowImage.getWidth();
        }
    }

    private String inputPath;
    private String outputPath;
    private String displayedInputPath   = "<Not specified>";
    private String displayedOutputPath  = "<Not specified>";

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                                     Font.SIZE_SMALL);
    private static final int fontHeight = font.getHeight();

    public PathItem() {
        addHandler(changeInputCommand);
        addHandler(changeOutputCommand);
        addHandler(deleteCommand);
    }

    /**
     * The height is two text lines plus the arrow band, whose height is taken from the arrow
     * image's width.
     */
    public final int getHeight() {
        return (fontHeight << 1) + arrowWidth;
    }

    public final int getWidth() {
        // Returns -1 when the row is not in a list yet. shortenPath then finds that no tail fits.
        return owner == null
               ? -1
               : owner.getContentWidth();
    }

    public final void paint(Graphics g, int top) {
        // The selected row uses the theme's selected-text colour, and other rows use black.
        g.setColor(owner.getSelectedItem() == this
                      ? Theme.selectedText
                      : 0);
        g.setFont(font);

        // Both strings and the arrow are anchored at the horizontal centre, with top advanced by
        // one line and then by the arrow band.
        int x = getWidth() / 2;
        g.drawString(displayedInputPath, x, top, Graphics.TOP | Graphics.HCENTER);
        top += fontHeight;
        if (arrowImage != null) {
            g.drawImage(arrowImage, x, top, Graphics.TOP | Graphics.HCENTER);
        }
        top += arrowWidth;
        g.drawString(displayedOutputPath, x, top, Graphics.TOP | Graphics.HCENTER);
    }

    public final boolean isSelectable() {
        return true;
    }

    public final String getInputPath() {
        return inputPath;
    }

    /**
     * The full path is kept for callers, and a shortened copy is kept for paint.
     */
    public final void setInputPath(String inputPath) {
        this.inputPath = inputPath;
        displayedInputPath = shortenPath(inputPath);

        // The default output is set only when none exists yet, so changing the input later keeps a
        // chosen output. For example, "/root/classes/" gets "/root/classes src/", because " src"
        // goes before the last character.
        if (outputPath == null) {
            // Set default output path
            setOutputPath(new StringBuffer(inputPath).insert(
                             inputPath.length()-1/*next to last*/, " src")
                          .toString());
        }
    }

    public final String getOutputPath() {
        return outputPath;
    }

    public final void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        displayedOutputPath = shortenPath(outputPath);
    }

    /**
     * Walks the slashes from the end backwards, measuring each tail plus an ellipsis. At the first
     * tail that is too wide, it returns the ellipsis plus the previous, fitting tail. For example,
     * "/a/bb/ccc/", where "/ccc/" fits but "/bb/ccc/" doesn't, gives "…/ccc/".
     */
    private String shortenPath(String path) {
        if (path == null) {
            return "<Not specified>";
        }

        int availableWidth = getWidth();
        int ellipsisWidth = font.charWidth('\u2026');

        int pathEnd = path.length()-1;

        int slashIndex;
        // The search starts before pathEnd, so the trailing slash at the end of a folder path is
        // never taken as a break.
        while ((slashIndex = path.lastIndexOf('/', pathEnd-1)) >= 0) {
            if (font.substringWidth(path, slashIndex, path.length()-slashIndex)
                    +ellipsisWidth > availableWidth) {
                return new StringBuffer().append('\u2026')
                      .append(path.substring(pathEnd)).toString();
            }
            pathEnd = slashIndex;
        }

        return path; // fits entirely
    }
}
