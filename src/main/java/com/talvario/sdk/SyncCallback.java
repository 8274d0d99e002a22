package com.talvario.sdk;

import com.talvario.sdk.util.MathUtil;

/**
 * Notified when a sync pass finishes. The random id identifies the callback in logs.
 */
@SuppressWarnings("WeakerAccess")
abstract class SyncCallback
{
    final int id;

    SyncCallback()
    {
        // The id is in 0–255 and is not unique. It only tags the callback in logs.
        this.id = MathUtil.getRandom().nextInt(256);
    }

    @Override
    public String toString()
    {
        return Integer.toString(id);
    }

    abstract void finished(boolean isDone);
}
