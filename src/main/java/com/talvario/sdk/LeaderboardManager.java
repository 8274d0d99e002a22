package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppEvent;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CategoryRankings;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Leaderboard;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

/**
 * Retrieves leaderboard and category rankings data.
 */
public class LeaderboardManager extends AbstractManager {

    LeaderboardManager(final Model model) {
        super(model);
    }

    @Override
    void onStart() {
        super.onStart();
    }

    @Override
    void onStop() {
        super.onStop();
    }


    /**
     * Calls {@link #loadCategoryRankings(Callback)} with a null callback method.
     */
    public void loadCategoryRankings() {
        loadCategoryRankings(null);
    }

    /**
     * Calls {@link #loadLeaderboard(Callback)} with a null callback method.
     */
    public void loadLeaderboard() {
        loadLeaderboard(null);
    }

    @Subscribe
    public void onAppEvent(final AppEvent ev) {
    }

    @Subscribe
    public void onAuthStateChange(final AuthStateChange change) {
        switch (change) {
        case DEREGISTERED:
            onDeregistered();
            break;

        default:
            //ignored
            break;
        }
    }

    private void onDeregistered() {
        // nothing to clear
    }


    /**
     * Loads the cached category rankings on a background thread and posts them on the bus if present.
     *
     * @param callback optional, receives the loaded rankings
     */
    public void loadCategoryRankings(Callback<CategoryRankings> callback) {
        // Each call starts a new thread, so concurrent calls read the cache independently and each
        // posts its own result.
        ensureStarted();
        new Thread(new LoadCategoryRankingsTask(callback)).start();
    }

    /**
     * Loads the cached leaderboard on a background thread and posts it on the bus if present.
     *
     * @param callback optional, receives the loaded leaderboard
     */
    public void loadLeaderboard(Callback<Leaderboard> callback) {
        ensureStarted();
        new Thread(new LoadLeaderboardTask(callback)).start();
    }

    /**
     * Pulls the category rankings from the server and caches them on success.
     * Optional delay postpones the start of the request
     *
     * @param delay optional delay before the request starts
     * @param callback optional, receives the network result
     */
    public void pullCategoryRankings(Delay delay, final QueuedNetworkCallback<CategoryRankings> callback) {
        ensureStarted();
        // The same callback goes to both the task and the scheduler; the scheduler also receives
        // the delay.
        model.getTaskScheduler().runTask(new PullCategoryRankingsTask(callback, model), delay, callback);
    }


    /**
     * Pulls the leaderboard from the server and caches it on success.
     * Optional delay postpones the start of the request
     *
     * @param delay optional delay before the request starts
     */
    public void pullLeaderboard(Delay delay) {
        pullLeaderboard(delay, null);
    }

    /**
     * Pulls the leaderboard from the server and caches it on success.
     * Optional delay postpones the start of the request
     *
     * @param delay optional delay before the request starts
     * @param callback optional, receives the network result
     */
    public void pullLeaderboard(Delay delay, final QueuedNetworkCallback<Leaderboard> callback) {
        ensureStarted();
        model.getTaskScheduler().runTask(new PullLeaderboardTask(callback, model), delay, callback);
    }

    private class LoadCategoryRankingsTask implements Runnable {
        final Callback<CategoryRankings> callback;

        public LoadCategoryRankingsTask(final Callback<CategoryRankings> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The key must match the one written by PullCategoryRankingsTask; otherwise this read
            // never finds the cached rankings.
            CategoryRankings result = (CategoryRankings) loadFromJson("LeaderboardManager", "CATEGORY_RANKINGS_JSON", new TypeToken<CategoryRankings>() {
            }.getType());
            // Only a loaded value goes on the bus, but the callback is still called, with null
            // when nothing is cached.
            if (result != null) {
                BusProvider.getInstance().post(result);
            }
            deliverResult(callback, result);
        }
    }

    private class LoadLeaderboardTask implements Runnable {
        final Callback<Leaderboard> callback;

        public LoadLeaderboardTask(final Callback<Leaderboard> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The key must match the one written by PullLeaderboardTask; otherwise this read never
            // finds the cached leaderboard.
            Leaderboard result = (Leaderboard) loadFromJson("LeaderboardManager", "com.talvario.drivewell.LEADERBOARD_STATE_CITY_FRIENDS_JSON", new TypeToken<Leaderboard>() {
            }.getType());
            if (result != null) {
                BusProvider.getInstance().post(result);
            }
            deliverResult(callback, result);
        }
    }

    private class PullCategoryRankingsTask extends AppServerAsyncTask<Void, CategoryRankings> {

        PullCategoryRankingsTask(QueuedNetworkCallback<CategoryRankings> callback, Model model) {
            super(HttpMethod.GET,
                    "/mobile/v3/get_friend_leaderboard",
                    null,
                    null,
                    new TypeToken<CategoryRankings>() {
                    }.getType(),
                    callback,
                    "GetCategoryRankingsTask",
                    model);
        }

        @Override
        protected void doInBackgroundStartCallback() {
            // The locale is added when the background work starts, so the language in effect at
            // request time is sent, not the one at scheduling time.
            addParameter("locale", StringUtils.getLanguage());
        }

        @Override
        protected void doInBackgroundEndCallback(CategoryRankings result) {
            // Only successful responses overwrite the cache, so a failed pull leaves the
            // previously cached rankings for loadCategoryRankings.
            if (result.isSuccess) {
                saveToJson("GetCategoryRankingsTask", "CATEGORY_RANKINGS_JSON", result, new TypeToken<CategoryRankings>() {
                }.getType());
            }
        }
    }

    private class PullLeaderboardTask extends AppServerAsyncTask<Void, Leaderboard> {

        PullLeaderboardTask(QueuedNetworkCallback<Leaderboard> callback, Model model) {
            super(HttpMethod.GET,
                    "/mobile/v3/get_leaderboard",
                    null,
                    null,
                    new TypeToken<Leaderboard>() {
                    }.getType(),
                    callback,
                    "GetLeaderboardTask",
                    model);
        }

        @Override
        protected void doInBackgroundStartCallback() {
            addParameter("locale", StringUtils.getLanguage());
        }

        @Override
        protected void doInBackgroundEndCallback(Leaderboard leaderboard) {
            // Same rule as for rankings: a failed response never replaces the cached leaderboard.
            if (leaderboard.isSuccess) {
                saveToJson("GetLeaderboardTask", "com.talvario.drivewell.LEADERBOARD_STATE_CITY_FRIENDS_JSON", leaderboard, new TypeToken<Leaderboard>() {
                }.getType());
            }
        }
    }
}
