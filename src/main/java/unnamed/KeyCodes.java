/*
 * Holds the soft, middle and clear key codes as static fields. The defaults are -6 and -7 for the
 * soft keys and Integer.MAX_VALUE for the middle and clear keys. The static initializer overrides
 * these once, at class load, based on the platform property or on which vendor classes can be
 * loaded. The direction and fire tests map a key to a game action through MainCanvas, but exclude
 * the numeric keys that callers check separately.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Коды клавиш с поправками под платформу. */
public final class KeyCodes {

    // Soft keys
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int middleSoftKey = Integer.MAX_VALUE;

    /**
     * Clear Key */
    public static int clearKey = Integer.MAX_VALUE;

    static {
        // Get platform to override softkeys' key codes
        String platform = System.getProperty("microedition.platform");
        // With no platform property, the default codes stay.
        if (platform != null) {
            platform = platform.toLowerCase();

            if (platform.indexOf("ericsson") >= 0) {
                middleSoftKey = -8;
                clearKey = -11;
            } else if (platform.indexOf("nokia") >= 0) {
                middleSoftKey = -8;
            } else {
                // Other platforms are told apart by trying to load a vendor file-connection class.
                // The first class that loads sets its key codes, and if neither loads, the
                // defaults remain.
                try {
                    // Siemens
                    Class.forName("com.siemens.mp.io.file.FileConnection");
                    leftSoftKey = -1;
                    rightSoftKey = -4;
                    clearKey = -12;
                } catch (ClassNotFoundException ex) {
                    try {
                        // Motorola
                        Class.forName("com.motorola.io.file.FileConnection");
                        leftSoftKey = -21;
                        rightSoftKey = -22;
                    } catch (ClassNotFoundException ex2) {
                        // Ignored
                    }
                }
            }
        }

    }

    private KeyCodes() {
    }

    public static boolean isUpKey(int keyCode) {
        try {
            // KEY_NUM2 is excluded even when it maps to UP, so callers such as Form test it
            // separately. Any exception from the game-action lookup gives false.
            if (keyCode != Canvas.KEY_NUM2
                    && MainCanvas.getInstance().getGameAction(keyCode) == Canvas.UP)
                return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean isDownKey(int keyCode) {
        try {
            if (keyCode != Canvas.KEY_NUM8
                    && MainCanvas.getInstance().getGameAction(keyCode) == Canvas.DOWN)
                return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean isLeftKey(int code) {
        try {
            if (code != Canvas.KEY_NUM4
                    && MainCanvas.getInstance().getGameAction(code) == Canvas.LEFT)
                return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean isRightKey(int code) {
        try {
            if (code != Canvas.KEY_NUM6
                    && MainCanvas.getInstance().getGameAction(code) == Canvas.RIGHT)
                return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean isFireKey(int keyCode) {
        try {
            // Soft keys are excluded, so a soft key that also maps to FIRE is not taken as a fire
            // press.
            if (keyCode != Canvas.KEY_NUM5
                    && keyCode != leftSoftKey && keyCode != rightSoftKey
                    && MainCanvas.getInstance().getGameAction(keyCode) == Canvas.FIRE)
                return true;
        } catch (Exception ex) {
        }
        return false;
    }
}
