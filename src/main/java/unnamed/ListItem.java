/*
 * A list row holding text and an optional icon. When painted, the icon sits one pixel in from the
 * left, centered on the row, and the text is drawn top-aligned after it. The text is clipped to
 * the rest of the row, and the caller's clip is restored afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListItem {
   private String text;

   private Image icon;


   // ---------------------------------------------------------------------------


   public ListItem(String text) {
      this(text, null);
   }

   public ListItem(String text, Image icon) {
      this.text = text;
      this.icon = icon;
   }


   // ---------------------------------------------------------------------------


   public final String getText() {
      return text;
   }

   public final Image getIcon() {
      return icon;
   }

   public final void paint(Graphics g, int x, int y, int width, int height,
                           int color, Font font) {
      int ix = x;
      if (icon != null) {
         g.drawImage(icon, x + 1, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
         // The text starts one pixel after the icon, or two pixels in when there is no icon.
         ix += icon.getWidth() + 1;
      }
      ix += 1;

      int tmpClipX = g.getClipX();
      int tmpClipY = g.getClipY();
      int tmpClipWidth = g.getClipWidth();
      int tmpClipHeight = g.getClipHeight();
      // Width is the row's right edge minus the text start. With x 10, width 100 and a 16-pixel
      // icon, ix is 28, giving 82. clipRect intersects with the current clip.
      g.clipRect(ix, y, width - ix + x, height);

      g.setColor(color);
      g.setFont(font);
      g.drawString(text, ix, y, Graphics.LEFT | Graphics.TOP);

      // Restoring the saved clip keeps later drawing from being cut to this row.
      g.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);
   }
}
