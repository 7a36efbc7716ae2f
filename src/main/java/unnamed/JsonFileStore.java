/*
 * Reads and writes any Gson-serializable object as JSON in a given file, using the data store from
 * ServiceLocator for conversion. All calls share one static read/write lock of this class,
 * separate from the lock in ColorStorage.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class JsonFileStore {
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();
    private static final java.util.concurrent.locks.Lock readLock = lock.readLock();
    private static final java.util.concurrent.locks.Lock writeLock = lock.writeLock();

    /**
     * Returns null on any failure, such as a missing file or malformed JSON, and also when the
     * file holds JSON null; the cast to T is unchecked, so a wrong type surfaces only where the
     * result is used.
     */
    public static <T> T readJson(Context context, File file, Type type) {
        readLock.lock();
        try {
            FileInputStream inputStream = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            T obj = (T) ServiceLocator.getDataStore().fromJson(r, type);
            inputStream.close();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }
        return null;
    }

    /**
     * Overwrites the file with the whole serialized object and returns false on any exception.
     */
    public static boolean writeJson(Context context, File file, Object obj) {
        writeLock.lock();
        try {
            String json = ServiceLocator.getDataStore().toJson(obj);

            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(json.getBytes());
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        return false;
    }
}
