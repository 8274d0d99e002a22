/*
 * Profile fields the SDK reads after login, parsed from the app-server body into public mutable
 * fields. toString leaves out email and firstName, so personal fields are not written to logs
 * along with the ids and dates.
 */
package com.talvario.sdk.types;

import java.util.Date;

/**
 * The profile fields the SDK itself uses. Null dates and Booleans mean "not sent".
 */
public class CoreProfile extends AppServerResponse {
    /**
     * A primitive long, so a missing value reads as 0 rather than null.
     */
    public long shortUserId;
    public String email;
    public String firstName;
    public Date startRecordingDate;
    public Date expirationDate;
    public Boolean tagUser;
    public Boolean getDriveRecordingSchedule;

    @Override
    public String toString() {
        return "CoreProfile{" +
                "shortUserId=" + shortUserId +
                ", startRecordingDate=" + startRecordingDate +
                ", expirationDate=" + expirationDate +
                ", tagUser=" + tagUser +
                ", getDriveRecordingSchedule=" + getDriveRecordingSchedule +
                '}';
    }
}
