/*
 * Keeps a time-ordered queue of recent locations. add appends unless the timestamp repeats that of
 * the newest entry, and every read first prunes entries older than WINDOW from the head. Pruning
 * stops at the first recent entry, which relies on locations arriving in increasing ts order.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.CLog;
import com.talvario.sdk.Clock;
import com.talvario.sdk.tuple.Location;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * a list of locations
 *
 * The list is periodically cleaned up
 */
public class Locations {
    private static final String TAG = "Locations";
    private final Deque<Location> mLoc = new ArrayDeque<>();
    final long WINDOW;

    public Locations(long window) {
        this.WINDOW = window;
    }

    public void add(Location loc) {
        if (loc == null) {
            return;
        }
        // Only the newest entry is compared, so a matching timestamp earlier in the queue is not
        // caught.
        if (mLoc.size() > 0 && loc.ts == mLoc.getLast().ts) {
            CLog.v(TAG, "Ignoring duplicate location " + loc);
        }
        else {
            CLog.v(TAG, "add " + loc);
            mLoc.addLast(loc);
            prune();
        }
    }

    public void clear() {
        mLoc.clear();
    }

    public Deque<Location> get() {
        prune();
        return mLoc;
    }

    public Location getFirst() {
        prune();
        // Throws NoSuchElementException when pruning leaves the queue empty, as getLast does too.
        return mLoc.getFirst();
    }
    public Location getLast() {
        prune();
        return mLoc.getLast();
    }

    /**
     * Prune location entries older than WINDOW from the head of the queue
     */
    public void prune() {
        int before = mLoc.size();
        // With now at 1,000,000 and WINDOW at 60,000 the cutoff is 940,000: an entry at 939,999 is
        // removed and one at 940,000 stays.
        long cutoff = Clock.now() - WINDOW;
        boolean changed = false;
        for (Iterator<Location> iterator = mLoc.iterator(); iterator.hasNext(); ) {
            if (iterator.next().ts < cutoff) {
                iterator.remove();
                changed = true;
            } else {
                break;
            }
        }
        if (changed) {
            CLog.v(TAG, "prune: " + before + "->" + mLoc.size());
        }
    }

    public int size() {
        prune();
        return mLoc.size();
    }
}
