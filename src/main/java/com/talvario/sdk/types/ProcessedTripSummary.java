/*
 * Extends TripSummary with the per-category star ratings, the overall and passenger scores,
 * several flags, the stop reason and the vehicle. Every field is final and set once by the long
 * constructor. That constructor hands the nine shared trip fields up to TripSummary before it
 * fills its own. equals and hashCode are inherited from TripSummary, so they compare only those
 * shared fields and ignore every score and rating declared here.
 */
package com.talvario.sdk.types;

import java.util.TimeZone;

/**
 * A trip with the server's scores. An empty summary (no-argument constructor) stands for "no
 * trip".
 */
public class ProcessedTripSummary extends TripSummary {
    public final float starRating;
    public final float starRatingAccel;
    public final float starRatingBrake;
    public final float starRatingTurn;
    public final float starRatingSpeeding;
    public final float starRatingPhoneMotion;
    public final float starRatingNight;
    public final float starRatingSmoothness;
    public final float starRatingAwareness;
    public final float starRatingRoads;
    public final boolean night;
    public final boolean primaryDriver;
    public final float passengerStarRating;
    public final boolean tagOnly;
    public final UserTransportationMode classificationLabel;
    public final float score;
    public final float passengerScore;
    public final DriveStartStopMethod stopReason;
    public final Vehicle vehicle;

    /**
     * Every reference argument is null, every number 0 and every flag false, so the base summary
     * ends up with a null driveId and a null tripState.
     */
    public ProcessedTripSummary() {
        this(null, 0, false, null, null, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, null,
                false, 0, false, null, 0, 0, null, null);
    }

    public ProcessedTripSummary(String driveId, long processingSequence, boolean hide, TimeZone tz,
            DateTimePosition start, DateTimePosition end, float distanceMapmatchedKm,
            TripState tripState, float starRating, float starRatingAccel, float starRatingBrake,
            float starRatingTurn, float starRatingSpeeding, float starRatingPhoneMotion,
            float starRatingNight, float starRatingSmoothness, float starRatingAwareness,
            float starRatingRoads, boolean night, String tagMacAddress, boolean primaryDriver,
            float passengerStarRating, boolean tagOnly, UserTransportationMode classificationLabel,
            float score, float passengerScore, DriveStartStopMethod stopReason, Vehicle vehicle) {
        // The shared fields are stored in TripSummary, where tz and tripState stay reassignable,
        // unlike the final fields set below.
        super(driveId, processingSequence, hide, tz, start, end, distanceMapmatchedKm, tripState,
                tagMacAddress);
        this.starRating = starRating;
        this.starRatingAccel = starRatingAccel;
        this.starRatingBrake = starRatingBrake;
        this.starRatingTurn = starRatingTurn;
        this.starRatingSpeeding = starRatingSpeeding;
        this.starRatingPhoneMotion = starRatingPhoneMotion;
        this.starRatingNight = starRatingNight;
        this.starRatingSmoothness = starRatingSmoothness;
        this.starRatingAwareness = starRatingAwareness;
        this.starRatingRoads = starRatingRoads;
        this.night = night;
        this.primaryDriver = primaryDriver;
        this.passengerStarRating = passengerStarRating;
        this.tagOnly = tagOnly;
        this.classificationLabel = classificationLabel;
        this.score = score;
        this.passengerScore = passengerScore;
        this.stopReason = stopReason;
        this.vehicle = vehicle;
    }

    @Override
    public String toString() {
        // Of the numeric values, only starRating and score are printed; the category ratings,
        // passenger values and vehicle are left out.
        return "ProcessedTripSummary [" + super.toString() + ", starRating=" + starRating
                + ", score=" + score + ", night=" + night + ", primaryDriver=" + primaryDriver
                + ", tagOnly=" + tagOnly + ", classificationLabel=" + classificationLabel
                + ", stopReason=" + stopReason + "]";
    }
}
