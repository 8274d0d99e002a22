/*
 * Error codes that the bridge module puts into the code field of its JSON rejection messages;
 * UnknownError carries -1.
 */
package FenriMex;

public enum FenriMexError {
    InitSDKError(0),
    AuthError(1),
    DeauthError(2),
    EnableTripRecordingError(3),
    EnableMotionActivityError(4),
    StartManualRecordingError(5),
    StopManualRecordingError(6),
    // generic
    UnknownError(-1);

    private final int _value;

    FenriMexError(final int value)
    {
        _value = value;
    }

    int getValue() {return _value;}
}
