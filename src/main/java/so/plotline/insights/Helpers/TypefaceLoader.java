/*
 * Resolves a FontResource to a Typeface through a two-level cache. The first level is the
 * in-memory typefaces map keyed by font name, the second is a .ttf file in the app's files
 * directory, and a download happens only when both miss. loadTypeface answers from memory when it
 * can. Otherwise it runs a FontTask through TaskRunner, whose background step fills both caches
 * and whose post-execute step delivers the result.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.Models.FontResource;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Downloads fonts into the files directory and keeps the loaded typefaces by font name.
 */
public class TypefaceLoader {
    /**
     * A concurrent map, because FontTask writes it from a background thread while other threads
     * read it.
     */
    public static final Map<String, Typeface> typefaces = new ConcurrentHashMap<>();

    public interface TypefaceCallback {
        void onLoaded(Typeface typeface);
    }

    public static Typeface getCachedTypeface(String name) {
        return name != null ? typefaces.get(name) : null;
    }

    /**
     * Calls back exactly once: at once with a cached typeface, otherwise on the main thread after
     * the download, with null when the font cannot be fetched or read.
     */
    public static void loadTypeface(Context context, FontResource font, TypefaceCallback callback) {
        // A null font skips the cache. The task then fails on font.name, and the callback receives
        // null.
        Typeface cached = font != null ? getCachedTypeface(font.name) : null;
        if (cached != null) {
            callback.onLoaded(cached);
            return;
        }
        TaskRunner.execute(new FontTask(context, font, callback));
    }

    /**
     * Fetches one font file, unless it is already on disk, and reads it as a typeface.
     */
    public static class FontTask extends AsyncTask<Void, Void, Typeface> {
        public final Context context;
        public final FontResource font;
        public final TypefaceCallback callback;

        public FontTask(Context context, FontResource font, TypefaceCallback callback) {
            this.context = context;
            this.font = font;
            this.callback = callback;
        }

        @Override
        public Typeface doInBackground(Void... voids) {
            File file = null;
            try {
                File dir = new File(context.getFilesDir(), "plotlineFonts");
                dir.mkdirs();
                // Every character that is not a letter, digit, dot, underscore or hyphen becomes
                // an underscore, so "Open Sans/Bold" is stored as Open_Sans_Bold.ttf. Two names
                // that map to the same file name share that file.
                file = new File(dir, font.name.replaceAll("[^A-Za-z0-9._-]", "_") + ".ttf");
                // A zero-length file counts as missing, so an earlier download that left an empty
                // file is retried.
                if (!file.exists() || file.length() == 0) {
                    ResourceLoader.downloadFile(font.url, file.getAbsolutePath());
                }
                Typeface typeface = Typeface.createFromFile(file);
                // Cached under the font's original name, not the sanitized file name, so
                // getCachedTypeface finds it by font.name.
                typefaces.put(font.name, typeface);
                return typeface;
            } catch (Exception e) {
                DebugHelper.logException(e);
                // Deleting the file on any failure, including a file that cannot be read as a
                // font, forces a fresh download on the next attempt.
                if (file != null) file.delete();
                return null;
            }
        }

        @Override
        public void onPostExecute(Typeface typeface) {
            callback.onLoaded(typeface);
        }
    }
}
