package com.talvario.sdk.types;

import java.util.Date;

/**
 * The user's full profile as get_profile and update_profile return it. The Boolean fields are null
 * when the server does not send them.
 */
public class Profile extends CoreProfile {
    public String customerMode;
    public CustomerType customerType;
    public Date effectiveDate;
    public String handleSuffix;
    public Boolean sharingWithFbAutoFriends;
    public Boolean hasFacebook;
    public Boolean twScoring;

    @Override
    public String toString() {
        return "Profile [" + super.toString() + ", customerMode=" + customerMode
                + ", customerType=" + customerType + ", effectiveDate=" + effectiveDate
                + ", handleSuffix=" + handleSuffix + ", sharingWithFbAutoFriends="
                + sharingWithFbAutoFriends + ", hasFacebook=" + hasFacebook
                + ", twScoring=" + twScoring + "]";
    }
}
