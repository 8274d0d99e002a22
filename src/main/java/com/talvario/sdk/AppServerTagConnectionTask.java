/*
 * Registers a tag connection change with the app server by posting a TagConnectionRequest to PATH.
 * Success and failure are both logged with the tag MAC address. On success, the raw response text
 * and the parsed object are also logged at verbose level before SUCCESS is returned.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * When connections are made/lost, register them with the app server
 *
 */
class AppServerTagConnectionTask extends AppServerTask<TagConnectionRequest, TagConnectionResponse> {

    public static final String PATH = "/mobile/v3/register_tag_connection";

    AppServerTagConnectionTask(CoreEnv env, TagConnectionRequest tagStatusRequest) {
        // The task name "AppServerTagStatusTask" matches getTag rather than the class name, so
        // logs from this class use that tag.
        super(env, tagStatusRequest, new TypeToken<TagConnectionRequest>() {}.getType(),
                new TypeToken<TagConnectionResponse>() {}.getType(),
                "AppServerTagStatusTask");
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.i(getTag(), "handleResult response NOT OK request=" +
                getRequest().tagMacAddress +" code="+httpCode);
    }

    @Override
    protected NetworkResultStatus handleResult(TagConnectionResponse object) {
        CLog.i(getTag(), "handleResult response OK request=" +
                getRequest().tagMacAddress);
        // rawResponse is the inherited unparsed body text, logged next to the parsed object.
        CLog.v(getTag(), getPath()+" "+rawResponse+" "+object);

        return NetworkResultStatus.SUCCESS;
    }

    @Override
    protected String getPath() {
        return PATH;
    }

    @Override
    protected String getTag() {
        return "AppServerTagStatusTask";
    }
}
