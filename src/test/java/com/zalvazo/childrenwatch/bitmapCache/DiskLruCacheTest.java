/*
 * Checks that the disk caches trim by total size, using file modification times as recency. It
 * also checks that the audio cache stores its own copy of a clip under the clip's URL key. Files
 * are written straight to the paths the cache hands out, so the cache sees them only through the
 * file system.
 */
package com.zalvazo.childrenwatch.bitmapCache;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zalvazo.childrenwatch.AudioCache.AudioDiskLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalvazo.childrenwatch.AppTestRunner;

@RunWith(AppTestRunner.class)
public class DiskLruCacheTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The zero-filled content sets the file size, and the chosen modification time sets the file's
     * age in the least-recently-used order.
     */
    private static void write(String path, int bytes, long time) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) { out.write(new byte[bytes]); }
        new File(path).setLastModified(time);
    }

    @Test
    public void openingDropsLeastRecentlyUsedFilesOverTheLimit() throws IOException {
        File dir = DiskLruCache.getDiskCacheDir(ctx, "t");
        DiskLruCache cache = DiskLruCache.openCache(ctx, dir, 250);
        assertFalse(cache.containsKey("a"));
        write(cache.createFilePath("a"), 100, 1000);
        write(cache.createFilePath("b"), 100, 2000);
        write(cache.createFilePath("c"), 100, 3000);
        assertTrue(cache.containsKey("a")); // a hit makes "a" the most recent
        // Three 100-byte files make 300 bytes against a 250 limit; reopening drops the oldest, b
        // at 2000, which leaves 200 bytes.
        DiskLruCache.openCache(ctx, dir, 250);
        assertTrue(cache.containsKey("a"));
        assertFalse(cache.containsKey("b"));
        assertTrue(cache.containsKey("c"));
        DiskLruCache.clearCache(ctx, "t");
        assertFalse(cache.containsKey("a"));
    }

    @Test
    public void audioCacheKeepsACopyUnderTheUrl() throws IOException {
        AudioDiskLruCache cache = AudioDiskLruCache.openCache(ctx, AudioDiskLruCache.getDiskCacheDir(ctx, "au"), 1000);
        File clip = new File(ctx.getCacheDir(), "clip.amr");
        write(clip.getPath(), 10, System.currentTimeMillis());
        assertNull(cache.get("http://h/x.amr"));
        cache.put("http://h/x.amr", clip);
        // Deleting the source shows that put copied the bytes rather than keeping a reference to
        // the source file.
        clip.delete();
        assertEquals(10, new File(cache.get("http://h/x.amr")).length());
        cache.clearCache();
        assertNull(cache.get("http://h/x.amr"));
    }
}
