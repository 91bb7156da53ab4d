/*
 * Picks platform-specific key codes once, when the class loads, and sorts key codes into
 * directions or fire. The static block reads the microedition.platform property. For platforms it
 * does not name, it probes for vendor file-connection classes, and the first match wins. The
 * direction helpers ask the painter canvas for the game action of a code.
 */
package ui;

import javax.microedition.lcdui.Canvas;

public final class KeyCodes {

    /**
     * Default soft key codes, kept unless a platform branch below replaces them.
     */
    public static int leftSoft = -6;
    public static int rightSoft = -7;

    /**
     * Stays Integer.MAX_VALUE unless a platform branch assigns a code; the same holds for back and
     * call.
     */
    public static int clear = Integer.MAX_VALUE;
    public static int back = Integer.MAX_VALUE;

    public static int call = Integer.MAX_VALUE;

    static {
        String platform = System.getProperty("microedition.platform");

        if (platform != null) {
            platform = platform.toLowerCase();

            if (platform.indexOf("ericsson") >= 0) {
                clear = -8;
                back = -11;

            } else if (platform.indexOf("nokia") >= 0) {
                clear = -8;

            } else {
                // A class lookup by name serves as a probe. A ClassNotFoundException moves on to
                // the next candidate, and if both fail the defaults stay.
                try {
                    Class.forName("com.siemens.mp.io.file.FileConnection");
                    leftSoft = -1;
                    rightSoft = -4;
                    call = -11;
                    back = -12;
                } catch (ClassNotFoundException ignored) {
                    try {
                        Class.forName("com.motorola.io.file.FileConnection");
                        leftSoft = -21;
                        rightSoft = -22;
                        call = -10;
                    } catch (ClassNotFoundException ignored1) {
                    }
                }

            }
        }
    }

    /**
     * The numeric key 2 gives false even when the canvas maps it to UP, so callers that also want
     * the digit test it separately. Any exception from the lookup, such as a code the canvas
     * rejects, also yields false.
     */
    public static boolean isUp(int keyCode) {
        try {
            return ( keyCode != Canvas.KEY_NUM2 && Painter.getPainter().getGameAction(keyCode) == Canvas.UP );
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDown(int keyCode) {
        try {
            return ( keyCode != Canvas.KEY_NUM8 && Painter.getPainter().getGameAction(keyCode) == Canvas.DOWN );
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isLeft(int keyCode) {
        try {
            return ( keyCode != Canvas.KEY_NUM4 && Painter.getPainter().getGameAction(keyCode) == Canvas.LEFT );
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRight(int keyCode) {
        try {
            return ( keyCode != Canvas.KEY_NUM6 && Painter.getPainter().getGameAction(keyCode) == Canvas.RIGHT );
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Soft key codes are excluded as well, so a soft key that the canvas maps to FIRE is not taken
     * as fire.
     */
    public static boolean isFire(int keyCode) {
        try {
            return ( keyCode != Canvas.KEY_NUM5 && keyCode != leftSoft &&
                    keyCode != rightSoft &&
                    Painter.getPainter().getGameAction(keyCode) == Canvas.FIRE );
        } catch (Exception e) {
            return false;
        }
    }

    private KeyCodes() {
    }
}
