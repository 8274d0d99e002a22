package FenriMex;

import com.talvario.sdk.CmtService;
import com.talvario.sdk.CmtServiceListener;

/**
 * Trip-recording service named in both ModelConfiguration and FenriMexServiceConfiguration. It
 * attaches FenriMexServiceListener for its notifications.
 */
public class FenriMexService extends CmtService {

    /**
     * Creates the custom ServiceListener for this service.
     *
     * @param service the service that this listener is being attached to
     * @return the listener
     */
    @Override
    public CmtServiceListener createListener(CmtService service) {
        return new FenriMexServiceListener(service);
    }
}
