/*
 * Loads one level's map from a packed resource into three byte grids of mapWidth by mapHeight
 * cells, and answers tile reads and edits on them. load reads the stream forward only: it skips to
 * the level's chunk, reads the grids, then reads the chosen back and front tileset entries, and
 * finally loads or releases sprite modules so that the held set matches the modules those tilesets
 * name. The static entities array and dirtyBits bit set persist across loads, so a module used by
 * two levels in a row is read once. setTile records each change in the static undo log before
 * writing it.
 */
package unnamed;

import java.io.DataInputStream;

public final class GameMap {

    public int pixelWidth;
    public int pixelHeight;
    public int mapWidth;
    public int mapHeight;
    public int layerCount = 3;

    public byte[] backLayer;
    public byte[] frontLayer;
    public byte[] tileLayer;

    /**
     * Lazily created by getInstance; the constructor is private, so that is the only way to get
     * one.
     */
    private static GameMap instance;

    public static SpriteModule[] entities;
    // The sprite modules of the maps' tiles, counted apart from the level's actors.
    public static int moduleCount;
    /**
     * One bit per sprite module, set while that module is held in entities; module i is bit i%64
     * of word i/64.
     */
    public static long[] dirtyBits;

    public byte count1;
    public short[] ids1;
    public short[][] idLists1;
    public byte[] backTiles;  // 2 bytes per entry
    public byte[] backFrames;  // 2 bytes per entry

    public byte count2;
    public short[] ids2;
    public short[][] idLists2;
    public byte[] frontTiles;  // 2 bytes per entry
    public byte[] frontFrames;  // 2 bytes per entry

    public static byte tileScaleX;  // tile width in pixels
    public static byte tileScaleY;  // tile height in pixels

    public static int lastTileFlags;  // flags from last getTile() call (tile & 0xf0)

    /**
     * Four ints per edit (layer type, x, y, previous value), so the array holds 250 edits;
     * undoCount counts ints, not edits.
     */
    public static int[] undoLog = new int[1000];
    public static int undoCount;

    private GameMap() {
    }

    public static final GameMap getInstance() {
        if (instance == null) {
            instance = new GameMap();
        }
        return instance;
    }

    public final void load(int levelIndex, String path) {
        DataInputStream inputStream = null;
        try {
            inputStream = new DataInputStream("".getClass().getResourceAsStream(path));
            moduleCount = inputStream.readShort();
            // Both arrays are sized from the first file's module count only and then reused; for
            // 100 modules dirtyBits gets 100/64+1 = 2 longs.
            if (dirtyBits == null) {
                dirtyBits = new long[moduleCount / 64 + 1];
                entities = new SpriteModule[moduleCount];
            }
            // Scratch bit sets for this load: modules named by either tileset, and those to drop
            // and to add relative to dirtyBits.
            long[] usedIndicesV = new long[dirtyBits.length];
            long[] removedIndicesV = new long[dirtyBits.length];
            long[] addedIndicesV = new long[dirtyBits.length];

            // The layer chunk table is read only to move past it; its offsets are not used.
            int numLayerChunks = inputStream.readByte();
            int[] layerChunkOffsets = new int[numLayerChunks + 1];
            for (int i = 0; i < layerChunkOffsets.length; i++) {
                layerChunkOffsets[i] = inputStream.readInt();
            }

            int numDataChunks = inputStream.readByte();
            int[] dataChunkOffsets = new int[numDataChunks + 1];
            for (int i = 0; i < dataChunkOffsets.length; i++) {
                dataChunkOffsets[i] = inputStream.readInt();
            }

            // skip moves forward from the current position, so the offsets count from the end of
            // the offset table; this lands on the start of levelIndex's chunk.
            inputStream.skip(dataChunkOffsets[levelIndex]);

            // Only the low 8 bits are kept, so each dimension is 0 to 255 cells.
            mapWidth = (short) (inputStream.readShort() & 255);
            mapHeight = (short) (inputStream.readShort() & 255);
            tileScaleX = inputStream.readByte();
            tileScaleY = inputStream.readByte();
            pixelWidth = (short) (mapWidth * tileScaleX);
            pixelHeight = (short) (mapHeight * tileScaleY);

            byte backTileset = inputStream.readByte();
            byte frontTileset = inputStream.readByte();
            backLayer = new byte[mapWidth * mapHeight];
            inputStream.readFully(backLayer);
            frontLayer = new byte[mapWidth * mapHeight];
            inputStream.readFully(frontLayer);
            tileLayer = new byte[mapWidth * mapHeight];
            inputStream.readFully(tileLayer);

            this.remapTiles();

            // Moves from the end of this level's chunk to the end of the last chunk, which relies
            // on the fields read above filling the chunk exactly.
            inputStream.skip(dataChunkOffsets[numDataChunks] - dataChunkOffsets[levelIndex + 1]);

            int numIndexChunks = inputStream.readByte() & 255;
            int[] indexChunkOffsets = new int[numIndexChunks + 1];
            for (int i = 0; i < indexChunkOffsets.length; i++) {
                indexChunkOffsets[i] = inputStream.readInt();
            }

            // Same chunk scheme as the levels: offset table, skip to the chosen entry, read it,
            // skip the rest.
            inputStream.skip(indexChunkOffsets[backTileset]);

            count1 = inputStream.readByte();
            ids1 = new short[count1];
            idLists1 = new short[count1][];
            for (int i = 0; i < count1; i++) {
                ids1[i] = inputStream.readShort();
                // Marks module ids1[i] as needed; for example id 70 sets bit 6 of word 1.
                usedIndicesV[ids1[i] / 64] = usedIndicesV[ids1[i] / 64] | (1L << (ids1[i] % 64));
            }
            for (int i = 0; i < count1; i++) {
                short count = inputStream.readShort();
                idLists1[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    idLists1[i][j] = inputStream.readShort();
                }
            }

            // The count byte is read as unsigned and doubled because each entry is 2 bytes; a
            // count of 200 gives 400 bytes.
            backTiles = new byte[(inputStream.readByte() & 255) << 1];
            inputStream.readFully(backTiles);

            this.backFrames = new byte[(inputStream.readByte() & 255) << 1];
            inputStream.readFully(this.backFrames);

            inputStream.skip(indexChunkOffsets[numIndexChunks] - indexChunkOffsets[backTileset + 1]);

            int numIndexChunks2 = inputStream.readByte() & 255;
            int[] indexChunkOffsets2 = new int[numIndexChunks2 + 1];
            for (int i = 0; i < indexChunkOffsets2.length; i++) {
                indexChunkOffsets2[i] = inputStream.readInt();
            }

            inputStream.skip(indexChunkOffsets2[frontTileset]);

            count2 = inputStream.readByte();
            ids2 = new short[count2];
            idLists2 = new short[count2][];
            for (int i = 0; i < count2; i++) {
                ids2[i] = inputStream.readShort();
                usedIndicesV[ids2[i] / 64] = usedIndicesV[ids2[i] / 64] | (1L << (ids2[i] % 64));
            }
            for (int i = 0; i < count2; i++) {
                short count = inputStream.readShort();
                idLists2[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    idLists2[i][j] = inputStream.readShort();
                }
            }

            this.frontTiles = new byte[(inputStream.readByte() & 255) << 1];
            inputStream.readFully(this.frontTiles);

            frontFrames = new byte[(inputStream.readByte() & 255) << 1];
            inputStream.readFully(frontFrames);

            inputStream.skip(indexChunkOffsets2[numIndexChunks2] - indexChunkOffsets2[frontTileset + 1]);

            // One start offset per module plus one end offset, so module i's block is offsets[i+1]
            // - offsets[i] bytes long.
            int[] entityDataOffsets = new int[moduleCount + 1];
            for (int i = 0; i < entityDataOffsets.length; i++) {
                entityDataOffsets[i] = inputStream.readInt();
            }

            for (int i = 0; i < dirtyBits.length; i++) {
                // removed keeps bits held but no longer used, added keeps bits used but not held;
                // dirtyBits then gains added and loses removed. For dirty 0110 and used 0011: xor
                // 0101, removed 0100, added 0001, new dirty 0011.
                removedIndicesV[i] = (dirtyBits[i] ^ usedIndicesV[i]) & dirtyBits[i];
                addedIndicesV[i] = (dirtyBits[i] ^ usedIndicesV[i]) & usedIndicesV[i];
                dirtyBits[i] = dirtyBits[i] | addedIndicesV[i];
                dirtyBits[i] = dirtyBits[i] & (~removedIndicesV[i]);
            }
            // All releases happen before any read, and the read loop must run in index order
            // because module blocks follow one another in the stream and are read or skipped in
            // turn.
            for (int i = 0; i < moduleCount; i++) {
                if ((removedIndicesV[i / 64] & (1L << (i % 64))) != 0) {
                    entities[i].release();
                }
            }
            for (int i = 0; i < moduleCount; i++) {
                if ((addedIndicesV[i / 64] & (1L << (i % 64))) != 0) {
                    entities[i] = SpriteModule.read(inputStream);
                    // Modules are prepared here only once GameCanvas.fullScreenDone is set;
                    // otherwise they are left as read.
                    if (GameCanvas.fullScreenDone) {
                        entities[i].prepare(true);
                    }
                } else {
                    inputStream.skip(entityDataOffsets[i + 1] - entityDataOffsets[i]);
                }
            }
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rewrites tileLayer values in two else-if chains; no key of the second chain is an output of
     * the first, so each cell changes at most once and unlisted values stay as they are. Outputs
     * such as (byte)134 are negative bytes with bit 7 set, which getTile splits off: 134 is 0x86,
     * so getTile returns 6 and sets lastTileFlags to 128.
     */
    public final void remapTiles() {
        for (int i = 0; i < tileLayer.length; i++) {
            if (tileLayer[i] == 6) {
                tileLayer[i] = 6;
            } else if (tileLayer[i] == 5) {
                tileLayer[i] = 5;
            } else if (tileLayer[i] == 4) {
                tileLayer[i] = 4;
            } else if (tileLayer[i] == 20) {
                tileLayer[i] = (byte) 134;
            } else if (tileLayer[i] == 21) {
                tileLayer[i] = (byte) 133;
            } else if (tileLayer[i] == 22) {
                tileLayer[i] = (byte) 132;
            }
            if (tileLayer[i] == 9) {
                tileLayer[i] = 9;
            } else if (tileLayer[i] == 8) {
                tileLayer[i] = 8;
            } else if (tileLayer[i] == 17) {
                tileLayer[i] = (byte) 137;
            } else if (tileLayer[i] == 18) {
                tileLayer[i] = (byte) 136;
            } else if (tileLayer[i] == 10) {
                tileLayer[i] = 12;
            } else if (tileLayer[i] == 19) {
                tileLayer[i] = (byte) 140;
            } else if (tileLayer[i] == 0) {
                tileLayer[i] = 0;
            } else if (tileLayer[i] == 12) {
                tileLayer[i] = 10;
            } else if (tileLayer[i] == 15) {
                tileLayer[i] = 1;
            } else if (tileLayer[i] == 7) {
                tileLayer[i] = 7;
            } else if (tileLayer[i] == 14) {
                tileLayer[i] = 17;
            } else if (tileLayer[i] == 1) {
                tileLayer[i] = 11;
            } else if (tileLayer[i] == 13) {
                tileLayer[i] = 14;
            } else if (tileLayer[i] == 3) {
                tileLayer[i] = 2;
            }
        }
    }

    /**
     * Nulls the grids and tileset data; with deallocateEntities it also releases and nulls every
     * held module.
     */
    public final void clear(boolean deallocateEntities) {
        mapHeight = 0;
        mapWidth = 0;
        tileLayer = null;
        frontLayer = null;
        backLayer = null;
        ids1 = null;
        backTiles = null;
        backFrames = null;
        count1 = 0;
        ids2 = null;
        frontTiles = null;
        frontFrames = null;
        count2 = 0;
        if (deallocateEntities) {
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null) {
                    entities[i].release();
                    entities[i] = null;
                }
            }
        }
        System.gc();
    }

    public final int getTile(int x, int y) {
        // Outside the map the result is 15 once a map is loaded and 0 when none is, and
        // lastTileFlags keeps its previous value.
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            if (tileLayer == null) {
                return 0;
            }
            return 15;
        }
        // 240 is 0xF0, so the flags hold bits 4-7 while the result keeps bits 0-6; bits 4-6 appear
        // in both.
        lastTileFlags = tileLayer[mapWidth * y + x] & 240;
        return tileLayer[mapWidth * y + x] & 127;
    }

    public final void fillRect(short[] rect, int tileVal, boolean fill) {
        // Converts the caller's pixel rectangle to tile units in place by a fixed 16, so the
        // caller's array is changed; {32,16,64,48} becomes {2,1,4,3}.
        rect[0] = (short) (rect[0] / 16);
        rect[2] = (short) (rect[2] / 16);
        rect[1] = (short) (rect[1] / 16);
        rect[3] = (short) (rect[3] / 16);
        int index = rect[1] * mapWidth + rect[0];
        // Rows run to rect[3] inclusive but columns stop before rect[2]; with {2,1,4,3} the cells
        // in columns 2-3 of rows 1-3 are written. Callers must keep the rectangle inside the map,
        // as indices are not checked.
        for (int y = rect[1]; y <= rect[3]; y++) {
            int i2 = index;
            for (int x = rect[0]; x < rect[2]; x++) {
                // With fill false the cell becomes 0 and tileVal is ignored.
                if (fill) {
                    tileLayer[i2] = (byte) tileVal;
                } else {
                    tileLayer[i2] = 0;
                }
                i2++;
            }
            index += mapWidth;
        }
    }

    /**
     * Layer type 2 is tileLayer, 0 is backLayer and 1 is frontLayer.
     */
    public final boolean setTile(int layerType, int x, int y, int newVal) {
        byte currentVal = 0;
        int index = y * mapWidth + x;
        if (layerType == 2) {
            currentVal = tileLayer[index];
        } else if (layerType == 0) {
            currentVal = backLayer[index];
        } else if (layerType == 1) {
            currentVal = frontLayer[index];
        }
        // An unchanged cell logs nothing and returns false, so the undo log holds only real
        // changes.
        if (currentVal == newVal) {
            return false;
        }
        // The old value is logged before the write so that it can be restored.
        undoLog[undoCount + 0] = layerType;
        undoLog[undoCount + 1] = x;
        undoLog[undoCount + 2] = y;
        undoLog[undoCount + 3] = currentVal;
        undoCount += 4;
        if (layerType == 2) {
            tileLayer[index] = (byte) newVal;
        } else if (layerType == 0) {
            backLayer[index] = (byte) newVal;
        } else if (layerType == 1) {
            frontLayer[index] = (byte) newVal;
        }
        return true;
    }
}
