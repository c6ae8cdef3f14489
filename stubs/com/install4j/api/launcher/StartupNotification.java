// Stand-in for com.install4j.api.launcher.StartupNotification of the install4j launcher runtime, which
// can't be had here. The real class receives the launcher's notifications (single-instance start-ups
// on Windows, file-open events on macOS) and hands them to the registered listeners. Outside an
// install4j launcher nothing sends such notifications, so this stand-in only keeps the listeners.
package com.install4j.api.launcher;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StartupNotification {

    /** Receives the command-line parameters of a start-up that was forwarded to this instance. */
    public interface Listener extends EventListener {
        void startupPerformed(String parameters);
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private StartupNotification() {
    }

    public static void registerStartupListener(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        LISTENERS.add(listener);
    }
}
