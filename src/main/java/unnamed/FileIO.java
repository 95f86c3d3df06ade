package unnamed;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class FileIO {
    private FileIO() {}

    /** The whole file as UTF-8 text. */
    public static String readText(File file) { return FilesKt.readText(file, Charsets.UTF_8); }
}
