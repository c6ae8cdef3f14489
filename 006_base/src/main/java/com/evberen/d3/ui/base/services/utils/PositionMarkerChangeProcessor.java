/*
 * Applies queued position-marker translate and rotate updates on the JavaFX thread, in batches,
 * from a background polling loop. The caller supplies the shared map, keyed by a marker and an
 * operation name. Every ten milliseconds, run checks the map: when it is not empty and no earlier
 * batch is still pending, the map is copied, cleared and handed to Platform.runLater. The
 * fxDispatchPending flag links the two threads, so at most one batch waits on the FX thread at a
 * time. Call start to launch the daemon worker and stop to end the loop.
 */
package com.evberen.d3.ui.base.services.utils;

import com.evberen.common.ui.components.positionmarker.commands.PositionMarkerCommand;
import com.evberen.common.utils.Pair;
import com.evberen.common.utils.StackTraceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Point3D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PositionMarkerChangeProcessor implements Runnable
{
    private static final Logger LOGGER                  = LoggerFactory.getLogger(PositionMarkerChangeProcessor.class);
    private static final long   THREAD_SLEEP_DURATION   = 10;
    /**
     * Shared with the code that queues updates. The map itself is the lock for the copy-and-clear,
     * and as a map it keeps one value per marker-and-operation key.
     */
    private final Map<Pair<PositionMarkerCommand, String>, Pair<Double, Point3D>> queuedUpdates;
    private Thread              worker;
    private final AtomicBoolean running                 = new AtomicBoolean(false);
    /**
     * The worker sets this when it posts a batch and the FX thread clears it when done; while it
     * is set, new updates just wait in the map.
     */
    private final AtomicBoolean fxDispatchPending       = new AtomicBoolean(false);

    public PositionMarkerChangeProcessor(final Map<Pair<PositionMarkerCommand, String>, 
                                                   Pair<Double, Point3D>> queuedUpdates)
    {
        this.queuedUpdates = queuedUpdates;
    }

    public void run()
    {
        running.set(true);
        
        while(running.get())
        {
            try
            {
                // An interrupt here is only logged, and the loop goes on while running stays true.
                Thread.sleep(THREAD_SLEEP_DURATION);                
            }
            catch (InterruptedException e)
            {
                LOGGER.error(StackTraceUtils.getStackTrace(e.getStackTrace()));
            }
            
            if (fxDispatchPending.get())
            {
                continue; // skip this loop and wait until the updates are processed
            }
            
            synchronized (queuedUpdates)
            {
                if (queuedUpdates.isEmpty())
                {
                    continue;
                }
                
                // Copying before clearing lets the FX thread work on its own batch while writers
                // keep filling the shared map without holding the lock.
                final Map<Pair<PositionMarkerCommand, String>, 
                          Pair<Double, Point3D>> batch = new HashMap<>(queuedUpdates);
                
                queuedUpdates.clear();
                fxDispatchPending.set(true);
                Platform.runLater(() ->
                {
                    try
                    {
                        for (final Map.Entry<Pair<PositionMarkerCommand, String>,
                                         Pair<Double, Point3D>> entry : batch.entrySet()
                            )
                        {
                            final Pair<PositionMarkerCommand, String>  update   = entry.getKey();
                            final Pair<Double, Point3D>                details  = entry.getValue();
                            
                            // Entries with null details are skipped silently.
                            if (details != null)
                            {
                                final PositionMarkerCommand positionMarker  = update.getValue1();
                                final String                operation       = update.getValue2();
                                
                                if ("translate".equals(operation))
                                {
                                    positionMarker.translate(details.getValue2());
                                }
                                else if ("rotate".equals(operation))
                                {
                                    positionMarker.rotate(details.getValue1(), details.getValue2());                                        
                                }
                                else
                                {
                                    LOGGER.warn("QUEUE: Unknown operation type {} encountered!", 
                                                 update);                        
                                }
                             }
                        }
                    }
                    finally
                    {
                        // Cleared in finally so that a failing marker call does not leave the flag
                        // set and stop every later batch from being posted.
                        fxDispatchPending.set(false);
                    }
                }); 
            }
        }
    }

    public void start()
    {
        worker = new Thread(this, PositionMarkerChangeProcessor.class.getSimpleName());
        
        // A daemon worker does not keep the JVM alive when the application exits.
        worker.setDaemon(true);
        worker.start();
    }

    public void stop()
    {
        // The loop sees the change only at its next check, after the current sleep ends.
        running.set(false);
    }
}
