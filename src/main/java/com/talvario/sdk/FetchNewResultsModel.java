package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Delay;

/**
 * Model for background fetches of new trip results: a SimpleModel with its own TripManager.
 */
class FetchNewResultsModel extends SimpleModel {
    private final TripManager mTripManager;

    FetchNewResultsModel(Context context) {
        super(context);
        mTripManager = new TripManager(this);
    }

    @Override
    public TripManager getTripManager() {
        return mTripManager;
    }

    /**
     * Pulls the trip list. Delay.NONE makes that pull also download the new results, which posts
     * the TripListChange that push-triggered syncs wait for.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isAuthenticated()) {
            mTripManager.pullTripList(Delay.NONE, null);
        }
    }
}
