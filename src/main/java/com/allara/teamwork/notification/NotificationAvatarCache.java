/*
 * Resolves a round avatar bitmap for a notification and caches downloaded avatars on disk per
 * account. getAvatar picks a picture URL from a contact, a group or a bare profile-picture string.
 * With no URL it renders a letter avatar; otherwise getCachedAvatar looks the URL up in a JSON
 * index that maps each URL to a CacheEntry holding a PNG path and a last-use time. A miss or an
 * unreadable file downloads through BitmapUtils, crops the image to a circle, saves it as a PNG
 * and rewrites the index. readCache and writeCache share one static read-write lock, so index
 * reads may overlap each other but never a write.
 */
package com.allara.teamwork.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.allara.teamwork.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.BitmapUtils;
import unnamed.Contact;
import unnamed.Entity;
import unnamed.FileUtil;
import unnamed.Group;
import unnamed.LetterAvatarDrawable;
import unnamed.StorageUtils;
import unnamed.StoreHolder;
import com.google.gson.reflect.TypeToken;
import unnamed.ViewUtils;

public class NotificationAvatarCache {

    private static final String CACHE_FILE_NAME = "notification_cache.json";

    private static final int AVATAR_SIZE_DP = 64;
    /**
     * Fourteen days in milliseconds: 14 × 86,400,000 = 1,209,600,000.
     */
    public static final long MAX_AGE_MS = TimeUnit.MILLISECONDS.convert(2 * 7, TimeUnit.DAYS);

    /**
     * Static, so this one lock covers the index files of every account in the process, not one
     * file each.
     */
    private static final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static final Lock readLock = rwLock.readLock();
    private static final Lock writeLock = rwLock.writeLock();

    /**
     * One index record per avatar URL: the PNG file holding the cropped avatar, and when it was
     * last written or served from the cache.
     */
    public static class CacheEntry {

        private String path;
        private Date time;

        public CacheEntry(String path, Date time) {
            this.path = path;
            this.time = time;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Date getTime() {
            return time;
        }

        public void setTime(Date time) {
            this.time = time;
        }
    }


    /**
     * A null entity with an empty profilePic gets the default contact drawable, and a null entity
     * with a profilePic uses that string as the URL. Otherwise the URL comes from the Contact, and
     * any other entity is cast to Group. A URL whose fetch yields nothing falls back to the
     * notification default drawable.
     */
    public static Bitmap getAvatar(Context context, int accountTbId, Entity entity, String profilePic) {

        // Converts dp to pixels and truncates: density 1.5 gives 96 px and density 2.0 gives 128
        // px.
        final int avatarSizePx = (int) (AVATAR_SIZE_DP
                * context.getResources().getDisplayMetrics().density);

        String avatarUrl = null;
        if (entity == null) {
            if (TextUtils.isEmpty(profilePic)) {
                return BitmapUtils.decodeSampledResource(context.getResources(), R.drawable.default_contact, avatarSizePx, avatarSizePx);
            } else {
                avatarUrl = profilePic;
            }
        } else if (entity instanceof Contact) {
            Contact contact = (Contact) entity;
            avatarUrl = contact.getAvatarUrl();
        } else {
            Group group = (Group) entity;
            avatarUrl = group.getAvatarUrl();
        }

        if (TextUtils.isEmpty(avatarUrl)) {
            // Without a picture, draw a letter avatar from the contact or group name
            if (entity instanceof Contact) {

                Contact contact = (Contact) entity;
                final LetterAvatarDrawable drawable = new LetterAvatarDrawable(context, avatarSizePx, contact.getTbId(), false, contact.getDisplayName());
                return ViewUtils.drawableToBitmap(drawable);
            } else {

                Group group = (Group) entity;
                final LetterAvatarDrawable drawable = new LetterAvatarDrawable(context, avatarSizePx, group.getTbId(), true, group.getName());
                return ViewUtils.drawableToBitmap(drawable);

            }
        }

        Bitmap avatar = getCachedAvatar(context, accountTbId, avatarUrl, avatarSizePx);

        if (avatar == null) {
            avatar = BitmapUtils.decodeSampledResource(context.getResources(), R.drawable.notification_avatar_default, avatarSizePx, avatarSizePx);
        }

        return avatar;
    }

    /**
     * Serves the cached file when the index has the URL and the file still decodes, then refreshes
     * the entry's time and persists the index. Otherwise, including when the cached file is gone,
     * it fetches under a new timestamped file name, and the new entry replaces any old one for
     * that URL. Returns null when the fetch or the crop yields nothing.
     */
    private static Bitmap getCachedAvatar(Context context, int accountTbId, String avatarUrl, int size) {

        HashMap<String, CacheEntry> cacheMap = readCache(context, accountTbId);
        Bitmap bitmap = null;

        if (cacheMap.containsKey(avatarUrl)) {
            CacheEntry entry = cacheMap.get(avatarUrl);
            if (entry != null) {
                Bitmap bitmapEntry = BitmapUtils.decodeSampledFile(entry.getPath(), size, size);
                if (bitmapEntry != null) {
                    entry.setTime(new Date());
                    writeCache(context, accountTbId, cacheMap);
                    return bitmapEntry;
                }
            }
        }

        String filename = StorageUtils.getNotificationDir(context, accountTbId)
                + File.separator + "avatar_" + System.currentTimeMillis() + ".png";

        try {
            bitmap = BitmapUtils.decodeSampledFromStream(avatarUrl, filename, size, size);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (bitmap != null) {
            Bitmap croppedBitmap = BitmapUtils.cropToCircle(bitmap);
            // cropToCircle may hand back the same instance; recycling only a distinct source keeps
            // the bitmap about to be returned intact.
            if (croppedBitmap != bitmap) {
                bitmap.recycle();
            }

            if (croppedBitmap != null) {
                FileUtil.saveBitmap(croppedBitmap, filename, Bitmap.CompressFormat.PNG, 100);
                cacheMap.put(avatarUrl, new CacheEntry(filename, new Date()));
                writeCache(context, accountTbId, cacheMap);
                return croppedBitmap;
            }
        }

        return null;
    }

    /**
     * Loads the account's whole index under the shared read lock. A missing file, malformed JSON
     * or any other exception is logged and gives an empty map, as does content that deserializes
     * to null, so callers never get null.
     */
    public static HashMap<String, CacheEntry> readCache(Context context, int accountTbId) {

        readLock.lock();

        try {

            String cachePath = StorageUtils.getNotificationDir(context, accountTbId)
                    + File.separator + NotificationAvatarCache.CACHE_FILE_NAME;
            File cacheFile = new File(cachePath);
            FileInputStream fs = new FileInputStream(cacheFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fs, "UTF-8"));

            // The anonymous TypeToken subclass keeps the full HashMap<String, CacheEntry> type,
            // which erasure would otherwise drop.
            HashMap<String, CacheEntry> cacheMap = StoreHolder.getStore().fromJson(reader, new TypeToken<HashMap<String, CacheEntry>>() {
            }.getType());
            fs.close();

            return cacheMap == null ? new HashMap<String, CacheEntry>() : cacheMap;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return new HashMap<String, CacheEntry>();
    }

    /**
     * Serializes the entire map and overwrites the index file under the exclusive write lock.
     * Returns false when writing fails; callers in this class ignore the result.
     */
    public static boolean writeCache(Context context, int accountTbId, HashMap<String, CacheEntry> cacheMap) {
        writeLock.lock();

        String str = StoreHolder.getStore().toJson(cacheMap);

        try {

            String cachePath = StorageUtils.getNotificationDir(context, accountTbId)
                    + File.separator + NotificationAvatarCache.CACHE_FILE_NAME;

            File cacheFile = new File(cachePath);
            FileOutputStream fs = new FileOutputStream(cacheFile);
            fs.write(str.getBytes("UTF-8"));
            fs.close();

            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }

        return false;
    }


}
