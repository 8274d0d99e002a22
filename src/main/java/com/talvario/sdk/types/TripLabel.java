/*
 * A user's label for one drive: its ID, the chosen transportation mode, the business or personal
 * flag and a note. All fields are public and can be changed after construction.
 */
package com.talvario.sdk.types;

public class TripLabel {
    public TripLabel(String driveId, UserTransportationMode userTransportationMode, Boolean business,
            String businessNote) {
        this.driveId = driveId;
        this.userTransportationMode = userTransportationMode;
        // The flag is a boxed Boolean, so null can be stored as a third state alongside true and
        // false.
        this.business = business;
        this.businessNote = businessNote;
    }

    public String driveId;
    public UserTransportationMode userTransportationMode;
    public Boolean business; // true (business), false (personal) or omitted
    public String businessNote;

    @Override
    public String
    toString() 
    {
        final StringBuilder sb = new StringBuilder("TripLabel [driveId=");
        sb.append(driveId)
          .append(", userTransportationMode=")
          .append(userTransportationMode)
          .append(", business=")
          .append(business)
          .append(" businessNote=")
          .append(businessNote)
          .append("]");
        return sb.toString();
    }

}
