/*
 * A push-triggered sync that supplies a FetchNewResultsModel as its model and an Otto subscriber
 * for events; a TripListChange event calls stopWork().
 */
package com.talvario.sdk;

import com.talvario.sdk.types.TripListChange;
import com.squareup.otto.Subscribe;

/**
 * Push triggered sync. Listens for TripListChange events.
 */
public class NewResultsSync extends PushSync {
    private static final String TAG = "NewResultsSync";

    @Override
    Model createModel() {
        return new FetchNewResultsModel(this);
    }

    @Override
    Object createSubscriber() {
        return new TripListChangeSubscriber();
    }

    class TripListChangeSubscriber {
        @Subscribe
        public void onTripsChanged(TripListChange change) {
            CLog.i(TAG, "onTripsChanged " + change);
            // Any trip list change ends the current work, whatever the change contains.
            stopWork();
        }
    }
}
