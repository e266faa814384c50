package app.license;

/**
 * Best effort interface for produce an interesting snippet of text that identifies this project's
 * version.
 */
public interface VersionSupplier {

    /**
     * @return non-null string describing the current version
     */
    String describe() ;
}
