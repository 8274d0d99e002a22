package com.talvario.sdk.types;

/**
 * The trip counts and behaviour scores default to -1 to mean "not present". totalTrips,
 * carfreeTrips, userScoreKm and userScoreTrips default to 0 and have no such marker. The streak
 * fields use null instead.
 */
public class TripMetrics {

    /**
     * The number of trips for which overall score was 'good'.
     */
    public int goodTrips = -1;
    /**
     * The number of trips for which acceleration was 'good'.
     */
    public int goodAccelTrips = -1;
    /**
     * The number of trips for which braking was 'good'.
     */
    public int goodBrakeTrips = -1;
    /**
     * The number of trips for which cornering was 'good'.
     */
    public int goodTurnTrips = -1;
    /**
     * The number of trips for which speeding was 'good'.
     */
    public int goodSpeedingTrips = -1;
    /**
     * The number of consecutive trips without distraction.
     *
     * This may be null if not present.
     */
    public Integer noDistractionCurrentStreak = null;
    /**
     * The maximum consecutive number of trips without distraction.
     *
     * This may be null if not present.
     */
    public Integer noDistractionBestStreak = null;
    /**
     * The total number of trips for which this data was collected
     */
    public int totalTrips;
    /**
     * The total number of zero-mile (carfree) trips for which this data was collected
     */
    public int carfreeTrips;
    /**
     * Score for acceleration behavior; -1 if not present
     */
    public float userScoreAccel = -1;
    /**
     * Score for braking behavior; -1 if not present
     */
    public float userScoreBrake = -1;
    /**
     * Score for turning behavior; -1 if not present
     */
    public float userScoreTurn = -1;
    /**
     * Score for speeding behavior; -1 if not present
     */
    public float userScoreSpeeding = -1;
    /**
     * Score for distraction behavior; -1 if not present
     */
    public float userScorePhoneMotion = -1;
    /**
     * Score for night behavior; -1 if not present
     */
    public float userScoreNight = -1;
    /**
     * Score for time-of-day behavior; -1 if not present
     */
    public float userScoreTimeofday = -1;
    /**
     * Score for road-type behavior; -1 if not present
     */
    public float userScoreRoads = -1;
    /**
     * Score for smoothness behavior; -1 if not present
     */
    public float userScoreSmoothness = -1;
    /**
     * Score for distance behavior; -1 if not present
     */
    public float userScoreDistance = -1;
    /**
     * Number of km across all DrivingScore trips in summary
     */
    public float userScoreKm;
    /**
     * Total number of DrivingScore trips
     */
    public int userScoreTrips;

    /**
     * True when at least one of the ten behaviour scores differs from -1. The comparison is exact,
     * so only exactly -1 counts as absent; -1.0001, for example, counts as scored. userScoreKm,
     * userScoreTrips and the trip counts are not considered.
     */
    public boolean
    isUserScored() {
        return userScoreAccel != -1 || userScoreBrake != -1 ||
                userScoreTurn != -1 || userScoreSpeeding != -1 ||
                userScorePhoneMotion != -1 || userScoreNight != -1 ||
                userScoreTimeofday != -1 || userScoreRoads != -1 ||
                userScoreSmoothness != -1 || userScoreDistance != -1;
    }

    @Override
    public String
    toString() 
    {
        // Scores use "%.1f" with the default locale, so the decimal separator follows the device
        // ("4,5" rather than "4.5" in some locales), and an absent score prints as "-1.0". Absent
        // streak Integers print as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("TripMetrics{")
               .append("goodTrips=")
               .append(goodTrips)
               .append(", goodAccelTrips=")
               .append(goodAccelTrips)
               .append(", goodBrakeTrips=")
               .append(goodBrakeTrips)
               .append(", goodTurnTrips=")
               .append(goodTurnTrips)
               .append(", goodSpeedingTrips=")
               .append(goodSpeedingTrips)
               .append(", noDistractionCurrentStreak=")
               .append(noDistractionCurrentStreak)
               .append(", noDistractionBestStreak=")
               .append(noDistractionBestStreak)
               .append(", totalTrips=")
               .append(totalTrips)
               .append(", carfreeTrips=")
               .append(carfreeTrips)
               .append(", userScoreAccel=")
               .append(String.format("%.1f",userScoreAccel))
               .append(", userScoreBrake=")
               .append(String.format("%.1f",userScoreBrake))
               .append(", userScoreTurn=")
               .append(String.format("%.1f",userScoreTurn))
               .append(", userScoreSpeeding=")
               .append(String.format("%.1f",userScoreSpeeding))
               .append(", userScorePhoneMotion=")
               .append(String.format("%.1f",userScorePhoneMotion))
               .append(", userScoreNight=")
               .append(String.format("%.1f",userScoreNight))
               .append(", userScoreTimeofday=")
               .append(String.format("%.1f",userScoreTimeofday))
               .append(", userScoreRoads=")
               .append(String.format("%.1f",userScoreRoads))
               .append(", userScoreSmoothness=")
               .append(String.format("%.1f",userScoreSmoothness))
               .append(", userScoreDistance=")
               .append(String.format("%.1f",userScoreDistance))
               .append(", userScoreKm=")
               .append(String.format("%.1f",userScoreKm))
               .append(", userScoreTrips=")
               .append(userScoreTrips)
               .append("}");
        
        return builder.toString();
    }

}
