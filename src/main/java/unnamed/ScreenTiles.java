package unnamed;

public interface ScreenTiles {
    int tileColumns = Screen.width >> 4;
    int tileRows = Screen.height >> 4;
}
