/*
 * Checks the version summary that LibraryVersionFactory builds from a ComponentRegistry: describe
 * lists the registered LibraryVersion entries, then those in the static LibraryCache.instance,
 * which summaries share. The cache is cleared after each test so the next factory call starts
 * without one.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.components.ComponentRegistry;

import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class LibraryVersionSummaryTest {

    @After
    public void clearCache() {
        // Static, so it would carry into the next test; the factory call sets it again, as the
        // second test checks.
        LibraryCache.instance = null;
    }

    private static VersionSupplier summaryOf(Object... components) {
        return (VersionSupplier) LibraryVersionFactory.instance.create(new ComponentRegistry(components));
    }

    @Test
    public void describesTheRegisteredLibrariesThenTheCachedOnes() {
        // The plain string is not a LibraryVersion and is left out of the description.
        VersionSupplier supplier = summaryOf(new LibraryVersion("a", "1"), "not a library", new LibraryVersion("b", "2"));
        assertEquals("a/1 b/2", supplier.describe());

        LibraryCache.instance.libraries.add(new LibraryVersion("c", "3"));
        // describe reads the cache on each call, so an entry added after creation shows up.
        assertEquals("a/1 b/2 c/3", supplier.describe());
    }

    @Test
    public void summariesShareOneCache() {
        LibraryVersionSummary first = (LibraryVersionSummary) summaryOf(new LibraryVersion("a", "1"));
        LibraryVersionSummary second = (LibraryVersionSummary) summaryOf(new LibraryVersion("b", "2"));
        assertSame(first.cache, second.cache);
        assertSame(LibraryCache.instance, first.cache);
        first.cache.libraries.add(new LibraryVersion("c", "3"));
        // second lists only its own registered "b" plus the shared cache, not "a" from first.
        assertEquals("b/2 c/3", second.describe());
    }

    @Test
    public void describeReadsACopyWhileAnotherThreadAddsUnderTheLock() throws InterruptedException {
        VersionSupplier supplier = summaryOf(new LibraryVersion("a", "1"));
        Set<Library> cached = LibraryCache.instance.libraries;
        Thread adder = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                // The adder locks on the set itself; describe must keep working while adds go on,
                // and the registered "a/1" must always lead.
                synchronized (cached) {
                    cached.add(new LibraryVersion("c", Integer.toString(i)));
                }
            }
        });
        adder.start();
        while (adder.isAlive()) {
            assertTrue(supplier.describe().startsWith("a/1"));
        }
        adder.join();
    }

    @Test
    public void equalityAndHashFollowNameThenVersion() {
        assertEquals(new LibraryVersion("a", "1"), new LibraryVersion("a", "1"));
        assertEquals(new LibraryVersion("a", "1").hashCode(), new LibraryVersion("a", "1").hashCode());
        assertNotEquals(new LibraryVersion("a", "b"), new LibraryVersion("b", "a"));
        // Swapping name and version must change the hash; a plain sum or XOR of the two field
        // hashes would give equal values here.
        assertNotEquals(new LibraryVersion("a", "b").hashCode(), new LibraryVersion("b", "a").hashCode());
    }
}
