package unnamed;

import android.service.quicksettings.Tile;

/** The tile's subtitles for the Starting and Failed states (API 29). */
public final class TileStyles {
    private TileStyles() {}

    public static void setStarting(Tile tile) { tile.setSubtitle("Подключение…"); }

    public static void setFailed(Tile tile) { tile.setSubtitle("Ошибка"); }
}
