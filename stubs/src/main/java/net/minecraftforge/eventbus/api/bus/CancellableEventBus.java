// Stand-in for Forge's net.minecraftforge.eventbus.api.bus.CancellableEventBus: a bus whose listeners may cancel the event by returning true.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class CancellableEventBus<T> extends EventBus<T> {
    private final List<Predicate<T>> cancellers = new CopyOnWriteArrayList<>();

    public void addListener(Predicate<T> listener) {
        cancellers.add(listener);
    }

    /** Returns true when a listener cancelled the event. */
    public boolean postCancellable(T event) {
        for (Consumer<T> listener : listeners) {
            listener.accept(event);
        }
        for (Predicate<T> listener : cancellers) {
            if (listener.test(event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void post(T event) {
        postCancellable(event);
    }
}
