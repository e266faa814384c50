package app.components;

/**
 * Builds one component from the components a container holds.
 */
public interface ComponentFactory {
    /**
     * Receives the container holding the components the new one is built from.
     */
    Object create(ComponentContainer container) ;
}
