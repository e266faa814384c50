package app.license;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The libraries shared by every summary that LibraryVersionFactory builds.
 */
public class LibraryCache {

    /**
     * Not initialised here, so it stays null until something assigns it.
     */
    public static LibraryCache instance;

    public final Set<Library> libraries = new LinkedHashSet<>();
}
