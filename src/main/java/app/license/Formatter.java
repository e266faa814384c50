package app.license;

/**
 * Converts a value of type T to a string.
 */
public interface Formatter<T> {
    /**
     * Turns one value into its text form.
     */
    String format(T t) ;
}
