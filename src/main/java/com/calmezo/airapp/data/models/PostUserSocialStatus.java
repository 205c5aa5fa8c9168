/*
 * Tracks whether the current Parse user has liked, hugged or me-too'd one post, and creates or
 * deletes those records on the server. The constructor seeds the three records from the
 * ApplicationManager cache, and fetchUserSocialStatus can replace them through a blocking cloud
 * function call. Each toggle picks create or delete by whether its record is null. A successful
 * background save or delete then adjusts the post's count, sends or removes a notification,
 * updates the cache and reports all three flags to the listener.
 */
package com.calmezo.airapp.data.models;

import android.content.Context;

import com.calmezo.airapp.data.enums.NotificationSubType;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.parse.DeleteCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class PostUserSocialStatus
{
	/**
	 * Needed for the network check, the connection error display and the notification calls.
	 */
	private Context context;
	/**
	 * May be null, in which case updateListener reports nothing.
	 */
	private PostUserSocialStatusListener listener = null;
	//Post Model
	private PostModel postModel = null;
	//Social Stuff
	private PostLikeModel socialPostLike = null;
	/**
	 * A non-null record here or in the neighbouring fields means the user has that action on the
	 * post; the has getters and the toggles read nothing else.
	 */
	private PostHugModel socialPostHug = null;
	private PostMeTooModel socialPostMeToo = null;

	/**
	 * postModel must be non-null because its object id is read immediately to look up each record
	 * in the application cache.
	 */
	public PostUserSocialStatus(Context context, PostUserSocialStatusListener listener, PostModel postModel) {
		this.context = context;
		this.listener = listener;
		this.postModel = postModel;
		//Social Stuff
		socialPostLike = ApplicationManager.getInstance().hasPostLike(this.postModel.getObjectId());
		socialPostHug = ApplicationManager.getInstance().hasPostHug(this.postModel.getObjectId());
		socialPostMeToo = ApplicationManager.getInstance().hasPostMeToo(this.postModel.getObjectId());
	}

	/**
	 * ParseCloud.callFunction is the synchronous Parse call, so this method blocks its thread
	 * until the server answers.
	 */
	public void fetchUserSocialStatus(boolean loading) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("postId",postModel.getObjectId());

		//Call Cloud Function
		try {
			HashMap<String,Object> socialStatus = ParseCloud.callFunction("fetchUserPostSocialStatus",params);

			// A key missing from the result map yields null, which clears that flag just as a
			// server reply saying the action is absent would.
			socialPostLike = (PostLikeModel)socialStatus.get("PostLike");
			socialPostHug = (PostHugModel)socialStatus.get("PostHug");
			socialPostMeToo = (PostMeTooModel)socialStatus.get("PostMeToo");
		} catch (ParseException e) {
		}
	}

	//Status gets
	public boolean hasPostLike() {
		return this.socialPostLike != null; }
	public boolean hasPostHug() { return this.socialPostHug != null; }
	public boolean hasPostMeToo() { return this.socialPostMeToo != null; }

	//Handle PostLikes
	public void togglePostLike() {
		// The record field changes only inside a successful callback, so the branch taken reflects
		// the last state the server confirmed.
		if (this.socialPostLike == null) {
			this.createPostLike();
		} else {
			this.deletePostLike();
		}
	}
	public void togglePostHug() {
		if (this.socialPostHug == null) {
			this.createPostHug();
		} else {
			this.deletePostHug();
		}
	}
	public void togglePostMeToo() {
		if (this.socialPostMeToo == null) {
			this.createPostMeToo();
		} else {
			this.updateListener();
		}
	}

	//Create PostSocial
	private void createPostLike() {
		//Check NetworkConnection
		if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
			// When there is no connection, nothing is saved and the listener is not called.
			final PostLikeModel postLike = new PostLikeModel();
			postLike.setPostModel(this.postModel);
			postLike.setPostUser(ParseUser.getCurrentUser());
			postLike.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					// On failure the record, the count and the cache are left untouched and the
					// listener is not told.
					if (e != null) {
						//failed
						ApplicationManager.getInstance().showConnectionError(context);
					} else {
						// This changes only the in-memory post, for example a like count of 4
						// becomes 5.
						postModel.setLikeCount(postModel.getLikeCount() + 1);
						// This is set before updateListener runs so that hasPostLike reports true.
						socialPostLike = postLike;
						//Send Notification
						PostNotificationModel.CreateSocialNotification(context,postModel,NotificationSubType.LIKE);
						//Add the CreatedSocialAction to memory
						ArrayList<PostLikeModel> postLikes = new ArrayList<PostLikeModel>();
						// The record is wrapped in a one-element list because addPostLikes takes a
						// list.
						postLikes.add(postLike);
						ApplicationManager.getInstance().addPostLikes(postLikes);
						//Update Status
						updateListener();
					}

				}
			});
		}
	}
	private void deletePostLike() {
		//Check Network Connection
		if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
			// togglePostLike only reaches here when socialPostLike is non-null.
			this.socialPostLike.deleteInBackground(new DeleteCallback() {
				@Override
				public void done(ParseException e) {
					if (e != null) {
						//failed
						ApplicationManager.getInstance().showConnectionError(context);
					} else {
						// This is the reverse of the create step, for example 5 becomes 4.
						postModel.setLikeCount(postModel.getLikeCount() - 1);
						//Remove Notification
						PostNotificationModel.DeleteSocialNotification(context,postModel,NotificationSubType.LIKE);
						//Remove the DeletedSocialAction from memory
						ApplicationManager.getInstance().removePostLike(postModel.getObjectId());
						//Update Status
						socialPostLike = null;
						// socialPostLike was cleared just above, so the listener receives hasLike
						// false.
						updateListener();
					}
				}
			});
		}
	}

	private void createPostHug() {
		//Check NetworkConnection
		if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
			// This follows the same sequence as createPostLike, applied to hug records, the hug
			// count and the HUG notification.
			final PostHugModel postHug = new PostHugModel();
			postHug.setPostModel(this.postModel);
			postHug.setPostUser(ParseUser.getCurrentUser());
			postHug.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					if (e != null) {
						//failed
						ApplicationManager.getInstance().showConnectionError(context);
					} else {
						postModel.setHugCount(postModel.getHugCount() + 1);
						socialPostHug = postHug;
						//Send Notification
						PostNotificationModel.CreateSocialNotification(context,postModel,NotificationSubType.HUG);
						//Add the CreatedSocialAction to memory
						ArrayList<PostHugModel> postHugs = new ArrayList<PostHugModel>();
						postHugs.add(postHug);
						ApplicationManager.getInstance().addPostHugs(postHugs);
						//Update Status
						updateListener();
					}

				}
			});
		}
	}
	/**
	 * This mirrors deletePostLike for hugs and relies on togglePostHug having seen a non-null
	 * socialPostHug.
	 */
	private void deletePostHug() {
		//Check Network Connection
		if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
			this.socialPostHug.deleteInBackground(new DeleteCallback() {
				@Override
				public void done(ParseException e) {
					if (e != null) {
						//failed
						ApplicationManager.getInstance().showConnectionError(context);
					} else {
						// For example, a hug count of 3 becomes 2.
						postModel.setHugCount(postModel.getHugCount() - 1);
						//Remove Notification
						PostNotificationModel.DeleteSocialNotification(context,postModel,NotificationSubType.HUG);
						//Remove the DeletedSocialAction from memory
						ApplicationManager.getInstance().removePostHug(postModel.getObjectId());
						//Update Status
						socialPostHug = null;
						updateListener();
					}
				}
			});
		}
	}

	private void createPostMeToo() {
		//Check NetworkConnection
		if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
			// This follows the same sequence as createPostLike, applied to me-too records, the
			// me-too count and the METOO notification.
			final PostMeTooModel postMeToo = new PostMeTooModel();
			postMeToo.setPostModel(this.postModel);
			postMeToo.setPostUser(ParseUser.getCurrentUser());
			postMeToo.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					if (e != null) {
						//failed
						ApplicationManager.getInstance().showConnectionError(context);
					} else {
						// For example, a me-too count of 0 becomes 1.
						postModel.setMeTooCount(postModel.getMeTooCount() + 1);
						socialPostMeToo = postMeToo;
						//Send Notification
						PostNotificationModel.CreateSocialNotification(context,postModel,NotificationSubType.METOO);
						//Add the CreatedSocialAction to memory
						ArrayList<PostMeTooModel> postMeToos = new ArrayList<PostMeTooModel>();
						postMeToos.add(postMeToo);
						ApplicationManager.getInstance().addPostMeToos(postMeToos);
						//Update Status
						updateListener();
					}

				}
			});
		}
	}
	@SuppressWarnings("unused")
	private void deletePostMeToo() {
		//Check Network Connection
		if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
			this.socialPostMeToo.deleteInBackground(new DeleteCallback() {
				@Override
				public void done(ParseException e) {
					if (e != null) {
						//failed
						ApplicationManager.getInstance().showConnectionError(context);
					} else {
						postModel.setMeTooCount(postModel.getMeTooCount() - 1);
						//Remove Notification
						PostNotificationModel.DeleteSocialNotification(context,postModel,NotificationSubType.METOO);
						//Remove the DeletedSocialAction from memory
						ApplicationManager.getInstance().removePostMeToo(postModel.getObjectId());
						//Update Status
						socialPostMeToo = null;
						updateListener();
					}
				}
			});
		}
	}

	//Launch Event
	private void updateListener() {
		//Update Status
		if (this.listener != null) {
			// All three flags are recomputed from the record fields at call time, so the listener
			// always sees the combined current state, and force is passed as true.
			this.listener.UpdatePostUserSocialStatus(this.postModel,this.hasPostLike(),this.hasPostHug(),this.hasPostMeToo(), true);
		}
	}

	/**
	 * Implemented by the caller, which receives the same PostModel instance whose counts the
	 * callbacks have just adjusted.
	 */
	public interface PostUserSocialStatusListener {
		void UpdatePostUserSocialStatus(PostModel postModel,boolean hasLike,boolean hasHug,boolean hasMeToo,boolean force);
	}
}
