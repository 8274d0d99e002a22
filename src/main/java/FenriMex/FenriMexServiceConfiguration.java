package FenriMex;

import android.content.ComponentName;
import android.content.Context;

import com.jerrym.ServiceNotifications;
import com.talvario.sdk.types.ServiceConfiguration;

/**
 * Holds the apiKey and serverURL passed to initSDK. They are not checked here; initSDK rejects
 * null or empty values before constructing this.
 */
public class FenriMexServiceConfiguration extends ServiceConfiguration {

    private String mAPIKey;

    private String mServerURL;

    private Context mContext;

    public FenriMexServiceConfiguration(Context ctx, String apiKey, String serverURL) {
        this.mAPIKey = apiKey;
        this.mServerURL = serverURL;
        this.mContext = ctx;
    }

    /**
     * Returns the CMT API key assigned to the application.
     *
     * @return the CMT API key
     */
    @Override
    public String getCmtApiKey() {
        return mAPIKey;
    }

    /**
     * Returns the service endpoint to which data will be transmitted.
     *
     * @return the service endpoint
     */
    @Override
    public String getEndpoint() {
        return mServerURL;
    }

    /**
     * Returns the Service that will be used to control trip recording.
     *
     * @return the trip recording Service
     * @see #getAnomalyReceiver()
     */
    @Override
    public ComponentName getTripRecordingService() {
        // Must name the same class that initSDK passes to ModelConfiguration.setServiceClass.
        return new ComponentName(mContext, FenriMexService.class);
    }

    /**
     * Returns the receiver that shows the SDK's warnings.
     */
    @Override
    public ComponentName getAnomalyReceiver() {
        return new ComponentName(mContext, ServiceNotifications.class);
    }
}
