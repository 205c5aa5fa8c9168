/*
 * Shows an admin notification about a post: the post's text, inside a reference string, and the
 * admin's message. newInstance packs the notification's post, message and update time into the
 * arguments, onCreate unpacks them into fields, and onViewCreated then sets up the action bar and
 * fills the views from those fields, so onCreate must have run first. Tapping the post text opens
 * the post's detail screen on the back stack. The back key and the action bar home button both
 * leave through AppFragmentManager.RemoveFromStack.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.models.PostNotificationModel;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.calmezo.airapp.widgets.EllipsisTextView;

import java.util.Date;

public class PostNotificationAdminFragment extends Fragment implements
        View.OnClickListener {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String KEY_FRAGMENT_NOTIFICATION_ADMIN_POST = "KEY_FRAGMENT_NOTIFICATION_ADMIN_POST";
    private static final String KEY_FRAGMENT_NOTIFICATION_ADMIN_MESSAGE =
            "KEY_FRAGMENT_NOTIFICATION_ADMIN_MESSAGE";
    private static final String KEY_FRAGMENT_NOTIFICATION_ADMIN_DATE =
            "KEY_FRAGMENT_NOTIFICATION_ADMIN_DATE";
    private Context context = null;
    private PostNotificationAdminViewContainer viewContainer = null;
    private String notificationMessage = null;
    private Date notificationDate = null;
    /**
     * Read from the arguments in onCreate and used both for the reference text and as the detail
     * screen's post.
     */
    private PostModel postModel = null;

    /**
     * Only the notification's post, message and update time go into the arguments; no other part
     * of the notification is kept.
     */
    public static PostNotificationAdminFragment newInstance(
            PostNotificationModel postNotificationModel) {
        PostNotificationAdminFragment fragment = new PostNotificationAdminFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_FRAGMENT_NOTIFICATION_ADMIN_POST, postNotificationModel.getPostModel());
        bundle.putString(KEY_FRAGMENT_NOTIFICATION_ADMIN_MESSAGE, postNotificationModel.getMessage());
        // The date travels as epoch milliseconds, because a Bundle holds a long but not a Date;
        // onCreate turns it back into the same instant with new Date(long).
        bundle.putLong(KEY_FRAGMENT_NOTIFICATION_ADMIN_DATE, postNotificationModel.getUpdatedAt().getTime());
        fragment.setArguments(bundle);
        return fragment;
    }

    /************************************************************************************************/
    /* LIFE CYCLE METHODS																			*/
    /************************************************************************************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Set the context
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the arguments
        Bundle bundle = getArguments();
        // Without arguments the three fields keep their null defaults.
        if (bundle != null) {
            this.notificationMessage = bundle.getString(KEY_FRAGMENT_NOTIFICATION_ADMIN_MESSAGE);
            // getLong gives 0 when the key is absent, which would turn into the epoch instant
            // rather than null.
            this.notificationDate = new Date(bundle.getLong(KEY_FRAGMENT_NOTIFICATION_ADMIN_DATE));
            this.postModel = bundle.getParcelable(KEY_FRAGMENT_NOTIFICATION_ADMIN_POST);
        }
    }

    /**
     * Relies on onAttach having stored the activity in context, and on that activity being a
     * MainActivity, since the cast fails otherwise.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set the main content layout to the main activity
        ((MainActivity) this.context).setActionBarNoTabs();

        // Set that we have an action bar menu here
        setHasOptionsMenu(true);

        // Return the inflated layout
        return inflater.inflate(R.layout.fragment_post_notification_admin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize the fragment class fields
        initializeFragment();

        // Initialize the action bar items
        initializeActionBar();

        // Initialize the layout content
        initializeLayoutContent(view);

        // The anonymous listener below needs a named reference to this fragment to pass to
        // RemoveFromStack.
        final PostNotificationAdminFragment fragment = this;
        // The root view must be focusable in touch mode and hold focus, or key events, the back
        // key among them, are not delivered to its key listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // A back press sends both ACTION_DOWN and ACTION_UP; reacting only to ACTION_UP
                // removes the fragment once per press.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    AppFragmentManager.RemoveFromStack(fragment, context);
                    // Returning true consumes the back key, so the activity's own back handling
                    // does not also run.
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * The post_feed menu resource is reused here for this screen's action bar items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.post_feed, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        switch (id) {

            // The home button is clickable because initializeActionBar enables home-as-up, and
            // pressing it removes this fragment the same way the back key does.
            case android.R.id.home:
                AppFragmentManager.RemoveFromStack(this, this.context);
                result = true;
                break;

            default:
                // Any other item goes to the default handling, whose return value is passed on
                // unchanged.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /************************************************************************************************/
    /* ON CLICK LISTENER																			*/
    /************************************************************************************************/

    @Override
    public void onClick(View view) {
        // Handle the views onClick event

        // Check each view to handle the click
        if (view == this.viewContainer.textViewPostMessage)
            showPostModelDetail(this.postModel);
    }

    /************************************************************************************************/
    /* PRIVATE METHODS  																			*/
    /************************************************************************************************/

    private void initializeFragment() {

    }

    private void initializeActionBar() {
        // Initialize the action bar
        ActionBar actionBar = ((ActionBarActivity) this.context).getSupportActionBar();
        // Both flags are set so the action bar shows the up affordance and sends clicks as
        // android.R.id.home to onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Set the custom view to the action bar
        ActionBarManager.SetCustomView(this.context, actionBar);

        // Set the title to the action bar
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.post_notification_admin_title));
    }

    private void initializeLayoutContent(View view) {

        // The view container must exist before the click listener and the text are set on its
        // views.
        this.viewContainer = PostNotificationAdminViewContainer.with(view);

        // Set the on click listeners
        this.viewContainer.textViewPostMessage.setOnClickListener(this);

        // Set the content of the layout elements
        updateNotificationContent();
    }

    /**
     * Reads postModel and notificationMessage, so it only gives the intended content after
     * onCreate has filled them.
     */
    private void updateNotificationContent() {

        // Set the text view
        SpannableString spannableString =
                new SpannableString(String.format(getString(R.string.post_notification_admin_reference),
                        this.postModel.getPostText()));
        // BufferType.SPANNABLE keeps the text as a Spannable inside the view, so spans can still
        // be applied to it after it is set.
        this.viewContainer.textViewPostMessage.setText(spannableString, TextView.BufferType.SPANNABLE);

        // Set the admin message
        this.viewContainer.textViewAdminMessage.setText(this.notificationMessage);
    }

    /**
     * The detail fragment replaces the content of main_container, and the back stack entry brings
     * this screen back when it is popped.
     */
    private void showPostModelDetail(PostModel postModel) {

        // Always show MyPostDetailFragment
        MyPostDetailFragment myPostDetailFragment = MyPostDetailFragment.newInstance(postModel);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.main_container, myPostDetailFragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /******************************************************************************************************
     * CLASSES AND ENUMERATIONS
     ******************************************************************************************************/

    private static class PostNotificationAdminViewContainer {

        /**
         * Shows the formatted post reference and is the only view this fragment registers for
         * clicks.
         */
        private EllipsisTextView textViewPostMessage = null;
        private TextView textViewAdminMessage = null;

        /**
         * Looks up both views by id within the given layout and casts them to the types declared
         * in the fields above.
         */
        public static PostNotificationAdminViewContainer with(View view) {

            // Initialize PostNotificationAdminViewContainer object
            PostNotificationAdminViewContainer container = new PostNotificationAdminViewContainer();

            // Retrieve the views
            container.textViewPostMessage =
                    (EllipsisTextView) view.findViewById(R.id.post_notification_admin_text_view_post);
            container.textViewAdminMessage =
                    (TextView) view.findViewById(R.id.post_notification_admin_text_view_message);

            return container;
        }
    }
}
