package com.evberen.d3.ui.base.services.concurency;

import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.core.concurency.TaskListener;
import com.evberen.common.utils.taskprogress.NullProgressDelegate;
import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.StatusBarUIService;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;

import javax.inject.Inject;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages background tasks keyed by category string: at most one registered task per category is
 * looked up, and each runs on its own thread in the UI model's background thread group.
 */
public final class D3TasksManagerService implements TaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(D3TasksManagerService.class);

    @Inject
    private StatusBarUIService statusBarUIService;

    @Inject
    private DialogFactoryService dialogFactoryService;

    @Inject
    private UIModel uiModel;

    /**
     * Starts a long running task on its own background thread and manages it:
     *
     * <ul>
     * <li>A running task of the same category is asked to cancel first</li>
     * <li>The task is registered as a background task until it reaches a final state</li>
     * </ul>
     *
     * @param task - The concrete extended instance of the BkgTask super class
     * @param progressBarType The desired progress bar type. This can take one
     * of the following values: 1) MODAL_DIALOG - Open the Progress dialog
     * construct it (done by one of the back-end implementation factories) 2)
     * IN_STATUS_BAR - Ensures a progress bar is placed in the GUI status bar
     * (done by one of the back-end implementation factories) 3) NONE - Do not
     * hook up/construct a progress delegate for the task. Non-progress workers
     * only. A progress delegate already attached to the task is kept.
     */
    public void executeTask(final BkgTask<?> task, final ProgressBarType progressBarType) {
        executeTask(task, progressBarType, false);
    }

    /**
     * The cancelable flag only affects the modal progress dialog; other progress bar types ignore
     * it.
     */
    public void executeTask(final BkgTask<?> task, final ProgressBarType progressBarType, final boolean cancelable) {
        // Only one concrete task of this descriptor category can run at one time ...
        // So if already running -> cancel and move on
        final String category = task.getCategory();

        // Cancelling only sets a cancel request on the old task's progress delegate and does not
        // wait, so the old and new task of one category can briefly both be in the background
        // list.
        cancelTask(category);

        // Set up management listeners
        task.stateProperty().addListener((ChangeListener<Worker.State>) (observable, oldValue, newValue) -> {
            // Remove from managed background tasks when done
            final Worker.State[] finalStates = new Worker.State[] {Worker.State.FAILED, Worker.State.SUCCEEDED, Worker.State.CANCELLED};
            // Removal happens on any final state, so cancelled and failed tasks free their
            // category just like successful ones.
            if (ArrayUtils.contains(finalStates, newValue)) {
                uiModel.getBackgroundTasks().remove(task);
            }

            if (newValue == Worker.State.FAILED) {
            }
        });
        // A delegate other than NullProgressDelegate means the caller attached its own progress
        // reporting, which is kept instead of creating a status bar or dialog delegate.
        final boolean hasPreAttachedDelegate =
            !(task.getProgressDelegate() instanceof NullProgressDelegate);
        if ((progressBarType == ProgressBarType.IN_STATUS_BAR) && !hasPreAttachedDelegate) {
            final ProgressDelegate delegate = statusBarUIService.createProgressDelegate();
            task.setProgressDelegate(delegate);
        } else if ((progressBarType == ProgressBarType.MODAL_DIALOG) && !hasPreAttachedDelegate) {
            final ProgressDelegate delegate = dialogFactoryService.showProgressDialog(cancelable);
            task.setProgressDelegate(delegate);
        }

        // The listener must be set before the thread starts so no callback from the running task
        // is missed.
        task.setTaskListener(this);

        final ObservableList<BkgTask<?>> bkgTasks = uiModel.getBackgroundTasks();
        // The task is registered before the thread starts, so isRunning and findRunningTask report
        // it even if it finishes at once.
        bkgTasks.add(task);

        final String threadName = "D3 thread - " + category;
        // The thread name carries the category, e.g. "D3 thread - d4-solve-slice-task", which
        // makes task threads identifiable in dumps.
        final Thread thread = new Thread(uiModel.getBackgroundTasksGroup(), task, threadName);

        thread.start();
    }

    /**
     * Request a cancel operation for a registered running task of a particular
     * description/category
     *
     * @param category The descriptor
     */
    public void cancelTask(final String category) {
        final BkgTask<?> runningTask = findRunningTask(category);
        if (runningTask != null) {
            final ProgressDelegate progressDelegate = runningTask.getProgressDelegate();
            progressDelegate.setCancelRequest();
        }
    }

    /**
     * Requests the cancellation of all registered background tasks and waits, in a nested FX event
     * loop, until no registered background task is left.
     */
    public void cancelAllTasks() {
        final ObservableList<BkgTask<?>> bkgTasks = uiModel.getBackgroundTasks();

        if (bkgTasks.isEmpty()) {
            return;
        }

        // The key pairs enterNestedEventLoop with the exit call; the flag makes sure the loop is
        // exited only once even if several list changes arrive after the list empties.
        final Object key = new Object();
        final AtomicBoolean exited = new AtomicBoolean(false);
        final ListChangeListener<BkgTask<?>> noTasksListener =
            c -> {
                if (bkgTasks.isEmpty() && exited.compareAndSet(false, true)) {
                    Platform.exitNestedEventLoop(key, null);
                }
            };

        // The listener is added before cancelling so the change that empties the list cannot be
        // missed.
        bkgTasks.addListener(noTasksListener);

        // Cancellation is deferred to the FX thread so that it runs inside the nested event loop
        // entered below, which then keeps processing events while tasks finish.
        Platform.runLater(() -> {
            for (final BkgTask<?> task : bkgTasks) {
                cancelTask(task.getCategory());
            }
        });

        // Blocks the caller, which must be on the FX thread, until the listener exits the loop; if
        // a task never reaches a final state this does not return.
        Platform.enterNestedEventLoop(key);

        bkgTasks.removeListener(noTasksListener);
    }

    /**
     * Allows checking an operation with particular description is in process
     *
     * @param category The operation descriptor
     *
     * @return True is an operation having the supplied descriptor is running
     */
    public boolean isRunning(final String category) {
        final BkgTask<?> runningTask = findRunningTask(category);
        return runningTask != null;
    }

    /**
     * Allows checking any operation is in process
     *
     * @return True is some operation is running
     */
    public boolean isAnyTaskRunning() {
        return !uiModel.getBackgroundTasks().isEmpty();
    }

    /**
     * Returns the first registered task whose category matches; the cast is unchecked, so a wrong
     * type argument fails only at the caller's use site.
     */
    @SuppressWarnings("unchecked")
    public <T extends BkgTask<?>> T findRunningTask(final String category) {
        final ObservableList<BkgTask<?>> bkgTasks = uiModel.getBackgroundTasks();

        // Iterate through all managed tasks
        for (final BkgTask<?> task : bkgTasks) {
            // A task with a null category would throw here.
            if (task.getCategory().equals(category)) {
                return (T) task;
            }
        }

        return null;
    }

    public void callAsyncOnFxThread(final Runnable runnable) {
        Platform.runLater(runnable);
    }

    /**
     * Must not be called on the FX thread, since it waits for a runnable queued on that same
     * thread and would never return.
     */
    public void callSyncOnFxThread(final Runnable runnable) throws ExecutionException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Exception[] excp = new Exception[1];

        Platform.runLater(() -> {
            try {
                // Allow developer to perform internal logic for the task ...
                runnable.run();
            } catch (final Exception ex) {
                // The exception is stored and rethrown on the calling thread once the latch is
                // released, so the failure reaches the caller.
                excp[0] = ex;
            } finally {
                latch.countDown();
            }
        });
        try {
            // If interrupted, the wait ends early and the method goes on without the runnable
            // having run.
            latch.await();
        } catch (final InterruptedException E) {
            LOGGER.error("Thread await timed out!!!", E);
        }

        if (excp[0] != null) {
            throw new ExecutionException("Exception in Sync background task: " + describe(excp[0]), excp[0]);
        }
    }

    private static String describe(final Exception cause) {
        final String message = cause.getMessage();
        final String type = cause.getClass().getSimpleName();
        // Falls back to the simple class name when the message is null or blank, e.g.
        // "IllegalStateException" rather than "IllegalStateException: ".
        return (message == null || message.isBlank()) ? type : (type + ": " + message);
    }

    /**
     * Unlike the Runnable variant, exceptions are only logged and null is returned, so a null
     * result can mean failure or a genuine null.
     */
    public <T> T callSyncOnFxThread(final Callable<T> callable) {
        final CountDownLatch latch = new CountDownLatch(1);

        final AtomicReference<T> result = new AtomicReference<>();

        Platform.runLater(() -> {
            try {
                // Allow developer to perform internal logic for the task ...
                result.set(callable.call());
            } catch (final Exception ex) {
                LOGGER.error("Exception in background task!!!", ex);
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (final InterruptedException E) {
            LOGGER.error("Thread await timed out!!!", E);
        }

        return result.get();
    }

}
