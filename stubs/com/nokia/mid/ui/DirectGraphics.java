/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: fillPolygon with an ARGB colour, blended with its alpha
 * over what the MIDP Graphics already holds, scan line by scan line.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        for (int y = top; y < bottom; y++) {
            // Crossings of the scan line through the pixel centres (even-odd rule).
            int[] crossings = new int[nPoints];
            int count = 0;
            for (int i = 0; i < nPoints; i++) {
                int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                int x2 = xPoints[xOffset + (i + 1) % nPoints], y2 = yPoints[yOffset + (i + 1) % nPoints];
                if ((y1 <= y) != (y2 <= y)) {
                    crossings[count++] = x1 + (int) ((long) (x2 - x1) * (2 * (y - y1) + 1) / (2 * (y2 - y1)));
                }
            }
            java.util.Arrays.sort(crossings, 0, count);
            for (int i = 0; i + 1 < count; i += 2) {
                fillSpan(crossings[i], y, crossings[i + 1] - crossings[i], argbColor);
            }
        }
    }

    private void fillSpan(int x, int y, int width, int argb) {
        int alpha = argb >>> 24;
        if (width <= 0 || alpha == 0) {
            return;
        }
        if (alpha == 255) {
            int color = g.getColor();
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, width, 1);
            g.setColor(color);
            return;
        }
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        g.drawImage(Image.createRGBImage(row, width, 1, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
