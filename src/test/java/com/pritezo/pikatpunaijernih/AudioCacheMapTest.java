/*
 * Tests AudioCacheMap on its own, without the Robolectric runner: that merging copies items by
 * value, and that a written map reads back equal.
 */
package com.pritezo.pikatpunaijernih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mergeReplacesItemsOfTheSameUriAndKeepsTheRest() {
        // map has kept (downloaded) and both (progress 10), while other has both at 90 and new in
        // QUEUED. After the merge, kept stays, both reads 90 and new is added.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded("kept", true);
        map.setProgress("both", 10);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setProgress("both", 90);
        other.setState("new", CacheItem.CacheState.QUEUED);
        map.merge(other);
        assertTrue(map.isCached("kept"));
        assertEquals(90, map.getCacheItem("both").progress);
        assertEquals(CacheItem.CacheState.QUEUED, map.getCacheItem("new").state);
        // A later change to other leaves map at 90, so merge copied the fields rather than sharing
        // the items.
        other.setProgress("both", 50);
        assertEquals(90, map.getCacheItem("both").progress);
    }

    @Test
    public void aWrittenMapReadsBackTheSame() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState("a", CacheItem.CacheState.DOWNLOADED);
        map.setProgress("a", 100);
        map.setDownloaded("a", true);
        map.setPendingPath("a", "/cache/a.part");
        // b only has its state set, so it is written with progress 0, not downloaded and no
        // pendingPath. c was never set, so it is not loaded after the read.
        map.setState("b", CacheItem.CacheState.ERROR);
        File file = folder.newFile();
        map.write(file);
        AudioCacheMap read = AudioCacheMap.read(file);
        CacheItem a = read.getCacheItem("a");
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertEquals(100, a.progress);
        assertTrue(a.downloaded);
        assertEquals("/cache/a.part", a.pendingPath);
        assertEquals(CacheItem.CacheState.ERROR, read.getCacheItem("b").state);
        assertFalse(read.isCached("b") || read.isLoaded("c"));
    }
}
