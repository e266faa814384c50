/*
 * Singleton factory that builds a LibraryVersionSummary from every Library registered in the
 * container and gives each summary the one shared LibraryCache.
 */
package app.license;

import app.components.ComponentContainer;
import app.components.ComponentFactory;
import app.components.ComponentRegistry;

import java.util.Set;

public final class LibraryVersionFactory implements ComponentFactory {

    public static final LibraryVersionFactory instance;

    static {
        instance = new LibraryVersionFactory();
    }

    @Override
    public Object create(/*NoNull*/ ComponentContainer container) {
        // The container must be a ComponentRegistry; any other type makes this cast throw
        // ClassCastException.
        Set<Library> libraries = ((ComponentRegistry) container).setOf(Library.class);
        // lazily created shared cache, double-checked locking
        LibraryCache cache = LibraryCache.instance;
        if (cache == null) {
            synchronized (LibraryCache.class) {
                cache = LibraryCache.instance;
                // The second check inside the lock means two threads that both saw null still
                // create only one cache.
                if (cache == null) {
                    cache = new LibraryCache();
                    LibraryCache.instance = cache;
                }
            }
        }
        return new LibraryVersionSummary(libraries, cache);
    }
}
