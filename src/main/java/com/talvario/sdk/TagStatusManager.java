/*
 * Keeps shared tag state for the SDK: the connected tag, the tag MAC whitelist, and the decisions
 * on whether and when to connect to a scanned tag. A single instance is created lazily by get; it
 * caches the connected tag read from TagDb and reads whitelist settings from preferences. It wipes
 * its tag and vehicle data whenever the user manager emits an id of zero or below.
 * registerPendingTags sends stored tag connections to the app server and publishes each success
 * through registerSubject. Connection gating combines company ids cached in TagDb, the configured
 * company id list and vehicle records from VehicleDb.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.RegisterTagConnection;
import com.talvario.sdk.internal.types.TagCompanyIdResponse;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.TagScanTuple;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.TagStatusSummary;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleConnectionStatus;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TagStatusManager {

    private static final String TAG = "TagStatusManager";

    private final TagDb tagDb;
    private final VehicleDb vehicleDb;

    /**
     * Status given to setConnectedTag, set and cleared together with connectedTagSummary.
     */
    private TagStatus tagStatus;


    private TagStatusSummary connectedTagSummary;
    /**
     * Set once the database has been read, so the connected summary is loaded at most once per
     * instance, even when the database has no connected tag.
     */
    private boolean summaryLoaded = false;

    private static TagStatusManager instance;

    /**
     * Lowercase whitelist cache; null means isInWhiteList reloads it from preferences on its next
     * call.
     */
    private Set<String> whitelist = null;
    /**
     * MACs already checked by isInWhiteList, used only to log the first check at info level and
     * later ones at verbose level.
     */
    private final Set<String> seenMacs = new HashSet<>();
    private final PublishSubject<RegisterTagConnection> registerSubject = PublishSubject.create();

    final private CoreEnv env;
    /**
     * Elapsed value last written into the shouldDelayConnection summary, which includes elapsed
     * again only once it has moved more than 10 seconds from this.
     */
    private long lastElapsedDelay = 0L;

    /**
     * Per-MAC start of the current delay window in elapsedRealtime milliseconds, replaced only
     * when that window has lapsed and not on every sighting.
     */
    private Map<String, Long> lastSeenTimes = new HashMap<>();

    /**
     * Whichever get overload runs first builds the instance; later calls return it no matter which
     * argument they pass.
     */
    public static synchronized TagStatusManager get(CoreEnv env) {
        if (instance == null) {
            setInstance(new TagStatusManager(env, TagDb.get(env.getContext()), VehicleDb.get(env.getContext())));
        }
        return instance;
    }

    @Deprecated
    public static synchronized TagStatusManager get(Context context) {
        if (instance == null) {
            CoreEnv env = new DefaultCoreEnv(context);
            TagDb tagDb = TagDb.get(context);
            VehicleDb vehicleDb = VehicleDb.get(context);

            TagStatusManager manager = new TagStatusManager(env, tagDb, vehicleDb);
            setInstance(manager);
        }
        return instance;
    }

    static synchronized void setInstance(TagStatusManager o) {
        instance = o;
    }

    /**
     * Sets the flag before reading, so a null result from the database is not read again on later
     * calls.
     */
    private synchronized void loadConnectedTag() {
        if (summaryLoaded) {
            return;
        }
        summaryLoaded = true;
        TagSummary tag = tagDb.getConnectedTagSummary();
        if (tag != null) {
            connectedTagSummary = new TagStatusSummary(tag);
        }
    }

    /**
     * Returns the cached summary as it stands, without loading it from the database first.
     */
    protected synchronized TagStatusSummary getConnectedTag() {
        return connectedTagSummary;
    }

    protected synchronized TagStatus getTagStatus() {
        return tagStatus;
    }

    /**
     * Loads the summary from the database on the first call, then answers from the cache.
     */
    public synchronized String getConnectedTagMacAddress() {
        loadConnectedTag();
        return connectedTagSummary != null ? connectedTagSummary.tagMacAddress : null;
    }

    protected TagStatusManager(CoreEnv env, TagDb tagDb, VehicleDb vehicleDb) {
        this.env = env;
        this.tagDb = tagDb;
        this.vehicleDb = vehicleDb;

        // Only logs: with the list empty, isInWhiteList returns false for every tag.
        if (isWhiteListEnabled() && getTagWhitelist().size() == 0) {
            CLog.w(TAG, "Whitelist is enabled but empty");
        }

        // A user id of zero or below wipes all tag and vehicle state, including both databases.
        env.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(Long userId) {
                if (userId <= 0) {
                    resetTagState();
                }
            }
        });
    }

    /**
     * Reads the database on each call rather than the cached summary.
     */
    public TagSummary getConnectedTagSummary() {
        return tagDb.getConnectedTagSummary();
    }

    public TagSummary getTagSummary(String tagMacAddress) {
        return tagDb.getTagSummary(tagMacAddress);
    }

    public List<TagSummary> getTagSummaryList() {
        return tagDb.getTagSummaryList();
    }

    /**
     * Reads through Sp.get() on each call and neither reads nor fills the cached whitelist.
     */
    public synchronized Set<String> getTagWhitelist() {
        return Sp.get().getStringSet("TAG_WHITELIST_KEY", new HashSet<String>());
    }

    public synchronized boolean isConnected() {
        loadConnectedTag();
        return connectedTagSummary != null;
    }

    /**
     * Throws on null. The cache is filled on first use, and the MAC is lowercased to match the
     * lowercase entries stored by setTagWhitelist. An empty whitelist returns false for every MAC.
     * The MAC is still recorded in seenMacs when the list is empty.
     */
    public synchronized boolean isInWhiteList(String tagMacAddress) {
        if (tagMacAddress == null) {
            throw new CmtRuntimeException("isInWhiteList: tagMacAddress cannot be null");
        }
        if (whitelist == null) {
            whitelist = env.getSp().getStringSet("TAG_WHITELIST_KEY", new HashSet<String>());
        }
        tagMacAddress = tagMacAddress.toLowerCase(Locale.US);
        boolean firstTime = false;
        if (!seenMacs.contains(tagMacAddress)) {
            seenMacs.add(tagMacAddress);
            firstTime = true;
        }
        if (whitelist.size() == 0) {
            return false;
        }
        boolean result = whitelist.contains(tagMacAddress);
        if (firstTime) {
            CLog.i(TAG, "isInWhiteList " + result + " mac=" + tagMacAddress);
        } else {
            CLog.v(TAG, "isInWhiteList " + result + " mac=" + tagMacAddress);
        }
        return result;
    }

    public synchronized boolean isWhiteListEnabled() {
        return env.getSp().getBoolean("IS_TAG_WHITELIST_ENABLED_KEY", false);
    }

    /**
     * Entries are lowercased before being compared with the stored set, so input that differs from
     * it only by case counts as no change. A real change updates both the cache used by
     * isInWhiteList and the stored preference.
     */
    public synchronized void setTagWhitelist(Set<String> whitelist) {
        if (whitelist == null) {
            throw new CmtRuntimeException("setTagWhitelist: whitelist cannot be null");
        }
        Set<String> localSet = new HashSet<String>();
        for (final String tagMacAddress : whitelist) {
            localSet.add(tagMacAddress.toLowerCase(Locale.US));
        }
        // see if it's changing
        Set<String> old = getTagWhitelist();
        if (localSet.equals(old)) {
            CLog.v(TAG, "setTagWhitelist: no change");
            return;
        }

        boolean isEnabled = isWhiteListEnabled();
        CLog.i(TAG, "setTagWhitelist " + localSet + " isEnabled=" + isEnabled);
        this.whitelist = localSet;
        Sp.get().edit().putStringSet("TAG_WHITELIST_KEY", this.whitelist).apply();
    }

    /**
     * Writes the preference only when the value differs from the stored one, which is read fresh
     * from preferences.
     */
    public synchronized void setWhiteListEnabled(boolean isWhiteListEnabled) {
        boolean old = isWhiteListEnabled();
        if (old == isWhiteListEnabled) {
            CLog.v(TAG, "setWhiteListEnabled already " + isWhiteListEnabled);
            return;
        }

        CLog.i(TAG, "setWhiteListEnabled: change " + old + "->" + isWhiteListEnabled);
        env.getSp().edit().putBoolean("IS_TAG_WHITELIST_ENABLED_KEY", isWhiteListEnabled).apply();
    }

    /**
     * Events are delivered through observeOn(scheduler), and since this is a PublishSubject, an
     * observer receives only registrations published after it subscribes.
     */
    protected void subscribeToRegisterTagConnections(Observer<RegisterTagConnection> observer, Scheduler scheduler) {
        registerSubject.observeOn(scheduler).subscribe(observer);
    }

    /**
     * Returns the first entry of missingLogChunks from the stored server response, or null when no
     * response is stored or it lists no missing chunks.
     */
    LogChunkDesc getNextMissingChunk(String macAddress) {
        TagConnectionResponse tagConnectionResponse = tagDb.loadServerResponse(macAddress);
        if (tagConnectionResponse == null) {
            CLog.di(TAG, "getNextMissingChunk", "no existing server response");
            return null;
        }
        if (tagConnectionResponse.missingLogChunks == null || tagConnectionResponse.missingLogChunks.size() == 0) {
            CLog.di(TAG, "getNextMissingChunk", "no missing chunks");
            return null;
        }
        LogChunkDesc next = tagConnectionResponse.missingLogChunks.get(0);
        CLog.di(TAG, "getNextMissingChunk", "found missing chunk");
        CLog.v(TAG, "getNextMissingChunk: next chunk " + next);
        return next;
    }

    void clearLastSeenTimes() {
        lastSeenTimes.clear();
    }

    void removeTag(String macAddress) {
        tagDb.clearServerInstructions(macAddress);
    }

    /**
     * The in-memory fields change under the lock, while the database write with the current clock
     * time happens outside it.
     */
    void setConnectedTag(TagStatus tagStatus) {
        synchronized (this) {
            this.connectedTagSummary = new TagStatusSummary(tagStatus);
            this.tagStatus = tagStatus;
        }
        long now = Clock.now();
        tagDb.recordTagConnection(tagStatus, now);
    }

    /**
     * Memory is cleared first, then every connected-tag record in TagDb.
     */
    void clearConnectedTag() {
        synchronized (this) {
            this.connectedTagSummary = null;
            this.tagStatus = null;
        }
        tagDb.clearConnectedTags();
        CLog.v(TAG, "clearConnectedTag ");
    }

    private VehicleConnectionStatus getVehicleConnectionStatus(String tagMac) {
        Vehicle vehicle = vehicleDb.getVehicle(tagMac);
        return getVehicleStatus(vehicle);
    }

    /**
     * Stores the response before publishing, so a subscriber that reads TagDb when notified
     * already finds it.
     */
    void saveTagConnection(String macAddress, RegisterTagConnection tc) {
        tagDb.saveServerResponse(macAddress, true, tc.response);
        registerSubject.onNext(tc);
    }

    void setRegisterTagConnectionRequest(TagConnectionRequest request) {
        CLog.v(TAG, "setRegisterTagConnectionRequest");
        tagDb.saveServerRequest(request);
    }

    void setCompanyId(String macAddress, short companyId) {
        CLog.v(TAG, "setCompanyId " + macAddress + " companyId=" + companyId);
        tagDb.setCompanyId(macAddress, companyId);
    }

    void saveLogChunk(String macAddress, LogChunkDesc toSend) {
        tagDb.recordPulledMissingChunk(macAddress, toSend);
    }

    // registers pending tag connections with the server and publishes each successful registration;
    // returns true if some registrations are still pending
    boolean registerPendingTags() {
        // A null list means there is no work and returns false.
        List<String> tags = tagDb.getPendingRegisterTagConnections();
        if (tags == null) {
            CLog.v(TAG, "registerTags: no work");
            return false;
        }

        int tagCount = tags.size();
        int server200 = 0;
        int server400 = 0;

        int lastCode = 0;
        for (String macAddress : tags) {
            CLog.v(TAG, "registerTags: " + macAddress);
            TagConnectionRequest request = tagDb.loadServerRequest(macAddress);
            AppServerTagConnectionTask connect = new AppServerTagConnectionTask(env, request);
            NetworkResultStatus status = connect.makeRequest();
            // Only the last tag's code is kept, and it is used just in the summary log line.
            lastCode = connect.getCode();

            // A success stores the response and publishes it, a 4xx code clears the tag's server
            // state so it is not sent again, and any other result leaves it pending for a later
            // call.
            if (status == NetworkResultStatus.SUCCESS) {
                TagConnectionResponse response = connect.getResponse();
                tagDb.saveServerResponse(macAddress, true, response);
                registerSubject.onNext(new RegisterTagConnection(request, response));
                server200++;
            } else if (connect.getCode() >= 400 && connect.getCode() < 500) {
                // 400 bad request: clear tag so we don't redo it
                CLog.w(TAG, "registerTags: server rejected request " + macAddress);
                tagDb.clearServerState(macAddress);
                server400++;
            } else {
                // other code, probably leave it so we'll retry
                CLog.d(TAG, "registerTags " + macAddress + " error=" + status);
            }
        }

        if (tagCount > 0) {
            CLog.i(TAG, "registerTags " + server200 + "/" + server400 + "/" + tagCount + " " + lastCode);
        } else {
            CLog.v(TAG, "registerTags empty");
        }

        // Example: 3 tags with 1 success, 1 code 404 and 1 timeout gives 2 < 3, so true; an empty
        // list gives 0 < 0, so false.
        return (server200 + server400) < tagCount;
    }

    TagConnectionResponse loadServerResponse(String macAddress) {
        TagConnectionResponse tagConnectionResponse = tagDb.loadServerResponse(macAddress);
        CLog.v(TAG, "loadServerResponse " + tagConnectionResponse);
        return tagConnectionResponse;
    }

    /**
     * Returns false only when the server answers and its company id is missing from a configured
     * list. It returns true with no network, on a failed lookup, or when no list is configured. A
     * successful lookup stores the id in TagDb even when the answer is false.
     */
    boolean queryIfConnectable(String macAddress) {
        if (!env.getConnectionManager().isNetworkAvailable()) {
            return true;
        }
        AppServerGetTagCompanyIdTask task = new AppServerGetTagCompanyIdTask(env, macAddress);
        if (task.makeRequest() == NetworkResultStatus.SUCCESS) {
            TagCompanyIdResponse res = task.getResponse();
            short companyId = res.tagCompanyId;
            CLog.d(TAG, "queryIfConnectable received=" + companyId + " mac=" + macAddress);
            tagDb.setCompanyId(macAddress, companyId);
            List<Short> whitelist = env.getConfiguration().getTagCompanyIds();
            if (whitelist != null) {
                for (short s : whitelist) {
                    if (companyId == s) {
                        CLog.i(TAG, "queryIfConnectable match=" + companyId);
                        return true;
                    }
                }
                CLog.i(TAG, "queryIfConnectable: no match, companyId=" + companyId + " mac=" + macAddress);
                DebugUtils.toast(env.getContext(), TAG, "Not connecting to tag "+macAddress+" ("+companyId+"), not in "+whitelist.toString(), false);
                return false;
            }
        } else {
            // A stored id below zero counts as none; writing 0 marks the tag as looked up, and
            // isOkToConnect treats 0 the same as unknown.
            if (tagDb.getCompanyId(macAddress) < 0) {
                CLog.w(TAG, "queryIfConnectable returnCode=" + task.getCode() + " mac=" + macAddress);
                // failed to contact server. if we don't have a company id, and one doesn't exist, we need to save one or we'll retry over and over again
                tagDb.setCompanyId(macAddress, (short) 0);
            } // else continue with the stored company id
        }
        return true;
    }

    /**
     * Allowed when the stored company id is in the configured list. Otherwise it is allowed only
     * when this MAC's vehicle is inside its date window, whether the current user is its primary
     * driver or not.
     */
    boolean canResumeConnection(String macAddress) {
        short companyId = tagDb.getCompanyId(macAddress);
        List<Short> companyIds = env.getConfiguration().getTagCompanyIds();
        if (companyIds != null) {
            for (short s : companyIds) {
                if (companyId == s) {
                    CLog.di(TAG, "canResumeConnection", "mac= "+macAddress+" companyId=" + companyId);
                    return true;
                }
            }
        }

        VehicleConnectionStatus status = getVehicleConnectionStatus(macAddress);
        if (status == VehicleConnectionStatus.PRIMARY_DRIVER ||
                status == VehicleConnectionStatus.SECONDARY_DRIVER) {
            return true;
        } else {
            CLog.di(TAG, "canResumeConnection", "status=" + status);
            return false;
        }
    }

    /**
     * Picks a delay from the vehicle status: configured values for unknown vehicles, primary
     * drivers and other drivers, and -1 when the recording window has not started or has expired.
     * A non-negative delay is raised to at least the low-battery delay on low battery, location
     * off, standby or power saver, so even a zero delay can become positive.
     */
    int shouldDelayConnection(String macAddress, int rssi) {
        // return: -1 means "stop trying to connect"
        //  0 means "stop delaying and connect"
        //  1 means "continue delaying"

        long tagConnectionDelayResetMillis = env.getInternalConfiguration().getTagConnectionDelayResetMillis();

        long delay;
        Vehicle vehicle = vehicleDb.getVehicle(macAddress);

        // Map the vehicle status to server's behavior
        VehicleConnectionStatus status = getVehicleStatus(vehicle);
        switch (status) {
            case UNKNOWN_VEHICLE:
                delay = env.getInternalConfiguration().getTagConnectionDelayNotOnPolicy();
                break;
            case PRIMARY_DRIVER:
                delay = env.getInternalConfiguration().getTagConnectionDelayPrimaryDriver();
                break;
            case BEFORE_START_RECORDING_DATE:
            case AFTER_EXPIRATION_DATE:
                delay = -1;
                break;
            default:
                // For secondary drivers
                delay = env.getInternalConfiguration().getTagConnectionDelaySecondaryDriver();
                break;
        }

        // Collects one summary line that is logged at the end, whichever value is returned.
        StringBuilder msg = new StringBuilder();
        msg.append(macAddress).append(" ").append(status).append(" shortVehicleId=").append((vehicle != null ? vehicle.shortVehicleId : "-1")).append(" ");
        if (delay >= 0) {
            BatteryMonitor batteryMonitor = BatteryMonitor.get(env.getContext());
            boolean isBatteryOk = batteryMonitor.checkBatteryOk(true);
            boolean isLocationOn = PermissionUtils.isLocationEnabled(env.getContext());
            boolean isStandbyModeOn = StandbyModeManager.get(env.getContext()).isInStandby();
            boolean isPowerSaverOn = BatteryOptimizationUtils.isInPowerSave(env.getContext());

            if (!isBatteryOk || !isLocationOn || isStandbyModeOn || isPowerSaverOn) {
                long lowBatteryOrNoLocationDelay = env.getInternalConfiguration().getTagConnectionDelayLowBatteryOrNoLocation();
                delay = Math.max(lowBatteryOrNoLocationDelay, delay);
            }
            msg.append("issues=[");
            if (!isBatteryOk) {
                msg.append(" BATTERY ");
            }
            if (!isLocationOn) {
                msg.append(" LOCATION ");
            }
            if (isStandbyModeOn) {
                msg.append(" STANDBY ");
            }
            if (isPowerSaverOn) {
                msg.append(" POWERSAVE ");
            }
            msg.append("] ");
        }

        int ret = 0;

        // report all tags that are really passing by
        TagScanTuple tagScanTuple = new TagScanTuple(macAddress, delay, rssi);
        // Every call records a tag_scan entry with the MAC, the chosen delay and the rssi,
        // including calls that return -1.
        String tuple = GsonHelper.getGson().toJson(tagScanTuple, new TypeToken<TagScanTuple>(){}.getType());
        env.getFilterEngine().pushJSONListEntry("tag_scan", tuple);
        CLog.v(TAG, "shouldDelayConnection " + tuple);

        if (delay == 0) {
            // return 0 already set
        } else if (delay > 0) {
            long now = Clock.elapsedRealtime();
            long lastSeenTime = 0;
            if (lastSeenTimes.containsKey(macAddress)) {
                // Without an entry lastSeenTime stays 0, so elapsed equals the current
                // elapsedRealtime value.
                lastSeenTime = lastSeenTimes.get(macAddress);
            } else {
                CLog.v(TAG, "shouldDelayConnection: lastSeenTime not found");
            }
            long elapsed = now - lastSeenTime;
            CLog.v(TAG, "shouldDelayConnection: now=" + now + " lastSeenTime=" + lastSeenTime + " elapsed=" + elapsed + " delayResetTime=" + tagConnectionDelayResetMillis + " delay=" + delay);
            // normal workflow: elapsed will be < tagConnectionDelayResetMillis
            // if the tag was not seen for longer than that, the delay starts over
            if (elapsed > tagConnectionDelayResetMillis) {
                CLog.v(TAG, "shouldDelayConnection: set lastSeenTime=" + now + " for " + macAddress);
                lastSeenTimes.put(macAddress, now);
                ret = 1;
                msg.append("SettingLastSeenTime ");
            } else if (elapsed >= delay) {
                CLog.v(TAG, "shouldDelayConnection: time to connect " + elapsed + ">=" + delay);
                // ret already 0, ready to connect
                msg.append("FinishedDelay ");
            } else {
                msg.append("ContinuingDelay ");
                ret = 1;
            }
            // Affects only the log message: elapsed is appended when it differs by more than 10
            // seconds from the value last appended.
            long diff = Math.abs(elapsed - lastElapsedDelay);
            if (diff > TimeUnit.SECONDS.toMillis(10)) {
                lastElapsedDelay = elapsed;
                msg.append("elapsed=").append(elapsed).append(" ");
            }
        } else { // delay < 0
            CLog.v(TAG, "shouldDelayConnection: not connecting");
            ret = -1;
        }

        CLog.di(TAG, "shouldDelayConnection", msg.toString() + "delay=" + delay);

        return ret;
    }

    /**
     * Stored ids -1 and 0 both count as unknown and allow connecting; a known id is allowed when
     * no list is configured or the list contains it.
     */
    boolean isOkToConnect(String macAddress) {
        short companyId = tagDb.getCompanyId(macAddress);
        if (companyId != -1 && companyId != 0) {
            // have the answer already
            // match against configuration
            List<Short> companyIds = env.getConfiguration().getTagCompanyIds();
            if (companyIds == null) {
                return true;
            }
            for (short s : companyIds) {
                if (companyId == s) {
                    CLog.d(TAG, "isOkToConnect match=" + companyId);
                    return true;
                }
            }
            CLog.d(TAG, "isOkToConnect: no match, "+companyId+" mac=" + macAddress);
            return false;
        } else {
            // don't know yet, doesn't really matter, setting to true
            CLog.v(TAG, "isOkToConnect "+macAddress+" companyId=" + companyId);
            return true;
        }
    }

    /**
     * Dropping the whitelist cache makes isInWhiteList re-read preferences, and clearing seenMacs
     * restarts first-time logging. The database clearing runs outside the lock.
     */
    private void resetTagState() {
        synchronized (this) {
            whitelist = null;
            seenMacs.clear();
        }
        clearConnectedTag();
        tagDb.clearTagDatabase();
        vehicleDb.clearVehicles();
    }

    /**
     * Checks run in order, so a vehicle outside its start or expiration date gets that status even
     * for its primary driver. A null date skips its check, and dates are compared with the
     * device's wall clock.
     */
    private VehicleConnectionStatus getVehicleStatus(Vehicle vehicle) {

        VehicleConnectionStatus status;
        if (vehicle == null) {
            status = VehicleConnectionStatus.UNKNOWN_VEHICLE;
        } else {
            Date now = new Date();
            if (vehicle.startRecordingDate != null && now.getTime() < vehicle.startRecordingDate.getTime()) {
                status = VehicleConnectionStatus.BEFORE_START_RECORDING_DATE;
            } else if (vehicle.expirationDate != null && now.getTime() > vehicle.expirationDate.getTime()) {
                status = VehicleConnectionStatus.AFTER_EXPIRATION_DATE;
            } else if (vehicle.primaryDriverShortUserId == env.getUserManager().getUserID()) {
                status = VehicleConnectionStatus.PRIMARY_DRIVER;
            } else {
                status = VehicleConnectionStatus.SECONDARY_DRIVER;
            }
        }
        return status;
    }

}
