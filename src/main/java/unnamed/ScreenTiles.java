/*
 * Screen size counted in whole 16-pixel tiles, dropping any partial tile.
 */
package unnamed;

public interface ScreenTiles {
    int tileColumns = Config.screenWidth >> 4;
    int tileRows = Config.screenHeight >> 4;
}
