/*
 * Keeps a local copy of the user's friends and friend requests and syncs it with the app server.
 * Friend rows live in an SQLite table named app_friends, while received and sent friend requests
 * are stored as JSON under fixed keys. Network tasks are handed to the model's task scheduler.
 * Each task's doInBackgroundEndCallback writes the response to the database or JSON store, and its
 * onPostExecuteCallback posts events or triggers a leaderboard refresh. The load methods later
 * read that stored copy on a new thread and deliver it both to the Otto bus and to the caller's
 * callback. Database writes synchronize on this manager.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppFriend;
import com.talvario.sdk.types.AppFriends;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CancelInviteFriendRequest;
import com.talvario.sdk.types.CancelInviteFriendResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.FriendFacebookText;
import com.talvario.sdk.types.FriendFacebookTextRequest;
import com.talvario.sdk.types.FriendInviteAcceptRequest;
import com.talvario.sdk.types.FriendInviteAcceptResponse;
import com.talvario.sdk.types.FriendInviteIgnoreRequest;
import com.talvario.sdk.types.FriendInviteIgnoreResponse;
import com.talvario.sdk.types.FriendRequestsResponse;
import com.talvario.sdk.types.FriendRequestsSentResponse;
import com.talvario.sdk.types.Friends;
import com.talvario.sdk.types.Gender;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.RemoveFriendRequest;
import com.talvario.sdk.types.RemoveFriendResponse;
import com.talvario.sdk.types.SearchUsernameRequest;
import com.talvario.sdk.types.SearchUsernameResponse;
import com.talvario.sdk.types.SimpleContacts;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Requests go out through the model's task scheduler, and results come back through the bus or a
 * callback. Contact loading is delegated to a ContactsManager owned by this manager.
 */
public class FriendManager extends AbstractManager {

	private static final String TAG = "FriendManager";

	/**
	 * Projection for getFriendIds, which only needs the primary key of each stored friend.
	 */
	private static final String[] ID_COLUMNS =
			new String[] { "id" };

	/**
	 * The order here is a contract with readFriend, which reads by index: 0 id (aliased to _id), 1
	 * name, 2 email, 3 score, 4 rank, 5 photo_url, 6 ehash, 7 gender, then badge handle/text pairs
	 * in columns 8 to 15.
	 */
	private static final String[] APP_FRIEND_COLUMNS =
			new String[] {"id as _id", "name", "email", "score", "rank", "photo_url", "ehash", "gender",
					"badge_handle_0", "badge_text_0",
					"badge_handle_1", "badge_text_1",
					"badge_handle_2", "badge_text_2",
					"badge_handle_3", "badge_text_3"};

	/**
	 * Deletes every row of app_friends, since there is no where clause. A failure is logged, not
	 * thrown, so deregistration carries on even if the table can't be emptied.
	 */
	private void clearAppFriends() {
		String [] tables = { "app_friends" };
		for(String table : tables) {
			try {
				synchronized(this) { // serialize database access
					getDatabase().delete(table, null, null);
				}
			} catch(Exception e) {
				CLog.w(TAG, e.getMessage());
			}
		}
	}

	/**
	 * The query already returns rows ordered by name, and Collections.sort is stable. So friends
	 * with equal scores stay alphabetical: scores Bo 50, Al 90, Cy 50 come out as Al 90, Bo 50, Cy
	 * 50. An empty table gives an empty AppFriends, not null.
	 */
	private AppFriends readAppFriends() {
		List<AppFriend> list = new ArrayList<AppFriend> ();
		Cursor cursor = null;
		try {
			cursor = queryAppFriends();
			while (cursor.moveToNext()) {
				AppFriend friend = readFriend(cursor);
				list.add(friend);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if(list.size() > 0) {
			Collections.sort(list, new FriendScoreComparator());
		}
		AppFriends result = new AppFriends(list);
		return result;
	}

	/**
	 * The caller owns the returned cursor and must close it. Unlike the writes in this class, this
	 * read does not take the lock on this.
	 */
	private Cursor queryAppFriends() {
		SQLiteDatabase db = getDatabase();
		String[] columns = APP_FRIEND_COLUMNS;
		String whereClause = null;
		String whereArgs[] = null;
		String groupBy = null;
		String having = null;
		String orderBy = "name asc";
		String limit = null;
		Cursor cursor = db.query("app_friends", columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
		return(cursor);
	}

	/**
	 * Has no end or post-execute hooks, so the search result reaches only the caller's callback
	 * and is neither stored nor posted.
	 */
	private class SearchUsernameTask extends AppServerAsyncTask<SearchUsernameRequest, SearchUsernameResponse> {
		SearchUsernameTask(String username, QueuedNetworkCallback<SearchUsernameResponse> callback, Model model) {
			super(HttpMethod.POST, "/mobile/v3/search_username",
					new SearchUsernameRequest(username),
					new TypeToken<SearchUsernameRequest>(){}.getType(),
					new TypeToken<SearchUsernameResponse>(){}.getType(),
					callback, "SearchUsernameTask", model);
		}
	}

	private class CancelInviteFriendTask extends AppServerAsyncTask<CancelInviteFriendRequest, CancelInviteFriendResponse> {
		CancelInviteFriendTask(CancelInviteFriendRequest request, QueuedNetworkCallback<CancelInviteFriendResponse> callback, Model model) {
			super(HttpMethod.POST, "/mobile/v3/cancel_friend_invites",
					request,
					new TypeToken<CancelInviteFriendRequest>(){}.getType(),
					new TypeToken<CancelInviteFriendResponse>(){}.getType(),
					callback, "CancelInviteFriendTask", model);
		}

		/**
		 * The response is passed to saveFriendRequestsSent, so it must be a
		 * FriendRequestsSentResponse. A successful cancel therefore replaces the stored list of
		 * sent requests with the server's updated one.
		 */
		@Override
		protected void doInBackgroundEndCallback(CancelInviteFriendResponse response) {
			saveFriendRequestsSent(response);
		}
	}

	private class PostIgnoreFriendInviteTask extends AppServerAsyncTask<FriendInviteIgnoreRequest, FriendInviteIgnoreResponse> {
		public PostIgnoreFriendInviteTask(FriendInviteIgnoreRequest request,
										  QueuedNetworkCallback<FriendInviteIgnoreResponse> callback, Model model) {
			super(HttpMethod.POST, "/mobile/v3/ignore_friend_invites",
					request,
					new TypeToken<FriendInviteIgnoreRequest>(){}.getType(),
					new TypeToken<FriendInviteIgnoreResponse>(){}.getType(),
					callback, "PostIgnoreFriendInviteTask", model);
		}

		/**
		 * Stores the response as the new received-requests list, the same way the accept task
		 * does.
		 */
		@Override
		protected void doInBackgroundEndCallback(FriendInviteIgnoreResponse response) {
			saveFriendRequests(response);
		}
	}

	private class PostAcceptFriendInviteTask extends AppServerAsyncTask<FriendInviteAcceptRequest, FriendInviteAcceptResponse> {
		public PostAcceptFriendInviteTask(FriendInviteAcceptRequest request,
										  QueuedNetworkCallback<FriendInviteAcceptResponse> callback, Model model) {
			super(HttpMethod.POST, "/mobile/v3/accept_friend_invites",
					request,
					new TypeToken<FriendInviteAcceptRequest>(){}.getType(),
					new TypeToken<FriendInviteAcceptResponse>(){}.getType(),
					callback, "PostAcceptFriendInviteTask", model);
		}

		@Override
		protected void doInBackgroundEndCallback(FriendInviteAcceptResponse response) {
			saveFriendRequests(response);
		}

		/**
		 * Runs whatever isSuccess says, so the leaderboard is pulled even after a failed accept.
		 */
		@Override
		protected void onPostExecuteCallback(FriendInviteAcceptResponse response) {
			// refresh the leaderboard
			FriendManager.this.getModel().getLeaderboardManager().pullLeaderboard(Delay.NONE);
		}
	}

	private class PullFriendFacebookTask extends AppServerAsyncTask<FriendFacebookTextRequest, InviteFriendsResponse> {

		PullFriendFacebookTask(FriendFacebookTextRequest request, QueuedNetworkCallback<InviteFriendsResponse> callback, Model model) {
			super(HttpMethod.POST, "/mobile/v3/invite_friends",
					request,
					new TypeToken<FriendFacebookTextRequest>(){}.getType(),
					new TypeToken<InviteFriendsResponse>(){}.getType(),
					callback, "PullFriendFacebookTask", model);
		}

		/**
		 * Nothing from this response is stored. Only the first Facebook text is posted to the bus,
		 * and an empty or null list posts nothing.
		 */
		@Override
		protected void onPostExecuteCallback(InviteFriendsResponse response) {
			// only the first text is posted
			if(response.facebookTexts!= null && response.facebookTexts.size() > 0) {
				FriendFacebookText friendFacebookText = response.facebookTexts.get(0);
				BusProvider.getInstance().post(friendFacebookText);
			}
		}
	}

	/**
	 * The id is bound as a string argument to the where clause and removes at most the rows with
	 * that id.
	 */
	private void deleteFriend(int friendId) {
		synchronized(this) { // serialize database access
			getDatabase().delete("app_friends",
					"id = ?", new String[]{"" + friendId});
		}
	}

	/**
	 * shouldPullLeaderboard carries the decision made in doInBackgroundEndCallback over to
	 * onPostExecuteCallback. It therefore relies on the first hook running before the second on
	 * the same task instance.
	 */
	private class PostRemoveFriendTask extends AppServerAsyncTask<RemoveFriendRequest, RemoveFriendResponse> {
		final int friendId;
		boolean shouldPullLeaderboard;

		public PostRemoveFriendTask(int friendId, QueuedNetworkCallback<RemoveFriendResponse> callback, Model model) {
			super(HttpMethod.POST, "/mobile/v3/delete_friends",
					new RemoveFriendRequest(friendId),
					new TypeToken<RemoveFriendRequest>(){}.getType(),
					new TypeToken<RemoveFriendResponse>(){}.getType(),
					callback, "PostRemoveFriendTask", model);
			this.friendId = friendId;
		}

		/**
		 * The response is passed to saveFriendsResponse, so RemoveFriendResponse is a Friends. The
		 * local row is deleted only on success, and storeFriends would also drop it when the
		 * returned list no longer contains it.
		 */
		@Override
		protected void doInBackgroundEndCallback(RemoveFriendResponse response) {
			if (response.isSuccess) {
				deleteFriend(friendId);
			}

			// if the request was successful and the response carries a leaderboard, save it
			shouldPullLeaderboard = response.isSuccess && response.friends != null;
			if (shouldPullLeaderboard) {
				CLog.i("PostRemoveFriendTask", "pushRemoveFriend: saving leaderboard");
				saveFriendsResponse(response);
			}
		}

		/**
		 * Three outcomes are possible. On success with a friend list, the stored list is posted to
		 * the bus. On success without one, the leaderboard is pulled again. On failure, nothing
		 * further happens.
		 */
		@Override
		protected void onPostExecuteCallback(RemoveFriendResponse response) {
			if (shouldPullLeaderboard) {
				postFriendsEvent(response);
			} else if (response.isSuccess) {
				// no leaderboard in the response, so refresh it
				FriendManager.this.getModel().getLeaderboardManager().pullLeaderboard(Delay.NONE);
			}
		}
	}

	private class GetFriendRequestsTask extends AppServerAsyncTask<Void, FriendRequestsResponse> {
		public GetFriendRequestsTask(QueuedNetworkCallback<FriendRequestsResponse> callback, Model model) {
			super(HttpMethod.GET, "/mobile/v3/get_friend_requests_received",
					null,
					null,
					new TypeToken<FriendRequestsResponse>(){}.getType(),
					callback, "GetFriendRequestsTask", model);
		}

		@Override
		protected void doInBackgroundEndCallback(FriendRequestsResponse response) {
			saveFriendRequests(response);
		}
	}

	private class GetFriendRequestsSentTask extends AppServerAsyncTask<Void, FriendRequestsSentResponse> {
		public GetFriendRequestsSentTask(QueuedNetworkCallback<FriendRequestsSentResponse> callback, Model model) {
			super(HttpMethod.GET, "/mobile/v3/get_friend_requests_sent",
					null,
					null,
					new TypeToken<FriendRequestsSentResponse>(){}.getType(),
					callback, "GetFriendRequestsSentTask", model);
		}

		@Override
		protected void doInBackgroundEndCallback(FriendRequestsSentResponse response) {
			saveFriendRequestsSent(response);
		}
	}

	private class GetFriendsTask extends AppServerAsyncTask<Void, Friends> {

		GetFriendsTask(QueuedNetworkCallback<Friends> callback, Model model) {
			super(HttpMethod.GET, "/mobile/v3/get_friend_leaderboard",
					null,
					null,
					new TypeToken<Friends>(){}.getType(),
					callback, "GetFriendsTask", model);
		}

		/**
		 * Adds the device language as the locale parameter before the request runs in the
		 * background.
		 */
		@Override
		protected void doInBackgroundStartCallback() {
			addParameter("locale", StringUtils.getLanguage());
		}

		@Override
		protected void doInBackgroundEndCallback(Friends response) {
			saveFriendsResponse(response);
		}

		@Override
		protected void onPostExecuteCallback(Friends response) {
			postFriendsEvent(response);
		}

	}

	/**
	 * Only a successful response overwrites the stored JSON, so a failed pull keeps the last good
	 * copy for the load methods.
	 */
	private void saveFriendRequests(FriendRequestsResponse res) {
		if(res.isSuccess) {
			Type type = new TypeToken<FriendRequestsResponse>(){}.getType();
			saveToJson(TAG, "com.talvario.drivewell.FRIEND_REQUESTS_RECEIVED_JSON", res, type);
		}
	}

	/* package */ void saveFriendRequestsSent(FriendRequestsSentResponse res) {
		// Package-private, unlike saveFriendRequests, and the same success-only rule applies to
		// the sent-requests key.
		if(res.isSuccess) {
			Type type = new TypeToken<FriendRequestsSentResponse>(){}.getType();
			saveToJson(TAG, "com.talvario.drivewell.FRIEND_REQUESTS_SENT_JSON", res, type);
		}
	}

	private class LoadFriendRequestsRunnable implements Runnable {
		final Callback<FriendRequestsResponse> callback;

		public LoadFriendRequestsRunnable(Callback<FriendRequestsResponse> callback) {
			this.callback = callback;
		}

		@Override
		public void run() {
			// With no stored key, an empty FriendRequestsResponse is delivered instead. If the
			// stored value can't be cast, only a warning is logged: nothing is posted and the
			// callback is never called.
			try {
				FriendRequestsResponse response;
				if (Sp.get().contains("com.talvario.drivewell.FRIEND_REQUESTS_RECEIVED_JSON") ) {
					Type type = new TypeToken<FriendRequestsResponse>(){}.getType();
					response = (FriendRequestsResponse)loadFromJson(TAG, "com.talvario.drivewell.FRIEND_REQUESTS_RECEIVED_JSON", type);
				} else {
					response = new FriendRequestsResponse();
				}
				BusProvider.getInstance().post(response);
				invokeCallback(callback, response);
			} catch (ClassCastException e) {
				CLog.w(TAG, "Could not load FRIEND_REQUESTS_RECEIVED_JSON");
			}
		}
	}

	class LoadFriendRequestsSentRunnable implements Runnable {
		final Callback<FriendRequestsSentResponse> callback;
		public LoadFriendRequestsSentRunnable(Callback<FriendRequestsSentResponse> callback) {
			this.callback = callback;
		}

		@Override
		public void run() {
			// Starts as null so the callback below can still run after a failed cast.
			FriendRequestsSentResponse response = null;
			try {
				if (Sp.get().contains("com.talvario.drivewell.FRIEND_REQUESTS_SENT_JSON") ) {
					Type type = new TypeToken<FriendRequestsSentResponse>(){}.getType();
					response = (FriendRequestsSentResponse)loadFromJson(TAG, "com.talvario.drivewell.FRIEND_REQUESTS_SENT_JSON", type);
				} else {
					response = new FriendRequestsSentResponse();
				}
				BusProvider.getInstance().post(response);
			} catch (ClassCastException e) {
				CLog.w(TAG, "Could not load FRIEND_REQUESTS_SENT_JSON");
			}
			// Sits outside the try, so unlike the received-requests runnable the callback always
			// fires, with null if the stored value couldn't be cast.
			invokeCallback(callback, response);
		}
	}

	/**
	 * Reads the database on the calling thread, which is the new thread started by loadFriends. It
	 * then posts to the bus and invokes the callback with the same AppFriends object.
	 */
	private class LoadAppFriendsRunnable implements Runnable {
		final Callback<AppFriends> callback;
		LoadAppFriendsRunnable(Callback<AppFriends> callback) {
			this.callback = callback;
		}
		@Override
		public void run() {
			AppFriends friends = readAppFriends();
			BusProvider.getInstance().post(friends);
			invokeCallback(callback, friends);
		}
	}

	/**
	 * Float.compare with the arguments swapped sorts in descending order: for lhs 80 and rhs 95,
	 * compare(95, 80) is positive, so 95 comes first.
	 */
	private class FriendScoreComparator implements Comparator<AppFriend> {
		@Override
		public int compare(AppFriend lhs, AppFriend rhs) {
			// highest score first
			return Float.compare(rhs.score, lhs.score);
		}
	}

	/**
	 * Created once in the constructor and used by both loadContacts overloads.
	 */
	private ContactsManager contactsManager;

	/**
	 * Package-private, so only code in this package can create the manager.
	 */
	FriendManager(Model model) {
		super(model);
		contactsManager = new ContactsManager(model);
	}

	public void loadContacts(boolean emails, boolean phones, String columnChangeFilter) {
		contactsManager.loadContacts(emails, phones, columnChangeFilter, null);
	}

	public void loadFriendRequests() {
		loadFriendRequests(null);
	}

	public void loadFriendRequestsSent() {
		loadFriendRequestsSent(null);
	}

	/**
	 * Loads friends asynchronously
	 */
	public void loadFriends() {
		loadFriends(null);
	}

	/**
	 * Receives AuthStateChange events from the Otto bus. AUTHENTICATED triggers an immediate
	 * request pull, DEREGISTERED wipes the stored friends, and every other state is ignored.
	 */
	@Subscribe
	public void onAuthStateChange(AuthStateChange change) {
		switch (change) {
			case AUTHENTICATED:
				pullFriendRequestsIfEnabled(Delay.NONE);
				break;
			case DEREGISTERED:
				clearAppFriends();
				break;
		}
	}

	/**
	 * Pulls requests only for an authenticated user, and passes Delay.OK where authentication uses
	 * Delay.NONE.
	 */
	void onResume() {
		if(model.isAuthenticated()) {
			pullFriendRequestsIfEnabled(Delay.OK);
		}
	}

	/**
	 * Pulls friend requests only if adding friends is enabled in the model config
	 */
	private void pullFriendRequestsIfEnabled(Delay delay) {
		// With adding friends disabled in the model config, no request pull is scheduled at all.
		if(model.getModelConfig().isAddFriendsEnabled()) {
			pullFriendRequests(delay, null);
		}
	}

	public void loadContacts(boolean emails, boolean phones, String columnChangeFilter, Callback<SimpleContacts> callback) {
		contactsManager.loadContacts(emails, phones, columnChangeFilter, callback);
	}

	/**
	 * Each call starts a new Thread, so concurrent calls read the stored JSON independently, and
	 * their bus events can arrive in any order.
	 */
	public void loadFriendRequests(Callback<FriendRequestsResponse> callback) {
		checkPreconditions();
		new Thread(new LoadFriendRequestsRunnable(callback)).start();
	}

	public void loadFriendRequestsSent(Callback<FriendRequestsSentResponse> callback) {
		checkPreconditions();
		new Thread(new LoadFriendRequestsSentRunnable(callback)).start();
	}

	public void loadFriends(Callback<AppFriends> callback) {
		checkPreconditions();
		new Thread(new LoadAppFriendsRunnable(callback)).start();
	}

	/**
	 * Fire and forget pull of friends leaderboard
	 * @param delay timing for pull
	 * @param callback may be null
	 */
	public void pullFriends(Delay delay, QueuedNetworkCallback<Friends> callback) {
		// The task saves the leaderboard to the database before onPostExecuteCallback posts it as
		// AppFriends on the bus.
		checkPreconditions();
		GetFriendsTask task = new GetFriendsTask(callback, model);
		model.getTaskScheduler().runTask(task, delay, callback);
	}

	/**
	 * Fire and forget pull of received friend requests
	 * @param delay timing for pull
	 * @param callback may be null
	 */
	public void pullFriendRequests(Delay delay, QueuedNetworkCallback<FriendRequestsResponse> callback) {
		checkPreconditions();
		GetFriendRequestsTask task = new GetFriendRequestsTask(callback, model);
		model.getTaskScheduler().runTask(task, delay, callback);
	}

	public void pullFriendRequestsSent(Delay delay, QueuedNetworkCallback<FriendRequestsSentResponse> callback) {
		checkPreconditions();
		GetFriendRequestsSentTask task = new GetFriendRequestsSentTask(callback, model);
		model.getTaskScheduler().runTask(task, delay, callback);
	}

	/**
	 * Fire and forget push of invitation acceptance
	 * @param friend_id The ID of the user whose invite you wish to accept.
	 */
	public void pushAcceptFriendInvite(int friend_id, QueuedNetworkCallback<FriendInviteAcceptResponse> callback) {
		checkPreconditions();
		PostAcceptFriendInviteTask task = new PostAcceptFriendInviteTask(new FriendInviteAcceptRequest(friend_id), callback, model);
		// Push methods use runUniqueTask with no Delay, while the pull methods use runTask with
		// the caller's Delay.
		model.getTaskScheduler().runUniqueTask(task, callback);
	}

	/**
	 * Fire and forget push of invitation acceptance
	 * @param code The code of the user whose invite you wish to accept.
	 */
	public void pushAcceptFriendInvite(String code, QueuedNetworkCallback<FriendInviteAcceptResponse> callback) {
		checkPreconditions();
		PostAcceptFriendInviteTask task = new PostAcceptFriendInviteTask(new FriendInviteAcceptRequest(code), callback, model);
		model.getTaskScheduler().runUniqueTask(task, callback);
	}

	/**
	 * Fire and forget push of invitation cancellation
	 * @param request The request to cancel sent invites.
	 */
	public void pushCancelInviteFriend(CancelInviteFriendRequest request, QueuedNetworkCallback<CancelInviteFriendResponse> callback) {
		checkPreconditions();
		CancelInviteFriendTask task = new CancelInviteFriendTask(request, callback, model);
		model.getTaskScheduler().runUniqueTask(task, callback);
	}

	/**
	 * Fire and forget push of invitation ignorance
	 * @param friend_id The id of the user whose invite you wish to ignore.
	 */
	public void pushIgnoreFriendInvite(int friend_id, QueuedNetworkCallback<FriendInviteIgnoreResponse> callback) {
		checkPreconditions();
		PostIgnoreFriendInviteTask task = new PostIgnoreFriendInviteTask(new FriendInviteIgnoreRequest(friend_id), callback, model);
		model.getTaskScheduler().runUniqueTask(task, callback);
	}


	/**
	 * Pull Facebook invite text only
	 */
	public void pullFriendFacebookText(QueuedNetworkCallback<InviteFriendsResponse> callback) {
		checkPreconditions();
		// The request carries no arguments. Only the Facebook texts in the InviteFriendsResponse
		// are used, by PullFriendFacebookTask.
		PullFriendFacebookTask task = new PullFriendFacebookTask(new FriendFacebookTextRequest(), callback, model);
		model.getTaskScheduler().runUniqueTask(task, callback);
	}

	/**
	 * Fire and forget push of an invite
	 * @param request The request to send invites.
	 */
	public void pushInvite(InviteFriendRequest request, QueuedNetworkCallback<InviteFriendsResponse> callback) {
		checkPreconditions();
		InviteFriendTask task = new InviteFriendTask(request, callback, model);
		model.getTaskScheduler().runUniqueTask(task, callback);
	}

	/**
	 * Fire and forget push of a friend removal
	 * @param friendId The id of the friend you wish to remove.
	 */
	public void pushRemoveFriend(int friendId, QueuedNetworkCallback<RemoveFriendResponse> callback) {
		checkPreconditions();
		PostRemoveFriendTask task = new PostRemoveFriendTask(friendId, callback, model);
		model.getTaskScheduler().runUniqueTask(task, callback);
	}

	/**
	 * Searches for a username on the server
	 */
	public void validateUsername(String username, QueuedNetworkCallback<SearchUsernameResponse> callback) {
		checkPreconditions();
		SearchUsernameTask task = new SearchUsernameTask(username, callback, model);
		model.getTaskScheduler().runUniqueTask(task, callback);
	}

	/**
	 * Posts the friends of a successful response to the bus
	 * @param response parsed from network response
	 */
	private void postFriendsEvent(Friends response) {
		// Failed responses post nothing, so subscribers keep whatever list they last received.
		if(response.isSuccess) {
			BusProvider.getInstance().post(new AppFriends(response.friends));
		}
	}

	/**
	 * Stores the friends of a successful response in the database
	 * @param response parsed from network response
	 */
	private void saveFriendsResponse(Friends response) {
		if(response.isSuccess) {
			storeFriends(response.friends);
		}
	}

	/**
	 * Inserts, updates and deletes rows so the database matches the downloaded friends
	 * @param friends the definitive scoring leaderboard for friends
	 */
	private void storeFriends(List<AppFriend> friends) {
		// A null list leaves the table untouched. It is not treated as an empty list, which would
		// delete every friend.
		if(friends==null) {
			CLog.e(TAG, "setFriends: null friends");
			return;
		}
		// A failure reading the current ids aborts the sync, because without them updates and
		// inserts can't be told apart.
		Set<Integer> friendIds = getFriendIds();
		if(friendIds==null) {
			return;
		}

		int nUpdates = 0, nInserts = 0;
		for(AppFriend friend : friends) {
			ContentValues values = new ContentValues();
			values.put("id", friend.friendId);
			values.put("name", friend.name != null ? friend.name.trim() : null);
			values.put("email", friend.email != null ? friend.email.trim() : null);
			values.put("score", friend.score);
			values.put("rank", friend.rank);
			values.put("photo_url", friend.photoUrl);
			values.put("ehash", friend.ehash);
			// With no gender the column is left out of the values, so an update keeps the gender
			// already stored.
			if (friend.gender!=null) {
				values.put("gender", friend.gender == Gender.male ? 1 : 0);
			}
			// Every badge slot starts empty, so slots the friend no longer fills are cleared.
			for (int i = 0; i < 4; i++) {
				values.putNull("badge_handle_"+i);
				values.putNull("badge_text_"+i);
			}
			// Badges fill slots from 0 with no gaps and stop after 4. For example, 6 badges store
			// the first 4, and 1 badge fills slot 0 while slots 1 to 3 stay null.
			if (friend.badges != null) {
				int maxBadges=4;
				int nBadges=0;
				for (Badge badge : friend.badges) {
					values.put("badge_handle_"+nBadges, badge.handle);
					values.put("badge_text_"+nBadges, badge.text);
					nBadges++;
					if(nBadges==maxBadges) {
						break;
					}
				}
			}
			// Each row is written in its own try, so one failed write is logged and the loop goes
			// on. The counters are increased before the write, so they include failed writes.
			try {
				synchronized(this) { // serialize database access
					if(friendIds.contains(friend.friendId)) {
						++nUpdates;
						getDatabase().update("app_friends", values, "id = ?", new String[]{""+friend.friendId});
					} else {
						++nInserts;
						getDatabase().insert("app_friends", null, values);
					}
				}
			} catch(Exception e) {
				CLog.e(TAG, "setFriends", e);
			}
			// Example: stored ids {1, 2, 3} and downloaded ids {2, 4} update 2 and insert 4,
			// leaving {1, 3} to be deleted below.
			friendIds.remove(friend.friendId); //ids left in the set are no longer friends
		}

		// delete remaining friends in the set
		int nDeletes=friendIds.size();
		for(Integer friendId : friendIds) {
			try {
				synchronized(this) { // serialize database access
					getDatabase().delete("app_friends",
							"id = ?",
							new String[]{""+friendId});
				}
			} catch(Exception e) {
				CLog.e(TAG, "setFriends", e);
			}
		}

		// A sync that only updates rows logs nothing.
		if(nInserts>0 || nDeletes>0) {
			CLog.i(TAG, "setFriends insert="+nInserts+" update="+nUpdates+" delete="+nDeletes);
		}
	}

	/**
	 * Logs every stored friend
	 */
	public void dumpAppFriends() {
		// Rows come back unordered, and each is logged with a counter starting at 0. Any failure
		// is logged as a warning and the cursor is still closed.
		CLog.i(TAG, "dumpAppFriends");
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getDatabase();
			String[] columns = APP_FRIEND_COLUMNS;
			String whereClause = null;
			String whereArgs[] = null;
			String groupBy = null;
			String having = null;
			String orderBy = null;
			String limit = null;
			cursor = db.query("app_friends", columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
			int n=0;
			while(cursor.moveToNext()) {
				CLog.i(TAG, n+" "+readFriend(cursor));
				n++;
			}
			if(n==0) {
				CLog.i(TAG, "Database is empty");
			}
		} catch(Exception e) {
			CLog.w(TAG, "dumpAppFriends " + e.toString());
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
	}

	/**
	 * Finds a stored friend by friend id
	 * @param friendId
	 * @return friend, or null if not found
	 */
	public AppFriend getAppFriend(int friendId) {
		Cursor cursor = null;
		AppFriend friend = null;
		try {
			SQLiteDatabase db = getDatabase();
			String[] columns = APP_FRIEND_COLUMNS;
			String whereClause = "id=?";
			String whereArgs[] = new String[]{ ""+friendId };
			String groupBy = null;
			String having = null;
			String orderBy = null;
			String limit = "1";
			cursor = db.query("app_friends", columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
			// Returning early still runs the finally block, so the cursor is closed.
			if(cursor.getCount()==0) {
				return null;
			}
			cursor.moveToNext();
			friend = readFriend(cursor);
		} catch(Exception e) {
			// Any failure, including in readFriend, leaves friend null, so the caller gets null
			// just as when the id is not found.
			CLog.w("FriendManager", "Failed to find friend id="+friendId);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return(friend);
	}

	/**
	 * Expects a cursor positioned on a row with the APP_FRIEND_COLUMNS layout. Each badge is
	 * rebuilt from only its handle and text, with 0 and null for the other constructor arguments.
	 */
	private AppFriend readFriend(Cursor cursor) {
		Gender gender=null;
		List<Badge> badges=null;
		String handle, text;
		int maxBadges=4;
		// n steps 0, 2, 4, 6, reading handle/text columns (8,9), (10,11), (12,13), (14,15). The
		// first null handle ends the list, so a slot after a gap would be skipped, which
		// storeFriends avoids by filling slots in order.
		for(int n=0; n<2*maxBadges; n+=2) {
			handle = cursor.getString(8+n);
			text = cursor.getString(9+n);
			if(handle==null) {
				break;
			}
			if(badges==null) {
				badges = new ArrayList<Badge>();
			}
			badges.add(new Badge(handle, 0, null, text, null));
		}
		// A null gender column stays null. A stored 1 maps to male and any other value to female.
		if (!cursor.isNull(7)) {
			gender = cursor.getInt(7) == 1 ? Gender.male : Gender.female;
		}
		// The argument order differs from the column order: gender comes before photo_url (column
		// 5) and ehash (column 6).
		return new AppFriend(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getFloat(3), cursor.getInt(4), gender, cursor.getString(5), cursor.getString(6), badges);
	}

	/**
	 * The database is fetched through FriendManagerDb with the model's context on every call, not
	 * cached in a field.
	 */
	private SQLiteDatabase getDatabase() {
		return FriendManagerDb.getDatabase(getModel().getContext());
	}

	/**
	 * return set of populated ids, or null on error
	 * @return set or null
	 */
	private Set<Integer> getFriendIds() {
		// The returned set is changed by storeFriends, which removes ids as it goes.
		Set<Integer> result = new HashSet<Integer>();
		SQLiteDatabase db = getDatabase();
		String[] columns = ID_COLUMNS;
		String whereClause = null;
		String whereArgs[] = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		// The query sits outside the try, so a failing query throws to the caller. Only errors
		// while reading rows give null.
		Cursor cursor = db.query("app_friends", columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
		try {
			while(cursor.moveToNext()) {
				result.add(cursor.getInt(0));
			}
		} catch(Exception e) {
			CLog.e(TAG, "getFriendIds", e);
			result=null;
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}

		return(result);
	}


}
