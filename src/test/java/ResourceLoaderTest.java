/*
 * Tests ResourceLoader's queued loading and its cache. A category is begun, entries are queued,
 * and loadNext is called until it returns false. getResource then answers from the cache until
 * clearCache, and finishLoading passes the queued host state to ButtonInput.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceLoaderTest {
    /**
     * pendingState is private in ButtonInput, so it is read through reflection.
     */
    private static int hostPendingState() throws Exception {
        return Play.field(ButtonInput.class, "pendingState").getInt(null);
    }

    @Test
    public void queuedCategoryLoadsEveryEntryAndHandsOnTheHostState() throws Exception {
        ResourceLoader.beginCategory(4);
        ResourceLoader.queue(new byte[] {8, 7}, new String[] {"/9", "/7"}, new int[] {2, 1}, 2);
        assertEquals(0, hostPendingState());
        int calls = 0;
        // Two entries with the ints 2 and 1 are queued, and the test expects 2 + 1 = 3 true
        // returns before loadNext reports that it is done.
        while (ResourceLoader.loadNext()) {
            calls++;
        }
        assertEquals(3, calls);
        Object sprite = ResourceLoader.getResource("/9", 1);
        assertTrue(sprite instanceof Sprite);
        assertSame(sprite, ResourceLoader.getResource("/9", 1));
        assertEquals(6, ((int[]) ResourceLoader.getResource("/9", 2)).length);
        assertTrue(ResourceLoader.getResource("/7", 1) instanceof byte[]);
        // loading is set by hand; finishLoading must clear it and set the host's pending state to
        // the 2 given as queue's last argument.
        ResourceLoader.loading = true;
        ResourceLoader.finishLoading();
        assertFalse(ResourceLoader.loading);
        assertEquals(2, hostPendingState());
    }

    @Test
    public void clearingTheCacheMakesTheNextGetLoadAgain() {
        ResourceLoader.beginCategory(16);
        ResourceLoader.queue(new byte[] {8}, new String[] {"/16"}, new int[] {8}, 2);
        while (ResourceLoader.loadNext()) {
        }
        Object before = ResourceLoader.getResource("/16", 8);
        assertSame(before, ResourceLoader.getResource("/16", 8));
        // After clearCache a get still returns an object, but a different one, so the resource was
        // loaded again.
        ResourceLoader.clearCache();
        Object after = ResourceLoader.getResource("/16", 8);
        assertNotNull(after);
        assertNotSame(before, after);
        ResourceLoader.finishLoading();
    }
}
