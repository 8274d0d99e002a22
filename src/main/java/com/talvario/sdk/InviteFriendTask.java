/*
 * Posts an invite-friends request to the app server, reports the outcome on the event bus, and,
 * when the request carries a mobile number, opens the SMS composer with the text the server
 * returned. In the background callback it posts an InviteFriendResponse with the invitees, the
 * success flag and whether a mobile number was present. The bus event is posted whether or not the
 * call succeeded. onPostExecuteCallback acts only on success: it saves the sent friend requests
 * and, for each returned text whose number matches the request's number, calls sendSms. sendSms
 * builds an SENDTO intent on KitKat and later, or a VIEW intent on older versions, and shows a
 * toast if launching fails.
 */
package com.talvario.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.FriendMobileText;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Wrapper for asynchronous invite friends request to app server
 */
class InviteFriendTask extends AppServerAsyncTask<InviteFriendRequest, InviteFriendsResponse> {

    /**
     * Taken from the request's "to" list in the constructor and passed unchanged into the bus
     * event.
     */
    List<InviteFriendRequest.Invitee> invitees;
    final InviteFriendRequest request;
    /**
     * Set in doInBackgroundEndCallback from whether the request carries a mobile number.
     */
    boolean hasMobile = false;

    public InviteFriendTask(InviteFriendRequest inviteFriendRequest, QueuedNetworkCallback<InviteFriendsResponse> inviteFriendsResponseQueuedNetworkCallback, Model model) {
        super(HttpMethod.POST,
                "/mobile/v3/invite_friends",
                inviteFriendRequest,
                new TypeToken<InviteFriendRequest>() {}.getType(),
                new TypeToken<InviteFriendsResponse>() {}.getType(),
                inviteFriendsResponseQueuedNetworkCallback,
                "InviteFriendTask",
                model
        );
        invitees = inviteFriendRequest.to;
        request = inviteFriendRequest;
    }

    @Override
    protected void doInBackgroundEndCallback(InviteFriendsResponse postResult) {
        boolean success = postResult.isSuccess;
        hasMobile = request.getMobile() != null;
        // Posted before onPostExecuteCallback runs, so subscribers hear about the result before
        // the friend requests are saved or any SMS screen opens.
        BusProvider.getInstance().post(new InviteFriendResponse(invitees, postResult.isSuccess,hasMobile));
    }

    @Override
    protected void onPostExecuteCallback(InviteFriendsResponse result) {
                if (result.isSuccess) {
                    model.getFriendManager().saveFriendRequestsSent(result);
                    String mobile = request.getMobile();
                    if (mobile != null) {
                        List<FriendMobileText> mobileTexts = result.mobileTexts;
                        // A null or empty list of texts skips SMS entirely.
                        if (mobileTexts!=null && mobileTexts.size() > 0) {
                            for (FriendMobileText fmt : mobileTexts) {
                                // Only texts addressed to the request's own number are sent. If
                                // the server returns several texts for that number, one composer
                                // is opened for each.
                                if (mobile.equals(fmt.mobile)) {
                                    sendSms(fmt.text, fmt.mobile);
                                }
                            }
                        }
                    }

                }
            }

            private void sendSms(String text, String mobile) {
                Intent sendIntent;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // On KitKat and later, the default SMS app is targeted directly when one
                        // is set. If none is set, no package is set and the system resolves any
                        // handler for the smsto URI.
                        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(model.getContext());  // null if no default
                        sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra("sms_body", text);
                        sendIntent.setData(Uri.parse("smsto:" + mobile));
                        // "exit_on_sent" and "sms_body" are intent extras that the receiving SMS
                        // app may honour.
                        sendIntent.putExtra("exit_on_sent", true);
                        if (defaultSmsPackageName != null) {
                            sendIntent.setPackage(defaultSmsPackageName);
                        }
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context
                        // that may not be an Activity.
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        model.getContext().startActivity(sendIntent);
                    } else {
                        // Before KitKat there is no default-SMS API, so a VIEW intent carries both
                        // the address and the body as extras, as well as in the URI.
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.putExtra("address", mobile);
                        viewIntent.putExtra("sms_body", text);
                        viewIntent.putExtra("exit_on_sent", true);
                        viewIntent.setData(Uri.parse("smsto:" + mobile));
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        model.getContext().startActivity(viewIntent);
                    }
                } catch (Exception e) {
                    Toast.makeText(model.getContext(), "Error sending SMS.  Please send an email instead.", Toast.LENGTH_LONG).show();
                    CLog.e("InviteFriendTask","sendSms",e) ;
                }
            }
}
