// Stand-in for the maker's native filter engine (a JNI library that cannot be had). It detects
// nothing: it writes what it is fed, one JSON line a record, into files of the raw folder named
// by their start in epoch seconds.
package com.talvario.FilterEngine;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

public class FilterEngine implements FilterEngineIF {
    private static final long TICKS_HISTORY_MS = 10 * 60 * 1000;

    private File mRawDir;
    private File mFile;
    private Writer mWriter;
    private long mLastName;
    private long mServerOffsetMs;
    private boolean mServerTimeKnown;
    private int mRate;
    private final Deque<Tick> mTicks = new ArrayDeque<>();

    private record Tick(long time, String loc) {
    }

    @Override
    public synchronized void initialize(String rawDir, String etcDir, int rawPacketsToStore, boolean releaseMode) {
        mRawDir = new File(rawDir);
    }

    @Override
    public synchronized void configure(boolean gyro, boolean mag, boolean pressure, boolean grav, boolean rawData,
                                       String jsonTree, int sampleRate, String gyroFormat) {
        mRate = sampleRate;
    }

    @Override
    public void setListeners(BooleanSupplier recovery, EngineEventListener listener) {
    }

    @Override
    public synchronized void setRate(int rate) {
        mRate = rate;
        write("rate", Integer.toString(rate));
    }

    @Override
    public synchronized long getClock() {
        return System.currentTimeMillis() + mServerOffsetMs;
    }

    @Override
    public synchronized void pushServerTimestamp(long ts) {
        mServerOffsetMs = ts - System.currentTimeMillis();
        mServerTimeKnown = true;
    }

    @Override
    public synchronized boolean servtimeReady() {
        return mServerTimeKnown;
    }

    @Override
    public long servtimeMicros() {
        return getClock() * 1000L;
    }

    @Override
    public synchronized void pushJSON(String name, String json) {
        write(name, json);
    }

    @Override
    public synchronized void pushJSONListEntry(String name, String json) {
        write(name + "[]", json);
    }

    @Override
    public synchronized void pushLoc(double lat, double lon, float speed, float bearing, float alt, float acc,
                                     long epoch, boolean gps) {
        String loc = String.format(java.util.Locale.US,
                "{\"lat\":%f,\"lon\":%f,\"sp\":%f,\"b\":%f,\"alt\":%f,\"acc\":%f,\"ts\":%d,\"gps\":%b}",
                lat, lon, speed, bearing, alt, acc, epoch, gps);
        write("loc", loc);
        long now = getClock();
        mTicks.addLast(new Tick(now, loc));
        while (mTicks.peekFirst().time() < now - TICKS_HISTORY_MS) {
            mTicks.removeFirst();
        }
    }

    @Override
    public synchronized void pushRawTagPacket(byte[] packet, String mac) {
        write("tag_packet", "{\"mac\":\"" + mac + "\",\"data\":\"" + Base64.encodeToString(packet, Base64.NO_WRAP) + "\"}");
    }

    @Override
    public synchronized int pushRawTagStatus(byte[] status) {
        return write("tag_raw_status", "\"" + Base64.encodeToString(status, Base64.NO_WRAP) + "\"") ? 0 : -1;
    }

    @Override
    public synchronized void tagDisconnected() {
        write("tag_disconnected", "true");
    }

    @Override
    public synchronized void flagTagSeriesBreak() {
        write("tag_series_break", "true");
    }

    @Override
    public synchronized String retrieveTicksHistory(int mode, int seconds) {
        long from = getClock() - seconds * 1000L;
        StringBuilder sb = new StringBuilder("[");
        for (Tick tick : mTicks) {
            if (tick.time() >= from) {
                sb.append(sb.length() > 1 ? "," : "").append(tick.loc());
            }
        }
        return sb.append(']').toString();
    }

    @Override
    public synchronized String updateTicksHistory(int mode) {
        return retrieveTicksHistory(mode, (int) (TICKS_HISTORY_MS / 1000));
    }

    @Override
    public synchronized String closeFile() {
        String name = mFile == null ? null : mFile.getName();
        try {
            if (mWriter != null) {
                mWriter.close();
            }
        } catch (IOException e) {
            name = null;
        }
        mWriter = null;
        mFile = null;
        open();
        return name;
    }

    private boolean write(String name, String json) {
        if (mWriter == null && !open()) {
            return false;
        }
        try {
            mWriter.write("{\"t\":" + getClock() + ",\"" + name + "\":" + json + "}\n");
            mWriter.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean open() {
        if (mRawDir == null) {
            Context app = ActivityThread.currentApplication();
            if (app == null) {
                return false;
            }
            mRawDir = app.getDir("fil", Context.MODE_PRIVATE);
        }
        mLastName = Math.max(mLastName + 1, System.currentTimeMillis() / 1000);
        mFile = new File(mRawDir, Long.toString(mLastName));
        try {
            mWriter = new FileWriter(mFile);
            return true;
        } catch (IOException e) {
            mFile = null;
            return false;
        }
    }
}
