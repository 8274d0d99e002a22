/*
 * Records a raw-mode flag for a drive id, together with a percentage, a random number and a
 * threshold, and renders them as a JSON-like object in toString.
 */
package com.talvario.sdk.tuple;

public class RawModeTuple extends Tuple {

    public final boolean rawMode;
    public final String driveId;
    public final float rawModePercentage;
    public final Long randomNumber;
    public final Long rawModeThreshold;

    public RawModeTuple(final boolean rawMode,
                        final float rawModePercentage,
                        final String driveId,
                        final Long randomNumber,
                        final Long rawModeThreshold) {

        this.rawMode = rawMode;
        this.rawModePercentage = rawModePercentage;
        this.driveId = driveId;
        this.randomNumber = randomNumber;
        this.rawModeThreshold = rawModeThreshold;
    }

    @Override
    public String toString() {
        // rawMode and driveId are wrapped in double quotes, so rawMode prints as "true". A null
        // driveId becomes the quoted text "null", while null Long fields print as a bare null.
        return "{" +
                "\"raw_mode\":" + '"' + rawMode + '"' +
                ", \"drive_id\":" + '"' + driveId + '"' +
                ", \"raw_mode_percentage\":" + rawModePercentage +
                ", \"random_number\":" + randomNumber +
                ", \"raw_mode_threshold\":" + rawModeThreshold +
                '}';
    }
}
