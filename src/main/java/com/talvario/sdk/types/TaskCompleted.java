/*
 * Carries the tag string of a finished task; toString wraps the tag in single quotes.
 */
package com.talvario.sdk.types;

public class TaskCompleted {
    public final String tag; // task tag

    public TaskCompleted(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "TaskCompleted{" +
                "tag='" + tag + '\'' +
                '}';
    }
}
