/*
 * Caches a color string per link for each account id in a JSON file named avatar_color.json under
 * that account's cache directory. getColor and putColor each load the whole map through
 * readColorMap, and putColor saves it back through writeColorMap, so every call reads the full
 * file and every put also rewrites it. Both file methods share one static read/write lock, so
 * reads may overlap each other but a write excludes all of them, across every account.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;
import com.google.gson.annotations.SerializedName;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ColorStorage {

    private static final ReadWriteLock LOCK = new ReentrantReadWriteLock();

    private static final java.util.concurrent.locks.Lock READ_LOCK = LOCK.readLock();
    private static final java.util.concurrent.locks.Lock WRITE_LOCK = LOCK.writeLock();
    private static final String FILE_NAME = "avatar_color.json";

    /**
     * Fourteen days in milliseconds: 14 × 24 × 3,600,000 = 1,209,600,000.
     */
    public static final long CACHE_DURATION = TimeUnit.MILLISECONDS.convert(14, TimeUnit.DAYS);

    /**
     * Returns null for a null or empty link and for a link with no entry; a missing or unreadable
     * file reads as an empty map, so it also gives null.
     */
    public static String getColor(Context context, int aid, String link) {

        if (TextUtils.isEmpty(link))
            return null;

        HashMap<String, CacheEntry> map = readColorMap(context, aid);

        if (map.containsKey(link)) {
            CacheEntry entry = map.get(link);
            return entry.getColor();
        }

        return null;
    }

    public static void putColor(Context context, int aid, String link, String color) {
        HashMap<String, CacheEntry> map = readColorMap(context, aid);

        // An existing entry keeps its stored color and only gets the current time as its cache
        // date; the color argument is used only for a new link.
        CacheEntry entry = map.get(link);
        if (entry != null) {
            entry.setCacheDate(new Date());
        } else {
            map.put(link, new CacheEntry(color, new Date()));
        }

        writeColorMap(context, aid, map);
    }

    /**
     * Any exception, such as a missing file or malformed JSON, is printed and turned into an empty
     * map, so callers never get null.
     */
    public static HashMap<String, CacheEntry> readColorMap(Context context, int aid) {
        READ_LOCK.lock();
        try {
            String path = StorageUtils.getCacheDir(context, aid) + File.separator + FILE_NAME;

            File file = new File(path);
            FileInputStream inputStream = new FileInputStream(file);

            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));


            HashMap<String, CacheEntry> map = StoreHolder.getStore().fromJson(r,
                    new TypeToken<HashMap<String, CacheEntry>>() {
                    }.getType());

            inputStream.close();
            // Gson yields null for an empty file, which is also mapped to an empty map.
            return map == null ? new HashMap<>() : map;
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        } finally {
            READ_LOCK.unlock();
        }
    }

    /**
     * Replaces the whole file with the serialized map; returns false when the file can't be opened
     * or written.
     */
    public static boolean writeColorMap(Context context, int aid, HashMap<String, CacheEntry> dialogs) {
        WRITE_LOCK.lock();

        String json = StoreHolder.getStore().toJson(dialogs);

        try {
            String path = StorageUtils.getCacheDir(context, aid) + File.separator + FILE_NAME;

            File file = new File(path);
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(json.getBytes("UTF-8"));
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            WRITE_LOCK.unlock();
        }
        return false;
    }

    /**
     * The SerializedName values fix the JSON keys to color and cacheDate, so renaming the fields
     * keeps existing files readable.
     */
    public static class CacheEntry {
        @SerializedName("color")
        private String color;
        @SerializedName("cacheDate")
        private Date cacheDate;

        public CacheEntry(String color, Date cacheDate) {
            this.color = color;
            this.cacheDate = cacheDate;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public Date getCacheDate() {
            return cacheDate;
        }

        public void setCacheDate(Date cacheDate) {
            this.cacheDate = cacheDate;
        }
    }
}
