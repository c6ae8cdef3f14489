package com.evberen.common.utils.taskprogress;

/**
 * Receives the progress of a running task: messages, progress increments (fractions of the whole,
 * adding up to 1) and the start and end of the task. It also carries the user's cancel request,
 * which the running task polls.
 */
public interface ProgressDelegate {

    void publishMessage(String message);

    default void publishMessage(String pattern, Object... args) {
        // The pattern takes String.format specifiers such as %d, not {} placeholders. A bad
        // pattern throws.
        publishMessage(String.format(pattern, args));
    }

    void incrementProgress(double value);

    boolean isCancelRequest();

    void setCancelRequest();

    void taskStarted();

    void taskFinished();

}
