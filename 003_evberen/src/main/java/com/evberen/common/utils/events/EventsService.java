package com.evberen.common.utils.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers events to registered handlers. An event is named by its listener interface, which has
 * one method: invoking the event calls that method on every registered handler implementing the
 * interface, in the order they were registered. A handler may implement several listener
 * interfaces.
 */
@Singleton
public class EventsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventsService.class);

    /**
     * Iteration works on a snapshot, so a handler may register or unregister during invokeEvent
     * without breaking the loop.
     */
    private final List<Object> handlers = new CopyOnWriteArrayList<>();

    /**
     * Registers the handler; registering the same handler again has no effect.
     */
    public void registerEventHandler(Object handler) {
        // A null handler is ignored. Sameness is decided by equals.
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void unregisterEventHandler(Object handler) {
        handlers.remove(handler);
    }

    /**
     * Calls the listener method on every handler that implements the listener interface. A
     * failing handler is logged and does not stop the others.
     */
    public void invokeEvent(Class<?> listenerClass) {
        // Throws before any handler is called when the interface has no abstract method without
        // parameters.
        Method method = getListenerMethod(listenerClass);
        for (Object handler : handlers) {
            if (listenerClass.isInstance(handler)) {
                try {
                    method.invoke(handler);
                } catch (InvocationTargetException e) {
                    // Logs the handler's own exception, not the reflection wrapper.
                    LOGGER.error("Event handler {} failed on {}", handler, listenerClass.getSimpleName(), e.getCause());
                } catch (IllegalAccessException e) {
                    LOGGER.error("Event handler {} cannot be called for {}", handler, listenerClass.getSimpleName(), e);
                }
            }
        }
    }

    private static Method getListenerMethod(Class<?> listenerClass) {
        for (Method method : listenerClass.getMethods()) {
            // Default and static methods are not abstract, so they are passed over.
            if (Modifier.isAbstract(method.getModifiers()) && method.getParameterCount() == 0) {
                return method;
            }
        }
        throw new IllegalArgumentException(listenerClass.getName() + " has no event method without parameters");
    }

}
