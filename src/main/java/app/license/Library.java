package app.license;

/**
 * Base type of the libraries a version summary lists.
 */
public abstract class Library {
}
