/*
 * Lets developers start and stop simulated trips and the telematics service for testing. Every
 * trip start or stop first runs checkMockTripPreconditions, which throws unless the developer
 * preference is set and the service is running. Start requests then check the method against the
 * active drive detector, whether drive detection is on, and whether a trip is already running; a
 * mismatch shows a toast and returns. Accepted requests become StartStopTuple objects sent in a
 * local START_STOP_CHANGE broadcast. The service itself is started through ServiceManager and
 * stopped by a local broadcast.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.Sp;

/**
 * Allows mock trips for developer testing / debug
 */
public class MockTripManager{
	private final Context context;
	private final Configuration configuration;
	private final UserManager userManager;
	/**
	 * Created lazily by get. The constructor keeps the application context, so a later call with a
	 * different Context still returns the first instance.
	 */
	private static MockTripManager instance;

	/**
	 * Configuration is read from the caller's context, while the stored context and the
	 * UserManager use the application context.
	 */
	private MockTripManager(Context context) {
		configuration = AppConfiguration.getConfiguration(context);
		this.context = context.getApplicationContext();
		userManager = UserManager.get(this.context);
	}

	/**
	 * Get the singleton
	 */
	public synchronized static MockTripManager get(Context context) {
		if (instance == null) {
			instance = new MockTripManager(context);
		}

		return instance;
	}

	/**
	 * Starts a manual mock trip. Deprecated, use startMockDrive(MANUAL)
	 * @param driveTag tag passed along with the canned start
	 */
	@Deprecated
	public synchronized void startDriveManually(String driveTag){
		checkMockTripPreconditions();

		CLog.i("MockTripManager","startDriveManually "+driveTag);

		// Unlike startMockDrive, this path carries driveTag through StartStopTuple.getCannedStart
		// for the MANUAL start.
		startCannedDrive(DriveStartStopMethod.MANUAL, driveTag);
	}

	/**
	 * Stops a manual mock trip, same as stopMockDrive(MANUAL)
	 */
	public synchronized void stopDriveManually(){
		// The checks run before logging, so a rejected call leaves no log entry.
		checkMockTripPreconditions();
		CLog.i("MockTripManager","stopDriveManually");
		stopMockDrive(DriveStartStopMethod.MANUAL);
	}

	@Deprecated
	private void startCannedDrive(DriveStartStopMethod method, String driveTag){
		// Runs the same checks and dispatch as startMockDrive, except that a MANUAL start includes
		// driveTag through getCannedStart. Its only caller, startDriveManually, always passes
		// MANUAL.
		if(method != DriveStartStopMethod.MANUAL &&
				method != DriveStartStopMethod.AUTOMATIC &&
				method != DriveStartStopMethod.TAG){
			throw new CmtRuntimeException("Mock drive must be MANUAL, AUTOMATIC, or TAG.");
		}

		DriveDetectorType activeDriveDetector = configuration.getActiveDriveDetector();
		if ((activeDriveDetector == DriveDetectorType.EXTERNAL_ONLY ||
				activeDriveDetector == DriveDetectorType.EXTERNAL_WITH_TAG) &&
				method != DriveStartStopMethod.MANUAL) {
			DebugUtils.toast(context, "MockTripManager", "EXTERNAL type trip detector can only record manual trips", false);
			return;
		} else if (method == DriveStartStopMethod.AUTOMATIC && activeDriveDetector != DriveDetectorType.PHONE_ONLY) {
			DebugUtils.toast(context, "MockTripManager", "Phone-only trip detector not enabled", false);
			return;
		} else if (method == DriveStartStopMethod.TAG && activeDriveDetector != DriveDetectorType.TAG) {
			DebugUtils.toast(context, "MockTripManager", "Tag trip detector not enabled", false);
			return;
		}

		if (!userManager.isDriveDetectionActive()) {
			DebugUtils.toast(context, "MockTripManager", "Drive detection is not active", false);
			return;
		}

		if (CmtService.isInDrive()) {
			DebugUtils.toast(context, "MockTripManager", "Trip already in process", false);
			return;
		}

		if (method == DriveStartStopMethod.TAG) {
			sendRecordingLevelChange(RecordingLevel.HIGH);
		} else if (method == DriveStartStopMethod.AUTOMATIC) {
			broadcastStartStopChange(StartStopTuple.getAutomaticStart(PhoneOnlyStartReason.TEST));
		} else {
			broadcastStartStopChange(StartStopTuple.getCannedStart(method, driveTag));
		}
	}

	/**
	 * Stops the current mock trip. TAG goes through sendRecordingLevelChange, which sends a TAG
	 * stop tuple, and the other methods get a stop tuple for themselves. The drive detector is not
	 * consulted, and the only state check is that a trip is running.
	 */
	public void stopMockDrive(DriveStartStopMethod method){
		checkMockTripPreconditions();

		if(method != DriveStartStopMethod.MANUAL &&
				method != DriveStartStopMethod.AUTOMATIC &&
				method != DriveStartStopMethod.TAG){
			throw new CmtRuntimeException("Mock drive must be MANUAL, AUTOMATIC, or TAG.");
		}

		if (!CmtService.isInDrive()) {
			DebugUtils.toast(context, "MockTripManager", "No trip is in process", false);
			return;
		}

		CLog.i("MockTripManager","stopMockDrive " + method);
		if (method == DriveStartStopMethod.TAG) {
			sendRecordingLevelChange(RecordingLevel.LOW);
		} else {
			broadcastStopChange(method);
		}
	}

	/**
	 * Starts a mock drive for modes MANUAL, AUTOMATIC and TAG
	 * Fails with a CmtRuntimeException if Service is not running
	 * 
	 * @param startType Start type, must be DriveStartStopMethod.MANUAL, AUTOMATIC or TAG
	 */
	public synchronized void startMockDrive(DriveStartStopMethod startType){
		// Problems under the caller's control (developer setting off, service down, unsupported
		// method) throw. State mismatches only show a toast and return.
		checkMockTripPreconditions();

		CLog.i("MockTripManager","startMockDrive "+startType);
	
		if(startType != DriveStartStopMethod.MANUAL && 
				startType != DriveStartStopMethod.AUTOMATIC && 
				startType != DriveStartStopMethod.TAG){
			throw new CmtRuntimeException("Mock drive must be MANUAL, AUTOMATIC, or TAG.");
		}
		
		DriveDetectorType activeDriveDetector = configuration.getActiveDriveDetector();
		// EXTERNAL_ONLY and EXTERNAL_WITH_TAG accept only MANUAL, AUTOMATIC needs PHONE_ONLY, and
		// TAG needs the TAG detector. For example, AUTOMATIC under EXTERNAL_ONLY is stopped by the
		// first branch, and TAG under PHONE_ONLY by the third.
		if ((activeDriveDetector == DriveDetectorType.EXTERNAL_ONLY ||
				activeDriveDetector == DriveDetectorType.EXTERNAL_WITH_TAG) && 
				startType != DriveStartStopMethod.MANUAL) {
			DebugUtils.toast(context, "MockTripManager", "EXTERNAL type trip detector can only record manual trips", false);
			return;
		} else if (startType == DriveStartStopMethod.AUTOMATIC && activeDriveDetector != DriveDetectorType.PHONE_ONLY) {
			DebugUtils.toast(context, "MockTripManager", "Phone-only trip detector not enabled", false);
			return;
		} else if (startType == DriveStartStopMethod.TAG && activeDriveDetector != DriveDetectorType.TAG) {
			DebugUtils.toast(context, "MockTripManager", "Tag trip detector not enabled", false);
			return;
		}

		if (!userManager.isDriveDetectionActive()) {
			DebugUtils.toast(context, "MockTripManager", "Drive detection is not active", false);
			return;
		}
		
		if (CmtService.isInDrive()) {
			DebugUtils.toast(context, "MockTripManager", "Trip already in process", false);
			return;
		}
		
		// TAG starts are sent as a recording-level change to HIGH, which sendRecordingLevelChange
		// turns into a TAG start tuple. AUTOMATIC uses an automatic-start tuple with the TEST
		// reason.
		if (startType == DriveStartStopMethod.TAG) {
			sendRecordingLevelChange(RecordingLevel.HIGH);
		} else if (startType == DriveStartStopMethod.AUTOMATIC) {
			broadcastStartStopChange(StartStopTuple.getAutomaticStart(PhoneOnlyStartReason.TEST));
		} else {
			broadcastStartStopChange(StartStopTuple.getStart(startType));
		}
	}

	/**
	 * Starts the service
	 * Shows a toast if Service is already running
	 */
	public synchronized void startService(){
		// Not guarded by checkMockTripPreconditions. Instead of broadcasting, it hands
		// ServiceManager a trip-start-detected intent whose belief extra is 2.
		if(CmtService.isRunning()){
			DebugUtils.toast(context, "MockTripManager", "Service is already running", false);
			return;
		}
		CLog.i("MockTripManager","startService");
        Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
        ServiceManager.getInstance(context).handleIntent(intent);
	}

	/**
	 * Stops the service
	 * Shows a toast if Service is not running
	 */
	public synchronized void stopService(){
		if(!CmtService.isRunning()){
			DebugUtils.toast(context, "MockTripManager", "Service is not running", false);
			return;
		}
		// Being in a trip only produces a warning toast; the stop broadcast is still sent, with a
		// delay extra of 1.
		if (CmtService.isInDrive()){
			DebugUtils.toast(context, "MockTripManager", "Warning: stopping Service while recording a trip", false);
		}
		CLog.i("MockTripManager","stopService");
		Intent intent = new Intent("com.talvario.action.ACTION_STOP_SERVICE");
        intent.putExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", 1);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void broadcastStopChange(DriveStartStopMethod method) {
		broadcastStartStopChange(StartStopTuple.getStop(method));
	}

	/**
	 * Used by every start and stop except TAG, which builds its tuple in sendRecordingLevelChange
	 * and sends it under the same action and extra key.
	 */
	private void broadcastStartStopChange(StartStopTuple startStopTuple) {
		Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
		intent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void sendRecordingLevelChange(RecordingLevel recordingLevel) {
		// Only HIGH maps to a TAG start; any other level, LOW included, becomes a TAG stop.
		StartStopTuple startStopTuple = (recordingLevel == RecordingLevel.HIGH)?
				StartStopTuple.getStart(DriveStartStopMethod.TAG) : StartStopTuple.getStop(DriveStartStopMethod.TAG);
		Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
		intent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void checkMockTripPreconditions(){
		// When the preference is unset, AppConfiguration's default constant applies. This check
		// runs before the service check, so if both fail, the developer-setting message is the one
		// thrown.
		if (!Sp.getBooleanPreference(Sp.get(), "allow_developers_to_start_trips_for_testing", AppConfiguration.PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING_DEFAULT)){
			throw new CmtRuntimeException("Developer setting to allow mock trips must be enabled");
		}
		
		if(!CmtService.isRunning()){
			throw new CmtRuntimeException("Service must be running before mock trips can be started or stopped");
		}
	}
	
}
