package com.evberen.d3.core.updater.base;

import com.evberen.common.core.concurency.BkgTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service keeps track of D3 Tasks under a certain category, replacing existing Tasks bearing
 * the same category with the more recent instance, essentially forming a one deep type specific
 * queue.
 * All tasks are executed one after another on a single worker thread.
 */
@Singleton
public class ModelUpdaterTaskService implements Runnable {

  // TODO: check java.util.concurrent framework for equivalent functionality

  /**
   * Allow for tasks to arrive in batches, rather than being processed one task at a time.
   */
  private static final long SLEEP = 20L;

  /**
   * Runs one task per category at a time on a single dedicated thread, which is started in the
   * constructor.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ModelUpdaterTaskService.class);

  /*
   * Private Members
   * ==================================================
   */

  /**
   * Storage of D3Tasks. Doesn't guarantee first arrived, first executed.
   */
  private Map<String, BkgTask<?>> taskMap = new HashMap<>();

  /**
   * Categories of the current batch that have been dequeued but not yet started. Guarded by taskMap.
   */
  private final List<String> batchCategories = new ArrayList<>();

  /**
   * Category of currently running task
   */
  private volatile String runningCategory;

  /**
   * If true, the execution loop will terminate
   */
  private volatile boolean disposed;

  /**
   * If true, the queue of pending tasks will be cleared.
   */
  private volatile boolean reset;

  /*
   * Constructor
   * ==================================================
   */

  public ModelUpdaterTaskService() {
    // The thread is not a daemon, so the JVM will not exit until dispose() ends the loop.
    Thread thread = new Thread(this, "D3 Task Manager");
    thread.start();
  }

  /*
   * Public Methods
   * ==================================================
   */

  /**
   * Ends the execution loop after the currently running task
   */
  public void dispose() {
    // Checked between tasks and between batches. A running task is not interrupted.
    disposed = true;
  }

  public void cancelAllTasks() {
    // Pending tasks are dropped only after the current batch stops. The flag is cleared under the
    // lock, together with the clear.
    reset = true;
  }

  /**
   * Places the task in a map, replacing possibly existing tasks with the same category.
   * Returns immediately, other threads need to wait for the task to be completed to get its result.
   */
  public void executeTask(BkgTask<?> d3Task) {
    synchronized (taskMap) {
      // A newer task of the same category replaces the waiting one, so the older one never runs.
      taskMap.put(d3Task.getCategory(), d3Task);
    }
  }

  /*
   * Endless execution loop
   * ==================================================
   */

  @Override
  public void run() {
    while (!disposed) {
      runD3TasksFromMap();

      if (reset) {
        synchronized (taskMap) {
          taskMap.clear();
          reset = false;
        }
      }

      // Sleep a bit to allow new tasks to arrive and be batched
      try {
        // The interrupt is swallowed. Only the disposed flag stops the loop.
        Thread.sleep(SLEEP);
      } catch (InterruptedException e) { // empty
      }
    }
  }

  public boolean hasPendingTask(String category) {
    synchronized (taskMap) {
      return taskMap.containsKey(category);
    }
  }

  /*
   * Tasks Execution
   * ==================================================
   */

  /**
   * Runs all tasks from the map queue.
   */
  private void runD3TasksFromMap() {
    // Copy all currently enqueued tasks and clear the map
    List<BkgTask<?>> tasks;
    synchronized (taskMap) {
      if (taskMap.isEmpty()) return;
      tasks = new ArrayList<>(taskMap.values());
      batchCategories.addAll(taskMap.keySet());
      taskMap.clear();
    }

    for (BkgTask<?> d3Task : tasks) {
      BkgTask<?> d3TaskToRun;
      synchronized (taskMap) {
        // A task that arrived for this category while earlier tasks in the batch were running
        // takes the place of the copied one, so only the latest instance runs.
        BkgTask<?> newerD3Task = taskMap.remove(d3Task.getCategory());
        if (newerD3Task != null) {
          d3TaskToRun = newerD3Task;
        } else {
          d3TaskToRun = d3Task;
        }
        batchCategories.remove(d3Task.getCategory());
        runningCategory = d3TaskToRun.getCategory();
      }
      runD3Task(d3TaskToRun);
      // The remaining copied tasks are thrown away. After a reset, the clear in run() also drops
      // anything that arrived meanwhile.
      if (disposed || reset) {
        // since all other tasks are already dequeued, break off quickly
        break;
      }
    }
    synchronized (taskMap) {
      batchCategories.clear();
    }
  }

  /*
   * Utility Methods
   * ==================================================
   */

  /**
   * @return true, if a task is either enqueued or being executed with a category starting with the given prefix.
   */
  public boolean hasTaskWithPrefix(String prefix) {
    synchronized (taskMap) {
      // Dequeued tasks of the current batch stay in batchCategories until they start running.
      if (runningCategory != null && runningCategory.startsWith(prefix)) {
        return true;
      } else if (batchCategories.stream().anyMatch(key -> key.startsWith(prefix))) {
        return true;
      } else {
        return taskMap.keySet().stream().anyMatch(key -> key.startsWith(prefix));
      }
    }
  }

  /**
   * Checks if the service is not currently executing a task and the task queue is empty
   */
  public boolean isIdle() {
    synchronized (taskMap) {
      // May report idle between the dequeue in runD3TasksFromMap and the point where
      // runningCategory is set.
      return taskMap.isEmpty() && runningCategory == null;
    }
  }

  /*
   * Task Execution
   * ==================================================
   */

  private void runD3Task(BkgTask<?> d3Task) {
    runningCategory = d3Task.getCategory();

    try {
      d3Task.run();
    } catch (Throwable t) {
      // Every Throwable is caught and logged, so one failing task cannot stop the worker loop.
      LOGGER.error("Error executing D3 Task.", t);
    } finally {
      runningCategory = null;
    }
  }
}
