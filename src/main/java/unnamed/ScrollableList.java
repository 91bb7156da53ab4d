package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Theme;
import ui.Util;

/**
 * Shows a window of rows from topIndex to bottomIndex, both inclusive, over the items; a selected
 * value of -1 means no row is selected.
 */
public final class ScrollableList {
   /** The items in the list. */
   private Vector items;

   /** The selected row. */
   private int selected;

   /** Number of items to show respecting this size. */
   private int visibleCount;

   /** The top index. */
   private int topIndex;

   /** The bottom index. */
   private int bottomIndex;

   /**
    * Value of how many lines should be visible when selection moves
    * to the top of the list.
    */
   private int topMargin;

   /**
    * Value of how many lines should be visible when selection moves
    * to the bottom of the list.
    */
   private int bottomMargin;

   private int width;

   private int background;

   private int highlight;

   private int rowHeight;

   private int padding;

   private Font font;

   /** Whether the background and frame are painted. */
   private boolean visible;

   private ScrollBar scrollBar;


   // ---------------------------------------------------------------------------


   public ScrollableList(int width, int size, int minHeight) {
      items = new Vector();
      selected = -1;
      visibleCount = 2;
      topMargin = 2;
      bottomMargin = 2;
      background = Theme.menuBackground;
      highlight = Theme.selectedMenuItem;
      padding = 1;
      visible = true;

      this.width = width;
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
      // Each row is the font height plus 2 pixels, but never less than minHeight; for example,
      // font height 14 and minHeight 20 give 20.
      this.rowHeight = Math.max(font.getHeight() + 2, minHeight);

      // The scroll bar spans the visible rows.
      scrollBar = new ScrollBar(4 + 2, visibleCount * rowHeight, padding);
      scrollBar.setTotal(2);
   }


   /**
    * Appends an item to the list.
    */
   public final void append(ListItem item) {
      // The window grows only while everything still fits with the new item, and then ends on it.
      if (items.size() < visibleCount) {
         bottomIndex = items.size();
      }
      items.addElement(item);
   }

   /**
    * Inserts an item at the specified index.
    */
   public final void insert(ListItem item, int index) {
      // While everything still fits with the new item the window grows to end on the last item.
      // Otherwise the window moves only when the insert is at or above the selection, so the
      // selected item stays on the same row.
      if (items.size() < visibleCount) {
         if (selected >= 0 && index <= selected) {
            selected++;
         }
         bottomIndex = items.size();
      } else {
         if (selected >= 0 && index <= selected) {
            selected++;
            topIndex++;
            bottomIndex++;
         }
      }

      items.insertElementAt(item, index);
   }

   /**
    * Returns the element at the specified index.
    *
    * @return the element at the specified index
    */
   public final ListItem get(int index) {
      return (ListItem)items.elementAt(index);
   }

   /**
    * Removes the element at the specified position in this
    * list.
    * <p>
    * Shifts any subsequent elements to the left, subtracting
    * one from their index.
    */
   public final void remove(int index) {
      // Without overflow the window shrinks by one row. With overflow the window shifts up one row
      // when the removed item is at or above its bottom and the window is not at the top; at the
      // top it keeps its rows, which the items below fill. In both cases the selection moves up
      // when the removed item was at or above it.
      if (!hasOverflow()) {
         if (index <= selected && selected > 0) {
            selected -= 1;
         }
         if (bottomIndex > 0) {
            bottomIndex -= 1;
         }
      } else {
         if (index <= bottomIndex) {
            if (topIndex > 0) {
               bottomIndex -= 1;
               topIndex -= 1;
            }
         }
         if (selected >= index) {
            selected -= 1;
         }
      }
      items.removeElementAt(index);
   }

   public final void clear() {
      items.removeAllElements();

      selected = -1;
      topIndex = 0;
      bottomIndex = 0;
   }

   /**
    * Returns the number of elements in this list
    *
    * @return the number of elements in this list
    */
   public final int size() {
      return items.size();
   }

   /**
    * Returns the selected item index.
    *
    * @return the selected item index
    */
   public final int getSelected() {
      return selected;
   }

   /**
    * Sets the selected item index.
    *
    * @param selected the selected item index
    */
   public final void setSelected(int selected) {
      // A negative value puts the window back at the top and then clears the selection.
      if (selected < 0) {
         resetSelection();
         this.selected = selected;
      } else if (selected < items.size()) {
         // Steps with selectNext so the window scrolls along. The loop ends because selectNext
         // wraps to 0 and the target is below size.
         while (this.selected != selected) {
            selectNext();
         }
      }
   }

   /**
    * Selects the list item down of selection.
    */
   public final void selectNext() {
      if (selected < 0) {
         resetSelection();
      } else {
         // From the last item the selection wraps to the first item, and the window goes back to
         // the top.
         if (selected >= items.size() - 1) {
            resetSelection();
         } else {
            this.selected += 1;
            // Scrolls down one row when the selection comes within bottomMargin rows of the bottom
            // and more items lie below.
            if (bottomIndex < items.size() - 1 &&
                  selected > bottomIndex - bottomMargin) {
               topIndex += 1;
               bottomIndex += 1;
            }
         }
      }
   }

   /**
    * Selects the list item at the top of selection.
    */
   public final void selectPrevious() {
      if (selected < 0) {
         resetSelection();
      } else {
         if (selected == 0) {
            // Wraps to the last item and shows the last visibleCount rows; for example, 10 items
            // with 4 visible give top 6 and bottom 9.
            selected = bottomIndex = items.size() - 1;
            topIndex = hasOverflow()? bottomIndex - visibleCount + 1: 0;
         } else {
            selected -= 1;
            // Scrolls up one row when the selection comes within topMargin rows of the top and the
            // window is not already at item 0.
            if (topIndex != 0 && selected < topIndex + topMargin) {
               topIndex -= 1;
               bottomIndex -= 1;
            }
         }
      }
   }

   private void resetSelection() {
      // On an empty list nothing is selected and bottomIndex becomes -1, so paint draws no rows.
      selected = items.size() > 0? 0: -1;
      topIndex = 0;
      bottomIndex = hasOverflow()? visibleCount - 1: items.size() - 1;
   }

   public final boolean hasOverflow() {
      if (items.size() > visibleCount) {
         return true;
      }
      return false;
   }

   public final int getVisibleCount() {
      return visibleCount;
   }

   public final void setVisibleCount(int visibleCount) {
      // Shrinking trims the bottom of the window to visibleCount rows, i being the new last row.
      // If the selection would fall below it, the window is moved so that it ends on the selection.
      int diff = visibleCount - this.visibleCount;
      if (diff < 0) {
         int i = topIndex + visibleCount - 1;
         if (bottomIndex > i) {
            if (i < selected) {
               bottomIndex = selected;
               topIndex = bottomIndex - visibleCount + 1;
            } else {
               bottomIndex = i;
            }
         }
      } else if (diff > 0) {
         // Growing shows every item when they all fit. Otherwise the bottom is extended and any
         // overshoot past the last item is shifted back. For example, 10 items, top 5, bottom 8
         // and diff 3 give top 3 and bottom 9.
         if (items.size() <= visibleCount) {
            topIndex = 0;
            bottomIndex = items.size() - 1;
         } else {
            bottomIndex += diff;
            int overflow = items.size() - 1 - bottomIndex;
            if (overflow < 0) {
               topIndex += overflow;
               bottomIndex += overflow;
            }
         }
      }
      this.visibleCount = visibleCount;
   }

   public final int getTopIndex() {
      return topIndex;
   }

   public final void setTopMargin() {
      topMargin = 1;
   }

   public final void setBottomMargin() {
      bottomMargin = 1;
   }

   /**
    * Sets the width to the widest item, or to the whole area if an
    * item does not fit.
    */
   public final void fitWidth(int areaWidth) {
      // The widest item sets the width unless it exceeds the space inside the padding and frame,
      // when the list spans the whole area. Otherwise padding is added on both sides; for example,
      // a widest item of 60 with padding 1 gives 62.
      int avail = areaWidth - 2 * padding - 4;
      int total = items.size();
      if (total != 0) {
         int w, i = 1;
         int maxWidth = measureItem(get(0));
         for ( ; i < total; i++) {
            w = measureItem(get(i));
            if (w > maxWidth) {
               maxWidth = w;
            }
         }
         width = maxWidth > avail? areaWidth: maxWidth + (padding << 1);
      }
   }

   public final void setWidth(int width) {
      this.width = width;
   }

   public final int getWidth() {
      return width;
   }

   /**
    * @return the height
    */
   public final int getHeight() {
      // Example: 5 rows of 20 pixels with padding 1 give 102.
      return visibleCount * rowHeight + (padding << 1);
   }

   public final void setBackground(int background) {
      this.background = background;
   }

   public final void setHighlight(int highlight) {
      this.highlight = highlight;
   }

   public final int getRowHeight() {
      return rowHeight;
   }

   public final void hide() {
      visible = false;
   }

   private int measureItem(ListItem item) {
      // The 4 pixels match the inset paint gives each row's content. An icon adds its width plus a
      // 1-pixel gap.
      int w = font.stringWidth(item.getText()) + 4;
      Image icon = item.getIcon();
      if (icon != null) {
         w += icon.getWidth() + 1;
      }
      return w;
   }

   public final void paint(Graphics g, int x, int y) {
      int h = getHeight();
      // Hiding skips only the background and frame; the rows are still drawn.
      if (visible) {
         g.setColor(background);
         g.fillRect(x + padding, y + padding,
            width - (padding << 1), h - (padding << 1));

         g.setColor(0);
         g.drawRect(x, y, width - 1, h - 1);
      }

      ListItem item = null;
      int i, total = items.size();
      if (total > 0) {
         int ix, iy, iw, ih;
         y += padding;
         x += padding;
         for (i = topIndex; i <= bottomIndex; i++) {
            item = get(i);
            ix = x;
            iy = y;
            iw = width - (padding << 1);
            ih = rowHeight;
            if (i == selected) {
               Util.drawGradientWithBorder(g, x, y, iw, ih,
                  Theme.cursorTop, Theme.cursorBottom,
                  Theme.cursorBorder, true);
            }
            // The variable h is reused as the text colour: highlight for the selected row, black
            // for the others.
            h = i == selected? highlight: 0;
            item.paint(g, ix + 2, iy + 1, iw - 4, ih, h, font);
            y += rowHeight;
         }
      }
   }
}
