/*
 * Initialises the SDK for each broadcast, then hands the whole intent to endSvr on the shared
 * SvrTagHandler.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SvrReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Sdk.init(context, "SvrReceiver", intent);
        SvrTagHandler mSvrTagHandler = SvrTagHandler.getInstance(context);
        mSvrTagHandler.endSvr(intent);
    }

}
