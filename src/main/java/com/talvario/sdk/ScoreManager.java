/*
 * Manages badges, driving tips and the rewards balance. Network calls wrap AppServerAsyncTask
 * subclasses and hand them to the model's task scheduler. runTask applies the caller's Delay,
 * while pushClaimBadge uses runUniqueTask, which always enqueues. On success, each task's
 * doInBackgroundEndCallback caches the result: the rewards balance goes to shared preferences, and
 * badges and tips are saved as JSON. The load methods read those caches on a new thread and post
 * what they find to the bus and the callback. Every public network and load entry calls checkState
 * first.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.BadgesResponse;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.ClaimBadgeResponse;
import com.talvario.sdk.types.ClaimBadgesRequest;
import com.talvario.sdk.types.ClaimRewardRequest;
import com.talvario.sdk.types.ClaimRewardResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DrivingTips;
import com.talvario.sdk.types.GetRewardsBalanceResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

/**
 * The score manager owns the calls for badges, driving tips and rewards.
 */
public class ScoreManager extends AbstractManager {

    /**
     * initialize has an empty body and is also called when the user deregisters.
     */
    ScoreManager(Model model) {
        super(model);
        initialize();
    }

    /** Sends a reward claim request to the server
     *
     * @param request request to claim a reward
     * @param callback callback
     */
    public void claimReward(
            ClaimRewardRequest request, QueuedNetworkCallback<ClaimRewardResponse> callback) {
        checkState();
        ClaimRewardTask task = new ClaimRewardTask(request, callback, model);
        // With Delay.NONE the 20 second throttle after the last success does not apply, but a
        // claim is still skipped while another ClaimRewardTask is running, because only FORCED
        // bypasses that check.
        model.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    @Override
    void reset() {
        super.reset();
    }

    private void initialize() {
    }

    /** Reads a saved rewards balance from the user's {@code SharedPreferences}
     *
     * @return A rewards balance saved to local storage. Defaults to {@code 0.0f} for a new user.
     */
    public float getRewardsBalance() {
        // Returns 0 until one of the two reward tasks has stored a balance under this same key.
        return Sp.get().getFloat("com.talvario.drivewell.PREF_REWARDS_BALANCE",0);
    }

    public void loadBadges() {
        loadBadges(null);
    }

    public void loadDrivingTips() {
        loadDrivingTips(null);
    }

    /**
     * Listens to {@code AuthStateChange} events on the event bus.
     *
     * @param change An {@code AuthStateChange} event has occurred.
     */
    @Subscribe
    public void onAuthStateChange(final AuthStateChange change) {
        switch(change) {
            case DEREGISTERED:
                // Deregistration calls initialize, which leaves all state as it is.
                initialize();
            break;
            default:
            break;
        }
    }

    /** Perform a get badges request. This method updates the cached badges.
     *
     * @param callback Receive a failure / success callback if one is needed.
     */
    public void pullBadges(Delay delay,
                           final QueuedNetworkCallback<BadgesResponse> callback) {
        checkState();
        GetBadgesTask task = new GetBadgesTask(callback, model);
        // With Delay.OK, a call 15 seconds after the last successful GetBadgesTask is skipped and
        // callback.skipped is called; with Delay.FORCED it is queued even while one is running.
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    /** Perform a get driving tips request. This method updates the cached driving tips.
     *
     * @param callback Receive a failure / success callback if one is needed.
     */
    public void pullDrivingTips(Delay delay, final QueuedNetworkCallback<DrivingTips> callback) {
        checkState();
        GetDrivingTipsTask task = new GetDrivingTipsTask(callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    public void pullRewardsBalance(Delay delay, QueuedNetworkCallback<GetRewardsBalanceResponse> callback) {
        checkState();
        GetRewardsBalanceTask task = new GetRewardsBalanceTask(callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    public void pushClaimBadge(ClaimBadgesRequest request, QueuedNetworkCallback<ClaimBadgeResponse> callback) {
        checkState();
        ClaimBadgeTask task = new ClaimBadgeTask(request, callback, model);
        // runUniqueTask replaces the tag's state and always enqueues, so a badge claim is never
        // skipped for being a duplicate or too recent.
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    public void loadBadges(Callback<BadgesResponse> callback) {
        checkState();
        // Each call starts a new thread, so reading the cache keeps disk work off the caller's
        // thread.
        new Thread(new LoadBadgesRunnable(callback)).start();
    }

    public void loadDrivingTips(Callback<DrivingTips> callback) {
        checkState();
        new Thread(new LoadDrivingTipsRunnable(callback)).start();
    }


    class ClaimRewardTask extends AppServerAsyncTask<ClaimRewardRequest, ClaimRewardResponse> {

        public ClaimRewardTask(ClaimRewardRequest request, QueuedNetworkCallback<ClaimRewardResponse> callback, Model model) {
            // The tag passed here is the key the scheduler uses to detect duplicate and recent
            // runs.
            super(HttpMethod.POST, "/mobile/v3/claim_reward", request, new TypeToken<ClaimRewardRequest>() {
            }.getType(), new TypeToken<ClaimRewardResponse>() {
            }.getType(), callback, "ClaimRewardTask", model);
        }

        @Override
        protected void doInBackgroundEndCallback(ClaimRewardResponse response) {
            if (response.isSuccess) {
                final float rewardsBalance = response.balance.floatValue();
                // This is the same key getRewardsBalance reads, so a successful claim updates the
                // locally shown balance.
                Sp.putSharedPreference("com.talvario.drivewell.PREF_REWARDS_BALANCE", rewardsBalance, "ClaimRewardTask");
            }
        }
    }

    class GetRewardsBalanceTask extends AppServerAsyncTask<Void, GetRewardsBalanceResponse> {

        public GetRewardsBalanceTask(QueuedNetworkCallback<GetRewardsBalanceResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_rewards_balance", null, null, new TypeToken<GetRewardsBalanceResponse>() {
            }.getType(), callback, "GetRewardsBalanceTask", model);
        }

        @Override
        protected void doInBackgroundEndCallback(GetRewardsBalanceResponse response) {
            if (response.isSuccess) {
                final float rewardsBalance = response.balance.floatValue();
                Sp.putSharedPreference("com.talvario.drivewell.PREF_REWARDS_BALANCE", rewardsBalance, "GetRewardsBalanceTask");
            }
        }
    }

    class LoadBadgesRunnable implements Runnable {
        final Callback<BadgesResponse> callback;

        public LoadBadgesRunnable(Callback<BadgesResponse> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            BadgesResponse loadedResponse = (BadgesResponse) loadFromJson("ScoreManager", "com.talvario.drivewell.PROFILE_BADGES", new TypeToken<BadgesResponse>() {
            }.getType());
            // Only a non-null result is posted to the bus, but the callback is notified even when
            // nothing was loaded.
            if (null != loadedResponse) {
                BusProvider.getInstance().post(loadedResponse);
            }
            notifyCallback(callback, loadedResponse);
        }
    }

    class LoadDrivingTipsRunnable implements Runnable {
        final Callback<DrivingTips> callback;

        public LoadDrivingTipsRunnable(Callback<DrivingTips> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            DrivingTips drivingTips = (DrivingTips) loadFromJson("ScoreManager", "com.talvario.drivewell.DRIVING_TIPS_JSON", new TypeToken<DrivingTips>() {
            }.getType());
            // Unlike loadBadges, the callback is notified only when cached tips exist; with an
            // empty cache it is never called.
            if ( null != drivingTips ) {
                BusProvider.getInstance().post(drivingTips);
                notifyCallback(callback, drivingTips);
            }
        }
    }

    class GetDrivingTipsTask extends AppServerAsyncTask<Void, DrivingTips> {

        GetDrivingTipsTask(QueuedNetworkCallback<DrivingTips> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_tips", null, null,
                    new TypeToken<DrivingTips>() {
                    }.getType(),
                    callback, "GetDrivingTipsTask", model);
        }

        // Update cached version of the driving tips information
        @Override
        protected void doInBackgroundEndCallback(DrivingTips response) {
            if (response.isSuccess) {
                saveToJson("GetDrivingTipsTask", "com.talvario.drivewell.DRIVING_TIPS_JSON", response,
                        new TypeToken<DrivingTips>() {
                        }.getType());
            }
        }
    }

    class ClaimBadgeTask extends AppServerAsyncTask<ClaimBadgesRequest, ClaimBadgeResponse> {
        ClaimBadgeTask( ClaimBadgesRequest request,
                        final QueuedNetworkCallback<ClaimBadgeResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/claim_badges", request, new TypeToken<ClaimBadgesRequest>() {
            }.getType(), new TypeToken<ClaimBadgeResponse>() {
            }.getType(), callback, "ClaimBadgeTask", model);
        }

        @Override
        protected void doInBackgroundEndCallback(ClaimBadgeResponse response) {
            if (response.isSuccess) {
                // The claim response is stored under the badges key with the BadgesResponse type,
                // so the next loadBadges reads it back as a BadgesResponse.
                saveToJson("ClaimBadgeTask", "com.talvario.drivewell.PROFILE_BADGES", response,
                        new TypeToken<BadgesResponse>() {
                        }.getType());
            }
        }
    }

    class GetBadgesTask extends AppServerAsyncTask<Void, BadgesResponse> {

        public GetBadgesTask(final QueuedNetworkCallback<BadgesResponse> callback, Model model) {
            // A GET with no request body, so the request object and its type are both null.
            super(HttpMethod.GET, "/mobile/v3/get_badges", null, null, new TypeToken<BadgesResponse>() {
            }.getType(), callback, "GetBadgesTask", model);
        }

        /**
         * Update cached version of the badges information
         *
         * @param response server response
         */
        @Override
        protected void doInBackgroundEndCallback(BadgesResponse response) {
            if (response.isSuccess) {
                saveToJson("GetBadgesTask", "com.talvario.drivewell.PROFILE_BADGES", response,
                        new TypeToken<BadgesResponse>() {
                        }.getType());
            }
        }
    }
}
