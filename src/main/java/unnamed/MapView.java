/*
 * Draws a 16-pixel tile map through an off-screen image that acts as a ring buffer in both
 * directions. updateView works out which tile columns and rows the camera covers and asks
 * redrawRegion to repaint only the strips that came into view since the last call. paint then
 * copies the visible part of the ring to the screen, splitting it where it wraps. setMap turns on
 * a scaled mode for flag 2 or 4, where camera positions are rescaled, a scrolling background image
 * is drawn and the front layer is drawn straight to the screen by drawLayer. initBuffer must run
 * before any drawing, since the other methods use the buffer and its size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    public GameMap game;
    public static int bufferWidth;
    public static int bufferHeight;
    public static Image buffer;
    public static Graphics bufferGraphics;
    /**
     * Tile range already present in the buffer, ends inclusive; updateView compares against it to
     * find newly exposed strips.
     */
    public static int lastStartCol;
    public static int lastEndCol;
    public static int lastStartRow;
    public static int lastEndRow;
    /**
     * Set by setMap; when true, camera coordinates are mapped from the map's pixel size onto
     * scaledWidth by scaledHeight before tiles and buffer positions are chosen.
     */
    public static boolean scaled;
    public static int scaledWidth;
    public static int scaledHeight;
    /**
     * Layer numbers that decide which source redrawRegion reads for a layer: the back layer, the
     * front layer, or getTile.
     */
    public static byte layerFirst = 0;
    public static byte layerSecond = 1;
    public static byte layerComputed = 2;
    /**
     * When false, paint skips the buffer and draws the tiles directly with drawLayer.
     */
    public static boolean useBuffer = true;
    public static short[] mapSizes;
    public static short[] mapViewports;
    public static String[] mapBackgroundNames;
    public static Image backgroundImage;
    public static short backgroundY;
    public static short backgroundX;
    public static int backgroundOffset;

    static {
        // Width and height pairs per map id, read at mapId * 2; there are eight pairs.
        mapSizes = new short[]{880, 304, 880, 368, 0, 0, 480, 336, 480, 336, 0, 0, 640, 336, 0, 0};
        // Per map id, the y position given to the background image, whose anchor in drawBackground
        // is its bottom edge.
        mapViewports = new short[]{400, 400, 0, 272, 320, 0, 272, 0};
        mapBackgroundNames = new String[]{"midlayer0", "midlayer0", "", "midlayer1", "midlayer3", "", "midlayer1", ""};
    }

    public MapView(GameMap map) {
        game = map;
    }

    /**
     * The buffer gets spare space beyond the screen so that tiles cut by both edges fit. A
     * 240-pixel width, a multiple of 16, gives 256, while 220 gives (13 + 2) * 16 = 240. Heights
     * that are multiples of 16 get two spare rows instead of one.
     */
    public static final void initBuffer() {
        if ((Config.screenWidth % 16) == 0) {
            bufferWidth = Config.screenWidth + 16;
        } else {
            bufferWidth = ((Config.screenWidth / 16) + 2) * 16;
        }
        if ((Config.screenHeight % 16) == 0) {
            bufferHeight = Config.screenHeight + 32;
        } else {
            bufferHeight = ((Config.screenHeight / 16) + 2) * 16;
        }
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    public final void updateView(int cameraX, int cameraY, boolean forceRedraw) {
        if (Assert.collisionView) {
            return;
        }
        if (scaled) {
            // Rescale into the scaled area: e.g. pixelWidth 1600, screen 240 and scaledWidth 880
            // map camera x 680 to 680 * 640 / 1360 = 320.
            cameraX = (cameraX * (scaledWidth - Config.screenWidth)) / (game.pixelWidth - Config.screenWidth);
            cameraY = (cameraY * (scaledHeight - Config.screenHeight)) / (game.pixelHeight - Config.screenHeight);
        }
        int startCol = cameraX / 16;
        // Columns round the screen width up to whole tiles; with a 240-pixel screen and camera x
        // 40 this gives columns 2 to 17, covering the partial tile at each edge.
        int endCol = startCol + ((Config.screenWidth + 16 - 1) / 16);
        int startRow = cameraY / 16;
        // Rows take the screen's whole-tile count plus one extra row below.
        int endRow = startRow + (Config.screenHeight / 16) + 1;
        // A forced redraw repaints the whole visible range and records it, so the strip checks
        // below then find no change.
        if (forceRedraw) {
            redrawRegion(startCol, startRow, endCol, endRow);
            lastStartCol = startCol;
            lastStartRow = startRow;
            lastEndCol = endCol;
            lastEndRow = endRow;
        }
        if (lastStartCol != startCol || lastEndCol != endCol) {
            int redrawStart;
            int redrawEnd;
            // Moving right repaints only the columns past the old right end; moving left repaints
            // from the new left end up to the old left end. E.g. old 2 to 17 and new 3 to 18
            // repaints column 18 alone.
            if (lastStartCol < startCol) {
                redrawStart = lastEndCol + 1;
                redrawEnd = endCol;
            } else {
                redrawStart = startCol;
                redrawEnd = lastStartCol - 1;
            }
            redrawRegion(redrawStart, startRow, redrawEnd, endRow);
            lastStartCol = startCol;
            lastEndCol = endCol;
        }
        // Rows are checked after columns and use the updated column range, so a diagonal move
        // repaints both strips.
        if (lastStartRow != startRow || lastEndRow != endRow) {
            int redrawStart;
            int redrawEnd;
            if (lastStartRow < startRow) {
                redrawStart = lastEndRow + 1;
                redrawEnd = endRow;
            } else {
                redrawStart = startRow;
                redrawEnd = lastStartRow - 1;
            }
            redrawRegion(startCol, redrawStart, endCol, redrawEnd);
            lastStartRow = startRow;
            lastEndRow = endRow;
        }
    }

    // Draws the given tiles into the off-screen buffer, which wraps around like a ring.
    public final void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
        int cellValue = 0;
        // Clamp the inclusive range to the map.
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol >= game.mapWidth) {
            endCol = game.mapWidth - 1;
        }
        if (endRow >= game.mapHeight) {
            endRow = game.mapHeight - 1;
        }
        // Each tile lands at its map position modulo the buffer size, which lets updateView add
        // strips without moving what is already drawn.
        int drawY = (startRow * 16) % bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int drawX = (startCol * 16) % bufferWidth;
            for (int col = startCol; col <= endCol; col++) {
                // The source array is chosen by the layer selector fields, while the drawing
                // branch below is chosen by the literal layer number 0, 1 or 2.
                for (int layer = 0; layer < game.layerCount; layer++) {
                    int idx = (game.mapWidth * row) + col;
                    if (layer == layerFirst) {
                        cellValue = game.backLayer[idx];
                        // Values below -1 are reduced to their low byte (0 to 255), while -1 stays
                        // negative and marks an empty cell.
                        if (cellValue < -1) {
                            cellValue &= 0xff;
                        }
                    } else if (layer == layerSecond) {
                        cellValue = game.frontLayer[idx];
                        if (cellValue < -1) {
                            cellValue &= 0xff;
                        }
                    } else if (layer == layerComputed) {
                        cellValue = game.getTile(col, row);
                    }
                    if (cellValue >= 0) {
                        if (layer == 0) {
                            try {
                                // Two lookups: backTiles holds a (tile index, flag) pair per cell
                                // value and backFrames a (sprite set, frame) pair per tile index;
                                // e.g. cell 3 reads backTiles[6] and [7], and tile 5 then reads
                                // backFrames[10] and [11].
                                int tileIndex = game.backTiles[cellValue << 1] & 0xff;
                                byte tileFlag = game.backTiles[(cellValue << 1) + 1];
                                int mapIdx = tileIndex << 1;
                                byte spriteSetIdx = game.backFrames[mapIdx++];
                                int spriteIdx = game.backFrames[mapIdx] & 0xff;
                                GameMap.entities[spriteSetIdx].drawFrame(bufferGraphics, spriteIdx, drawX, drawY, 20, tileFlag);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (layer == 1) {
                            // In scaled mode the front layer is left out of the buffer because
                            // paint draws it directly over the background.
                            if (!scaled) {
                                int tileIndex = game.frontTiles[cellValue << 1] & 0xff;
                                byte tileFlag = game.frontTiles[(cellValue << 1) + 1];
                                int mapIdx = tileIndex << 1;
                                byte spriteSetIdx = game.frontFrames[mapIdx++];
                                int spriteIdx = game.frontFrames[mapIdx] & 0xff;
                                GameMap.entities[spriteSetIdx].drawFrame(bufferGraphics, spriteIdx, drawX, drawY, 20, tileFlag);
                            }
                        } else if (layer == 2 && Assert.showCollision) {
                            drawCellMarker(cellValue, drawX, drawY, row);
                        }
                    } else if (layer == 0) {
                        bufferGraphics.setColor(0);
                        bufferGraphics.setClip(drawX, drawY, 16, 16);
                        bufferGraphics.fillRect(drawX, drawY, 16, 16);
                    }
                }
                drawX += 16;
                // Wrap to the buffer's left edge, matching the modulo used for the starting
                // position.
                if (drawX >= bufferWidth) {
                    drawX -= bufferWidth;
                }
            }
            drawY += 16;
            if (drawY >= bufferHeight) {
                drawY -= bufferHeight;
            }
        }
    }

    /**
     * Fills a 15-by-15 square inside the 16-pixel cell for the listed collision codes, leaving a
     * one-pixel gap that reads as a grid; other codes draw nothing. The last argument, which
     * redrawRegion passes as the row number, is printed for codes 3 and 10.
     */
    public final void drawCellMarker(int cellValue, int drawX, int drawY, int layerData) {
        // Reset the clip, since the black fill in redrawRegion narrows it to a single cell.
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        switch (cellValue) {
            case 1:
                bufferGraphics.setColor(1193046);
                bufferGraphics.fillRect(drawX, drawY, 15, 15);
                return;
            case 3:
                bufferGraphics.setColor(255);
                bufferGraphics.fillRect(drawX, drawY, 15, 15);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(layerData), drawX, drawY, 20);
                return;
            case 4:
            case 5:
            case 6:
                bufferGraphics.setColor(291);
                bufferGraphics.fillRect(drawX, drawY, 15, 15);
                return;
            case 8:
            case 9:
                bufferGraphics.setColor(16715270);
                bufferGraphics.fillRect(drawX, drawY, 15, 15);
                return;
            case 10:
                bufferGraphics.setColor(65280);
                bufferGraphics.fillRect(drawX, drawY, 15, 15);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(layerData), drawX, drawY, 20);
                return;
            case 12:
                bufferGraphics.setColor(16776966);
                bufferGraphics.fillRect(drawX, drawY, 15, 15);
                return;
            case 17:
                bufferGraphics.setColor(255);
                bufferGraphics.fillRect(drawX, drawY, 15, 15);
                return;
            default:
                return;
        }
    }

    public final void paint(Graphics graphics, int viewX, int viewY) {
        // Collision view replaces the whole map picture with a flat fill and the coded cells.
        if (Assert.collisionView) {
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setColor(10461087);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            drawCellLabels(viewX, viewY, graphics);
            return;
        }
        int scaledStartY = 0;
        int scaledEndY = 0;
        int renderX = viewX;
        int renderY = viewY;
        int startX;
        int endX;
        if (scaled) {
            renderX = (viewX * (scaledWidth - Config.screenWidth)) / (game.pixelWidth - Config.screenWidth);
            renderY = (viewY * (scaledHeight - Config.screenHeight)) / (game.pixelHeight - Config.screenHeight);
            // Source positions are the render position modulo the buffer; when the end value is
            // not greater than the start, the screen-wide slice crosses the buffer's seam.
            startX = renderX % bufferWidth;
            endX = (renderX + Config.screenWidth) % bufferWidth;
        } else {
            startX = renderX % bufferWidth;
            endX = (renderX + Config.screenWidth) % bufferWidth;
        }
        if (scaled) {
            // At or past the bottom of the scaled area, the source row is pinned to the last full
            // screen and the end to 0, so the wrapped second part has zero height.
            if (renderY >= scaledHeight - Config.screenHeight) {
                scaledStartY = (scaledHeight - Config.screenHeight) % bufferHeight;
                scaledEndY = 0;
            } else {
                scaledStartY = renderY % bufferHeight;
                scaledEndY = (renderY + Config.screenHeight) % bufferHeight;
            }
        } else {
            scaledStartY = renderY % bufferHeight;
            scaledEndY = (renderY + Config.screenHeight) % bufferHeight;
        }
        // The buffer wraps around, so the visible area may be split into up to four parts.
        if (!useBuffer) {
            drawLayer(graphics, (short) (viewY / 16), (short) (viewX / 16), (byte) (viewY % 16), (byte) (viewX % 16));
        } else if (scaledEndY > scaledStartY) {
            if (endX > startX) {
                drawImageRegion(graphics, startX, scaledStartY, Config.screenWidth, Config.screenHeight, 0, 0);
            } else {
                drawImageRegion(graphics, startX, scaledStartY, Config.screenWidth - endX, Config.screenHeight, 0, 0);
                drawImageRegion(graphics, 0, scaledStartY, endX, Config.screenHeight, 0 + (Config.screenWidth - endX), 0);
            }
        } else if (endX > startX) {
            drawImageRegion(graphics, startX, scaledStartY, Config.screenWidth, Config.screenHeight - scaledEndY, 0, 0);
            drawImageRegion(graphics, startX, 0, Config.screenWidth, scaledEndY, 0, 0 + (Config.screenHeight - scaledEndY));
        } else {
            drawImageRegion(graphics, startX, scaledStartY, Config.screenWidth - endX, Config.screenHeight - scaledEndY, 0, 0);
            drawImageRegion(graphics, startX, 0, Config.screenWidth - endX, scaledEndY, 0, 0 + (Config.screenHeight - scaledEndY));
            drawImageRegion(graphics, 0, scaledStartY, endX, Config.screenHeight - scaledEndY, 0 + (Config.screenWidth - endX), 0);
            drawImageRegion(graphics, 0, 0, endX, scaledEndY, 0 + (Config.screenWidth - endX), 0 + (Config.screenHeight - scaledEndY));
        }
        // Order matters in scaled mode: the buffered back layer first, then the background image,
        // then the front layer on top.
        drawBackground(graphics);
        if (scaled) {
            drawLayer(graphics, (short) (viewY / 16), (short) (viewX / 16), (byte) (viewY % 16), (byte) (viewX % 16));
        }
    }

    /**
     * Draws up to 21 rows and 16 columns starting at the given tile, shifted up and left by the
     * sub-tile offsets, spacing tiles by GameMap.tileScaleX and tileScaleY. Rows above the map are
     * skipped and drawing stops at the map's bottom; a column past the right edge ends that row.
     */
    private void drawLayer(Graphics graphics, int startRow, int startCol, int offsetY, int offsetX) {
        int cellValue = 0;
        int rowEnd = startRow + 20;
        int colEnd = startCol + 15;
        for (int row = startRow; row <= rowEnd; row++) {
            if (row < 0) {
                continue;
            } else if (row >= game.mapHeight) {
                return;
            } else {
                for (int col = startCol; col <= colEnd; col++) {
                    if (col < 0) {
                        continue;
                    } else if (col >= game.mapWidth) {
                        break;
                    } else {
                        int drawX = ((col - startCol) * GameMap.tileScaleX) - offsetX;
                        int drawY = ((row - startRow) * GameMap.tileScaleY) - offsetY;
                        cellValue = game.backLayer[(game.mapWidth * row) + col];
                        // Here any value other than -1 is reduced to its low byte.
                        if (cellValue != -1) {
                            cellValue &= 0xff;
                        }
                        // Back tiles are drawn only when not scaled, since paint draws this
                        // method's output after the buffer, which already holds them.
                        if (!scaled && cellValue > -1) {
                            int tileIndex = game.backTiles[cellValue << 1];
                            byte tileFlag = game.backTiles[(cellValue << 1) + 1];
                            byte spriteSetIdx = game.backFrames[tileIndex << 1];
                            int spriteIdx = game.backFrames[(tileIndex << 1) + 1];
                            GameMap.entities[spriteSetIdx].drawFrame(graphics, spriteIdx, drawX, drawY, 20, tileFlag);
                        }
                        cellValue = game.frontLayer[(game.mapWidth * row) + col];
                        if (cellValue != -1) {
                            cellValue &= 0xff;
                        }
                        if (cellValue > -1) {
                            int tileIndex = game.frontTiles[cellValue << 1] & 0xff;
                            byte tileFlag = game.frontTiles[(cellValue << 1) + 1];
                            byte spriteSetIdx = game.frontFrames[tileIndex << 1];
                            int spriteIdx = game.frontFrames[(tileIndex << 1) + 1] & 0xff;
                            GameMap.entities[spriteSetIdx].drawFrame(graphics, spriteIdx, drawX, drawY, 20, tileFlag);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws coded cells of the visible area straight to the screen for the collision view, each at
     * its map position minus the view position. The tile range also includes the column and row
     * cut by the right and bottom edges. Codes 4 to 9 show their own number, code 10 shows the
     * column number, and other codes besides 17 draw nothing.
     */
    public final void drawCellLabels(int viewX, int viewY, Graphics graphics) {
        int startCol = viewX / 16;
        int endCol = (viewX + Config.screenWidth) / 16;
        int startRow = viewY / 16;
        int endRow = (viewY + Config.screenHeight) / 16;
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                int drawX = col * 16;
                int drawY = row * 16;
                graphics.setClip(0, 0, bufferWidth, bufferHeight);
                switch (game.getTile(col, row)) {
                    case 4:
                        graphics.setColor(16777184);
                        graphics.fillRect(drawX - viewX, drawY - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(4), drawX - viewX, drawY - viewY, 20);
                        break;
                    case 5:
                        graphics.setColor(16773120);
                        graphics.fillRect(drawX - viewX, drawY - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(5), drawX - viewX, drawY - viewY, 20);
                        break;
                    case 6:
                        graphics.setColor(1044704);
                        graphics.fillRect(drawX - viewX, drawY - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(6), drawX - viewX, drawY - viewY, 20);
                        break;
                    case 7:
                        graphics.setColor(61632);
                        graphics.fillRect(drawX - viewX, drawY - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(7), drawX - viewX, drawY - viewY, 20);
                        break;
                    case 8:
                        graphics.setColor(65504);
                        graphics.fillRect(drawX - viewX, drawY - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(8), drawX - viewX, drawY - viewY, 20);
                        break;
                    case 9:
                        graphics.setColor(65472);
                        graphics.fillRect(drawX - viewX, drawY - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(9), drawX - viewX, drawY - viewY, 20);
                        break;
                    case 10:
                        if ((GameCanvas.mapView.game.getTile(col, row) & 64) == 64) {
                            graphics.setColor(11141290);
                            graphics.fillRect(drawX - viewX, drawY - viewY, 15, 15);
                        } else {
                            graphics.setColor(11141120);
                            graphics.fillRect(drawX - viewX, drawY - viewY, 15, 15);
                        }
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(col), drawX - viewX, drawY - viewY, 20);
                        break;
                    case 17:
                        graphics.setColor(65262);
                        graphics.fillRect(drawX - viewX, drawY - viewY, 15, 15);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the buffer rectangle at (srcX, srcY) at (destX, destY) by clipping to the destination
     * and drawing the whole buffer shifted by the difference; anchor 20 is TOP|LEFT. E.g. source x
     * 100 to destination 0 draws the buffer at x -100.
     */
    public static final void drawImageRegion(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(buffer, destX - srcX, destY - srcY, 20);
    }

    /**
     * mapId indexes all three per-map tables, each of which has eight entries per map id, so it
     * must be 0 to 7 in scaled mode.
     */
    public static final void setMap(int mapId) {
        if (GameCanvas.hasFlag((byte) 2) || GameCanvas.hasFlag((byte) 4)) {
            scaled = true;
            scaledWidth = mapSizes[mapId << 1];
            scaledHeight = mapSizes[(mapId << 1) + 1];
            loadBackground(mapId);
            backgroundY = mapViewports[mapId];
            return;
        }
        scaled = false;
        // Outside scaled mode the background image is released; drawBackground checks the same
        // flags, so it draws nothing then.
        backgroundImage = null;
    }

    private static void loadBackground(int mapId) {
        backgroundImage = DrawUtil.loadImage(mapBackgroundNames[mapId]);
    }

    // Draws the background twice side by side so that it scrolls without gaps.
    public static final void drawBackground(Graphics graphics) {
        if (GameCanvas.hasFlag((byte) 2) || GameCanvas.hasFlag((byte) 4)) {
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            int scrollBaseY = 0;
            // With flag 4 the background stays fixed vertically; otherwise it moves up as the
            // camera moves down.
            if (!GameCanvas.hasFlag((byte) 4)) {
                scrollBaseY = Camera.cameraY;
            }
            if (GameCanvas.sceneId != 2) {
                // Anchor 36 is BOTTOM|LEFT, so backgroundY is the image's bottom edge on screen.
                graphics.drawImage(backgroundImage, backgroundX + backgroundOffset, backgroundY - scrollBaseY, 36);
                // The second copy goes one image width to the left for a non-negative offset and
                // to the right for a negative one, filling the gap the shift opens: with width 300
                // and offset 40, the copies start at backgroundX plus 40 and plus -260.
                int xOffset = backgroundOffset < 0 ? -1 : 1;
                graphics.drawImage(backgroundImage, (backgroundX + backgroundOffset) - (xOffset * backgroundImage.getWidth()), backgroundY - scrollBaseY, 36);
            }
        }
    }
}
