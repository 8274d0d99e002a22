package com.talvario.sdk.types;

/**
 * One user analytics event, queued as JSON in the engine's "app_events" list. A null screen
 * leaves the category null.
 */
public class AppAnalyticsEvent {
    final String category;
    final String action;
    final String label;
    final Integer value;
    final Integer uiSessionId;
    final long timestamp;

    /**
     * @throws AppAnalyticsException if action is null or empty
     */
    public AppAnalyticsEvent(AppAnalyticsScreen screen, String action, String label, Integer value,
                             Integer uiSessionId, long timestamp) throws AppAnalyticsException {
        if (action == null || action.isEmpty()) {
            throw new AppAnalyticsException("event without action");
        }
        this.category = screen != null ? screen.getCategory() : null;
        this.action = action;
        this.label = label;
        this.value = value;
        this.uiSessionId = uiSessionId;
        this.timestamp = timestamp;
    }
}
