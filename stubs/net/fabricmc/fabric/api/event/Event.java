// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: callbacks kept in order,
// called through the invoker when the host fires the event.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> callbacks = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** {@code invoker} builds the callback that calls every registered one, in order. */
    public Event(Function<List<T>, T> invoker) {
        this.invoker = invoker.apply(callbacks);
    }

    public void register(T callback) {
        callbacks.add(callback);
    }

    public T invoker() {
        return invoker;
    }
}
