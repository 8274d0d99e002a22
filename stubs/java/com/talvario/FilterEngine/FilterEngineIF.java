// Stand-in for the maker's native filter engine (a JNI library that cannot be had): the calls the SDK makes.
package com.talvario.FilterEngine;

import java.util.function.BooleanSupplier;

public interface FilterEngineIF {
    void initialize(String rawDir, String etcDir, int rawPacketsToStore, boolean releaseMode);

    void configure(boolean gyro, boolean mag, boolean pressure, boolean grav, boolean rawData,
                   String jsonTree, int sampleRate, String gyroFormat);

    void setListeners(BooleanSupplier recovery, EngineEventListener listener);

    void setRate(int rate);

    long getClock();

    void pushServerTimestamp(long ts);

    boolean servtimeReady();

    long servtimeMicros();

    void pushJSON(String name, String json);

    void pushJSONListEntry(String name, String json);

    void pushLoc(double lat, double lon, float speed, float bearing, float alt, float acc, long epoch, boolean gps);

    void pushRawTagPacket(byte[] packet, String mac);

    int pushRawTagStatus(byte[] status);

    void tagDisconnected();

    void flagTagSeriesBreak();

    String retrieveTicksHistory(int mode, int seconds);

    String updateTicksHistory(int mode);

    /** Closes the file being written, starts the next one, and returns the closed file's name. */
    String closeFile();
}
