/*
 * A Gson deserializer that turns a JSON string into a TimeZone. A three-part "H:M:S" offset
 * becomes a custom "GMT±HH:MM" ID, with seconds dropped. Any other string is passed unchanged to
 * TimeZone.getTimeZone, and numbers that cannot be parsed produce null.
 */
package com.talvario.sdk.types;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneDeserializer implements JsonDeserializer<TimeZone> {

    @Override
    public TimeZone 
    deserialize(JsonElement json, Type t, JsonDeserializationContext context) 
        throws JsonParseException 
    {
        String timeZoneStr = json.getAsString();
        if (timeZoneStr == null)
        {
            return null;
        }
        
        // Only input with exactly three colon-separated parts takes the offset path; "05:30" falls
        // through to TimeZone.getTimeZone.
        String[] parts = timeZoneStr.split("[:]");
        if (parts.length == 3)
        {
            int offset;
            String sign;
            try
            {
                // Converts to total seconds with hours made positive. For "-05:30:00", this gives
                // (5*60+30)*60+0 = 19800.
                offset = ((Math.abs(Integer.parseInt(parts[0]))*60) + Integer
                                .parseInt(parts[1]))*60 + Integer.parseInt(parts[2]);
                // The sign is taken from the text, not the parsed number, so "-00:30:00", where
                // parseInt gives 0, still becomes negative.
                if (parts[0].startsWith("-"))
                {
                    offset = -offset;
                }
                
                if (offset < 0)
                {
                    offset = -offset;
                    sign = "-";
                }
                else
                {
                    sign = "+";
                }
            }
            catch (NumberFormatException e)
            {
                // A bad number is logged and returns null instead of failing the whole parse.
                Log.w("TimeZoneDeserializer", "not parseable "+timeZoneStr);
                return null;
            }
            
            // For 19800 seconds, this gives 330 minutes, then 5 hours and 30 minutes, producing
            // "GMT-05:30". Leftover seconds are truncated.
            int min = Math.abs(offset)/60;
            int fracmin = min % 60;
            int frachr = min / 60;
            
            return TimeZone.getTimeZone("GMT"+sign+String.format(Locale.US, "%02d:%02d", frachr, fracmin));
        }
        
        // TimeZone.getTimeZone returns GMT for IDs it does not recognise.
        return TimeZone.getTimeZone(timeZoneStr);
    }
    
}
