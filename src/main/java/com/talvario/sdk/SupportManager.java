/*
 * Sends support requests to the app server. An email support request goes as given; map feedback
 * is serialized to JSON and wrapped as the message of an email support request. Both run as unique
 * tasks on the model's task scheduler and POST to the same endpoint, differing only in response
 * type and task name. Both carry the signed-in user's email from the account manager.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.EmailSupportRequest;
import com.talvario.sdk.types.EmailSupportResponse;
import com.talvario.sdk.types.MapFeedbackRequest;
import com.talvario.sdk.types.MapFeedbackResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SupportManager extends AbstractManager
{

    SupportManager(Model model)
    {
        super(model);
    }

    public void emailSupportRequest(final EmailSupportRequest emailSupportPendingRequest, QueuedNetworkCallback<EmailSupportResponse> emailSupportResponse)
    {
        // Runs first for both kinds of request, before the request is touched.
        checkPreconditions();
        if (emailSupportPendingRequest.email == null)
        {
            // Filled only when the caller left the email null; an address the caller supplied is
            // kept.
            emailSupportPendingRequest.email = model.getAccountManager().getUserEmail();
        }
        EmailSupportTask queueableTask = new EmailSupportTask(emailSupportPendingRequest, emailSupportResponse, model);
        // The callback goes to the scheduler as well as into the task.
        model.getTaskScheduler().runUniqueTask(queueableTask, emailSupportResponse);
    }

    public void mapFeedbackRequest(MapFeedbackRequest mfr, QueuedNetworkCallback<MapFeedbackResponse> callback)
    {
        checkPreconditions();
        Type type = new TypeToken<MapFeedbackRequest>()
        {
        }.getType();
        // The whole feedback object becomes the message text, so the server gets it as a JSON
        // string inside an email support request.
        String message = model.getGson().toJson(mfr, type);
        EmailSupportRequest mfor = new EmailSupportRequest(message);
        // Always set, because the wrapper is built here.
        mfor.email = model.getAccountManager().getUserEmail();

        MapFeedbackTask queueableTask = new MapFeedbackTask(mfor, callback, model);
        model.getTaskScheduler().runUniqueTask(queueableTask, callback);
    }

    class MapFeedbackTask extends AppServerAsyncTask<EmailSupportRequest, MapFeedbackResponse>
    {
        public MapFeedbackTask(EmailSupportRequest emailSupportPendingRequest, QueuedNetworkCallback<MapFeedbackResponse> callback, Model model)
        {
            // Uses the same path as EmailSupportTask; only the parsed response type and the task
            // name differ.
            super(AppServerAsyncTask.HttpMethod.POST, "/mobile/v3/email_support", emailSupportPendingRequest,
                    new TypeToken<EmailSupportRequest>()
                    {
                    }.getType(),
                    new TypeToken<MapFeedbackResponse>()
                    {
                    }.getType(),
                    callback, "MapFeedbackRequestTask", model);
        }
    }

    class EmailSupportTask extends AppServerAsyncTask<EmailSupportRequest, EmailSupportResponse>
    {
        public EmailSupportTask(EmailSupportRequest emailSupportPendingRequest, QueuedNetworkCallback<EmailSupportResponse> callback, Model model)
        {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/email_support",
                    emailSupportPendingRequest,
                    new TypeToken<EmailSupportRequest>()
                    {
                    }.getType(),
                    new TypeToken<EmailSupportResponse>()
                    {
                    }.getType(),
                    callback,
                    "EmailSupportRequestTask",
                    model
            );
        }
    }
}
