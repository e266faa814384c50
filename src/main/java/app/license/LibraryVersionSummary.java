package app.license;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class LibraryVersionSummary implements VersionSupplier {

    public final LibraryCache cache;
    public final String libraries;

    /**
     * The library set is turned into text once, here; later changes to that set are not seen.
     */
    public LibraryVersionSummary(Set<Library> libraries, LibraryCache cache) {
        this.libraries = joinLibraries(libraries);
        this.cache = cache;
    }

    /**
     * A short snippet of text that identifies the version of interest
     */
    @Override
    public String describe() {
        // Empty snapshot gives only the fixed text, so no trailing space is added.
        Set<Library> snapshot = snapshotLibraries();
        return snapshot.isEmpty() ?
                libraries :
                libraries + ' ' + joinLibraries(snapshot);
    }

    /**
     * Produces "name/version" pairs split by single spaces, e.g. {a/1, b/2} gives "a/1 b/2". Every
     * element must be a LibraryVersion, or the cast throws.
     */
    public static String joinLibraries(/*NoNull*/ Set<Library> libraries) {
        StringBuilder buffer = new StringBuilder();
        for (Iterator<Library> it = libraries.iterator(); it.hasNext(); ) {
            LibraryVersion library = (LibraryVersion) it.next();
            buffer.append(library.libraryName);
            buffer.append('/');
            buffer.append(library.version);

            if (it.hasNext()) {
                buffer.append(' ');
            }
        }

        return buffer.toString();
    }

    private Set<Library> snapshotLibraries() {
        // The copy is made under the lock, so iterating it later does not read the live cache set.
        synchronized (cache.libraries) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(cache.libraries));
        }
    }
}
