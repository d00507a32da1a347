/*
 * Routes each published event to the listeners registered for its class. Listeners sit in a
 * copy-on-write list, so publishing walks a snapshot while other threads subscribe or unsubscribe.
 * Each subscribe call returns a Runnable that removes that subscription.
 */
package io.github.fendator.doorman.core.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A minimal typed publish/subscribe bus.
 */
public final class EventBus {

    private record Subscription<T extends DoormanEvent>(Class<T> type, Consumer<? super T> listener) {
        void dispatch(DoormanEvent event) {
            // isInstance also matches subtypes, so a subscription to DoormanEvent itself receives
            // every event.
            if (type.isInstance(event)) {
                listener.accept(type.cast(event));
            }
        }
    }

    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();
    private final Logger logger;

    public EventBus(Logger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /** Subscribes to one concrete event type and returns a disposable handle. */
    public <T extends DoormanEvent> Runnable subscribe(Class<T> type, Consumer<? super T> listener) {
        Subscription<T> subscription = new Subscription<>(type, listener);
        subscriptions.add(subscription);
        // Removal matches records by type and listener; a second call does nothing unless an equal
        // subscription was added again.
        return () -> subscriptions.remove(subscription);
    }

    /** Delivers an event to all matching subscribers, isolating listener failures. */
    public void publish(DoormanEvent event) {
        // Only RuntimeException is caught; an Error stops delivery to the remaining listeners.
        for (Subscription<?> subscription : subscriptions) {
            try {
                subscription.dispatch(event);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING,
                        "A Doorman listener failed while handling " + event.getClass().getSimpleName(), e);
            }
        }
    }

    /** Removes all subscriptions. */
    public void clear() {
        subscriptions.clear();
    }
}
