package com.talvario.sdk.types;

import java.util.Objects;

/**
 * Account state from get_user_summary. Two summaries are equal when their values match, whatever
 * the HTTP status of the responses they came from.
 */
public class UserSummary extends AppServerResponse {
    public String customerMode;
    public boolean competitionMode;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserSummary)) return false;
        UserSummary other = (UserSummary) o;
        return competitionMode == other.competitionMode
                && Objects.equals(customerMode, other.customerMode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(customerMode, competitionMode);
    }

    @Override
    public String toString() {
        return "UserSummary [customerMode=" + customerMode + ", competitionMode=" + competitionMode + "]";
    }
}
