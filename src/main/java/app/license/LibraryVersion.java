/*
 * Immutable value that pairs a library name with its version; equality, hashing and the text form
 * all use both fields, so it works as a set element.
 */
package app.license;

public final class LibraryVersion extends Library {

    public final String libraryName;
    public final String version;

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof LibraryVersion) {
            LibraryVersion that = (LibraryVersion) o;
            return this.libraryName.equals(that.libraryName) && this.version.equals(that.version);
        }

        return false;
    }

    /**
     * Both fields are rejected when null, which is why equals and hashCode use them without
     * checks.
     */
    public LibraryVersion(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override
    public int hashCode() {
        int h = 1;
        // Multiplies by the prime 1000003 and XORs in each field's hash in turn, so the field
        // order affects the result.
        h *= 1000003;
        h ^= libraryName.hashCode();
        h *= 1000003;
        h ^= version.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "LibraryVersion{"
                + "libraryName=" + libraryName + ", "
                + "version=" + version
                + "}";
    }
}
