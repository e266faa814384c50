package app.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A container of registered component objects, kept in registration order.
 */
public class ComponentRegistry implements ComponentContainer {

    /**
     * Public and mutable; setOf reads it on each call, so later additions show up in later
     * results.
     */
    public final List<Object> components = new ArrayList<>();

    public ComponentRegistry(Object... components) {
        Collections.addAll(this.components, components);
    }

    /**
     * The registered components that are instances of the given type, in registration order.
     */
    public <T> Set<T> setOf(Class<T> type) {
        // LinkedHashSet keeps registration order and drops repeats of an equal object.
        Set<T> result = new LinkedHashSet<>();
        for (Object component : components) {
            if (type.isInstance(component)) {
                result.add(type.cast(component));
            }
        }
        return result;
    }
}
