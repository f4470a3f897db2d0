/*
 * Static helpers for the game's screens: image loading, random numbers, angle math on a 256-step
 * circle using Config tables, tests on rectangles stored as short arrays of left, top, right and
 * bottom, and text and sprite drawing on a 240x320 screen. Drawing methods that clip restore the
 * full-screen clip before returning. The only state kept between calls is the shared Random and
 * the offset and text of the one string that is scrolling.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
   public static Random random;
   /**
    * Pixels the scrolling text has moved left. It restarts whenever a different string is passed,
    * so only one string keeps its scroll position at a time.
    */
   private static int scrollOffset;
   private static String scrollText;

   /**
    * Any failure to create the image returns null.
    */
   public static final Image loadImage(String name) {
      Image image = null;
      try {
         image = Image.createImage("/bin/" + name + ".png");
      } catch (Exception e) {
         ;
      }

      return image;
   }

   /**
    * Both ends are inclusive: min 2 and max 5 take the remainder modulo 4 and add 2.
    */
   public static final int randomInRange(int min, int max) {
      return Math.abs(random.nextInt()) % (max - min + 1) + min;
   }

   // Angle of the vector (dx, dy) on a 256-step circle
   public static final int atan2Angle(int dx, int dy) {
      if (dx == 0 && dy == 0) {
         return 0;
      } else {
         int absX = dx >= 0 ? dx : -dx;
         int absY = dy >= 0 ? dy : -dy;
         // The ratio of the smaller part to the larger, scaled by 4096, is matched against the arc
         // table, giving at most 32 within one octant. When y is the larger part the angle is
         // mirrored from 64.
         int angle = absX >= absY ? nearestIndex((absY << 12) / absX) : 64 - nearestIndex((absX << 12) / absY);
         // Quadrants are placed by sign: a negative x mirrors around 128 and a negative y mirrors
         // around 256.
         if (dx >= 0) {
            return dy >= 0 ? angle : 256 - angle;
         } else {
            return dy >= 0 ? 128 - angle : 128 + angle;
         }
      }
   }

   // Binary search for the arc table entry closest to the value
   public static final int nearestIndex(int value) {
      // Assumes Config.arcTable ascends over indices 0 to 32. Five passes, with steps 16 down to
      // 1, leave low and high bracketing the value, and a tie goes to low.
      int low = 0;
      int high = 32;
      int mid = 16;

      for(int step = 16; step > 0; step >>= 1) {
         if (Config.arcTable[mid] > value) {
            high = mid;
            mid -= step >> 1;
         } else {
            low = mid;
            mid += step >> 1;
         }
      }

      return Config.arcTable[high] - value < value - Config.arcTable[low] ? high : low;
   }

   public static final int scaleByCos(int value, int angle) {
      // Folds 0..256 into 0..64, so 160 becomes 96 and then 32. Angles outside 0..256 would index
      // outside the table.
      int reduced = angle;
      if (angle >= 128) {
         reduced = 256 - reduced;
      }

      if (reduced > 64) {
         reduced = 128 - reduced;
      }

      value = value * Config.cosTable[reduced] >> 12;
      // Angles between 64 and 192 are negated, so 160 returns the negated value for index 32.
      if (angle > 64 && angle < 192) {
         value = -value;
      }

      return value;
   }

   public static final int scaleBySin(int value, int angle) {
      int reduced = angle;
      if (angle >= 128) {
         reduced = 256 - reduced;
      }

      if (reduced > 64) {
         reduced = 128 - reduced;
      }

      value = value * Config.sinTable[reduced] >> 12;
      // Only angles past 128 are negated; 200 folds to 56 and is negated.
      if (angle > 128) {
         value = -value;
      }

      return value;
   }

   /**
    * Returns 8100 minus the square of the folded angle, in the range -8100..8100. Mode 1 gives
    * 8100 at 0 degrees, 0 at 90 and -8100 at 180. Mode 0 measures from 90 instead, giving 0 at 0
    * and 8100 at 90.
    */
   public static final int arcWeight(int mode, int degrees) {
      int sign = 1;

      while(degrees > 360) {
         degrees -= 360;
      }

      if (degrees >= 180) {
         degrees -= 180;
         sign = -1;
      }

      if (degrees > 90) {
         degrees = 180 - degrees;
         if (mode == 1) {
            sign *= -1;
         }
      }

      if (mode == 0) {
         degrees = 90 - degrees;
      }

      int weight = 90 * 90 - degrees * degrees;
      return sign * weight;
   }

   // Approximate length of the vector without a square root
   public static final int approxMagnitude(int dx, int dy) {
      int absX = dx >= 0 ? dx : -dx;
      int absY = dy >= 0 ? dy : -dy;
      int minAbs = absX > absY ? absY : absX;
      // Gives the larger part plus three eighths of the smaller: (10, 10) gives 20 - 5 - 2 + 1 =
      // 14, against a true length of about 14.1.
      dx = absX + absY - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 3);
      return dx;
   }

   public static final boolean rectsOverlap(short[] first, short[] second) {
      // Edges are inclusive, so touching rectangles overlap. A rectangle whose left equals its
      // right never overlaps anything.
      return first[0] != first[2] && second[0] != second[2] && first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1];
   }

   public static final void moveRect(short[] rect, int dx, int dy) {
      rect[0] += dx;
      rect[2] += dx;
      rect[1] += dy;
      rect[3] += dy;
   }

   public static final void fillBand(Graphics g, int color, int y, int height) {
      g.setClip(0, y, 240, height);
      g.setColor(color);
      g.fillRect(0, y, 240, height);
      g.setClip(0, 0, 240, 320);
   }

   public static final boolean rectContainsPoint(short[] rect, int x, int y) {
      return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
   }

   public static final void fillQuad(Graphics g, int x, int y, int width, int height, int argbColor) {
      int[] xPoints = new int[]{x, x + width, x + width, x};
      int[] yPoints = new int[]{y, y, y + height, y + height};
      // DirectGraphics honours the alpha byte of the ARGB colour, which Graphics.setColor does not
      // take.
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, argbColor);
   }

   /**
    * Reads bytes with the first one most significant and sign-extends lengths 1 and 2. With length
    * 2, the bytes FF FE build 0xFFFE and the short cast returns -2.
    */
   public static final int readBigEndianInt(byte[] data, int offset, int length) {
      int value = 0;
      int result = 0;

      for(int index = length - 1; index >= 0; --index) {
         int shift = length - index - 1 << 3;
         value |= data[offset + index] << shift & 255 << shift;
      }

      switch(length) {
      case 1:
         result = (byte)value;
         break;
      case 2:
         result = (short)value;
         break;
      default:
         result = value;
      }

      return result;
   }

   public static final void drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int color, int outlineColor) {
      if (text != null && text != "") {
         // The static block sets scrollText to an empty string, so this comparison works on the
         // first call.
         if (!scrollText.equals(text)) {
            scrollOffset = 0;
            scrollText = text;
         }

         g.setClip(x, y, width - 3, height);
         drawOutlinedText(g, text, x - scrollOffset, y, 20, color, outlineColor);
         // The text moves 6 pixels per call. Once all of it has passed, the offset becomes minus
         // the width, so the text re-enters from the right of the box.
         scrollOffset += 6;
         if (Config.font.stringWidth(text) < scrollOffset) {
            scrollOffset = -width;
         }

         g.setClip(0, 0, 240, 320);
      }
   }

   // Centred in its row; a text wider than the row scrolls
   public static final void drawOptionText(Graphics g, String text, int x, int y, int width, int height, int color, int outlineColor) {
      if (Config.font.stringWidth(text) > width) {
         drawScrollingText(g, text, x, y, width, height, color, outlineColor);
      } else {
         drawOutlinedText(g, text, x + width / 2, y, 17, color, outlineColor);
      }
   }

   public static final void rectUnion(short[] target, short[] other) {
      target[0] = target[0] < other[0] ? target[0] : other[0];
      target[1] = target[1] < other[1] ? target[1] : other[1];
      target[2] = target[2] > other[2] ? target[2] : other[2];
      target[3] = target[3] > other[3] ? target[3] : other[3];
   }

   public static final void drawDigitSprites(Graphics g, Image digits, String text, int[] position) {
      // The image is a strip of ten equal glyphs, 0 to 9. Element 0 of position is not read.
      int digitWidth = (digits.getWidth() + 1) / 10;
      int digitHeight = digits.getHeight();
      int x = position[1];
      int y = position[2];

      for(int i = 0; i < text.length(); ++i) {
         int digit = text.charAt(i) - 48;
         g.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
         // The strip is shifted left by the digit times the glyph width, so only that glyph falls
         // inside the one-cell clip. With a glyph width of 8, the 2 in "42" is drawn with the
         // strip at x - 8.
         g.drawImage(digits, x + i * digitWidth - digit * digitWidth, y, 20);
      }

      g.setClip(0, 0, 240, 320);
   }

   public static final short makeShort(byte high, byte low) {
      // The low byte is masked so its sign cannot fill the high bits: a high byte of 1 and a low
      // byte of -1 give 511.
      return (short)(high << 8 | low & 255);
   }

   public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
      if (x == -1) {
         x = (240 - Config.font.stringWidth(text)) / 2;
      }

      g.setFont(Config.font);
      // A negative outline colour skips the outline. Otherwise four copies, each offset by one
      // pixel, lie under the main text.
      if (outlineColor >= 0) {
         g.setColor(outlineColor);
         g.drawString(text, x + 1, y, anchor);
         g.drawString(text, x - 1, y, anchor);
         g.drawString(text, x, y + 1, anchor);
         g.drawString(text, x, y - 1, anchor);
      }

      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   // Steps along the line in fixed point; tile type 10 blocks it
   public static final boolean hasClearLine(int x1, int y1, int x2, int y2) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      // Takes two samples per 16-pixel tile along the longer axis, at least one, with 8 fractional
      // bits. From (0, 0) to (64, 0) this makes 8 steps, testing x = 8 through 64. The start tile
      // is never tested.
      int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
      steps = steps < 1 ? 1 : steps;
      int stepX = (dx << 8) / steps;
      int stepY = (dy << 8) / steps;
      int posX = x1 << 8;
      int posY = y1 << 8;

      for(int i = 0; i < steps; ++i) {
         posX += stepX;
         posY += stepY;
         if (GameCanvas.mapView.game.getTile((posX >> 8) / 16, (posY >> 8) / 16) == 10) {
            return false;
         }
      }

      return true;
   }

   public static final void drawSoftKeys(Graphics g, String title, String leftLabel, String rightLabel, int color, int outlineColor) {
      // Anchors are 33 for bottom-centre, 36 for bottom-left and 40 for bottom-right, all on y
      // 212. A null label is skipped.
      fillQuad(g, 0, 106, 240, 106, -817872832);
      drawOutlinedText(g, title, Config.titleX, Config.titleY, 33, color, outlineColor);
      if (leftLabel != null) {
         drawOutlinedText(g, leftLabel, 15, 212, 36, color, outlineColor);
      }

      if (rightLabel != null) {
         drawOutlinedText(g, rightLabel, 225, 212, 40, color, outlineColor);
      }

   }

   // Splits text at '|' and where a line would exceed the given width
   public static final String[] wrapText(String text, Font font, int maxWidth) {
      // "AB|C" yields "AB" and "C", and two bars in a row yield an empty line. A string that makes
      // no lines, such as an empty one, returns null rather than an empty array.
      Vector lines = new Vector(10, 5);
      int index = 0;
      StringBuffer line = new StringBuffer();
      int length = text.length();

      for(index = 0; index < length; ++index) {
         char ch = text.charAt(index);
         if (ch == 124) {
            lines.addElement(line.toString());
            line.delete(0, line.length());
         } else {
            int lineWidth = font.stringWidth(line.toString());
            if (lineWidth + font.charWidth(ch) > maxWidth) {
               lines.addElement(line.toString());
               line.delete(0, line.length());
            }

            line.append(ch);
         }
      }

      if (index == length && line.length() > 0) {
         lines.addElement(line.toString());
      }

      String[] result = null;
      int count = lines.size();
      if (count > 0) {
         result = new String[count];

         for(int i = 0; i < count; ++i) {
            result[i] = (String)lines.elementAt(i);
         }

         return result;
      } else {
         return result;
      }
   }

   public static final void drawLines(String[] lines, int x, int y, int color, int outlineColor, int anchor) {
      for(int i = 0; i < lines.length; ++i) {
         drawOutlinedText(GameCanvas.graphics, lines[i], x, y + Config.lineHeight * i, anchor, color, outlineColor);
      }

   }

   static {
      random = new Random();
      scrollOffset = 0;
      scrollText = "";
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(48);
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(65);
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(97);
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".length();
      new Vector(1);
   }
}
