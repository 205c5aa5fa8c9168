/*
 * Renders one entry of a post notification feed. updateFromModel first picks which of four
 * containers is visible, from the read flag and whether the type is DIRECT. It then dispatches on
 * the notification type to a builder that composes the message, styles the word post in most
 * builders, and appends a styled date from createDateString. Each builder writes the result into
 * the text view of the container just made visible. Container visibility and text view choice both
 * rely on the same read flag, so they must stay in step.
 */
package com.calmezo.airapp.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.PostNotificationModel;
import com.calmezo.airapp.utils.DateFormatter;

import java.util.ArrayList;

public class PostNotificationFeedItemView extends LinearLayout {

    private Context context;
    /**
     * Holds the cached containers and text views; it is set once in the constructor and read by
     * every update method.
     */
    private PostNotificationFeedItemViewContainer viewContainer = null;

    /**
     * Each instance inflates its own layout, so one view shows one notification at a time and is
     * refilled by updateFromModel.
     */
    public PostNotificationFeedItemView(Context context) {
        super(context);
        // Inflation must come before the holder lookup so its findViewById calls reach the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_post_notification_feed_item, this);

        this.context = context;
        viewContainer = PostNotificationFeedItemViewContainer.with(this);
    }

    public void updateFromModel(PostNotificationModel postNotification, int position) {
        // Visibility is set before the text so each builder writes into the text view inside the
        // container that is now shown.
        toggleViewContainers(postNotification);

        // Each type has its own builder; the builder, not this switch, decides the wording and
        // which text view gets it.
        switch(postNotification.getNotificationType()) {
            case SOCIAL:
                updateSocialText(postNotification);
                break;
            case INSPIRED:
                updateInspiredText(postNotification);
                break;
            case NOTES:
                updateNoteText(postNotification);
                break;
            case PENDING:
                updatePendingText(postNotification);
                break;
            case APPROVED:
                updateApprovedText(postNotification);
                break;
            case DISAPPROVED:
                updateDisapprovedText(postNotification);
                break;
            case DIRECT:
                updateDirectText(postNotification);
                break;
            case CHANGE_GROUP:
                updateChangeGroupText(postNotification);
                break;
            // Any other type gets its visibility set but no new text, so the shown text view keeps
            // whatever it held before.
            default:
                break;
        }
    }

    /**
     * Shows exactly one of the four containers: read or not read, each in an admin form for DIRECT
     * and a regular form for every other type. For example, an unread DIRECT notification shows
     * only the admin not read container, and a read SOCIAL one shows only the regular read
     * container.
     */
    private void toggleViewContainers(PostNotificationModel postNotification) {
        if(postNotification.getRead()) {
            switch(postNotification.getNotificationType()) {
                // DIRECT notifications use the admin containers, matching updateDirectText, which
                // writes to the admin text views.
                case DIRECT:
                    viewContainer.layoutPostNotificationFeedItemAdminReadContainer.setVisibility(View.VISIBLE);
                    viewContainer.layoutPostNotificationFeedItemAdminNotReadContainer.setVisibility(View.GONE);

                    viewContainer.layoutPostNotificationFeedItemReadContainer.setVisibility(View.GONE);
                    viewContainer.layoutPostNotificationFeedItemNotReadContainer.setVisibility(View.GONE);
                    break;
                // Every other type, including ones not handled in updateFromModel, uses the
                // regular containers.
                default:
                    viewContainer.layoutPostNotificationFeedItemAdminReadContainer.setVisibility(View.GONE);
                    viewContainer.layoutPostNotificationFeedItemAdminNotReadContainer.setVisibility(View.GONE);

                    viewContainer.layoutPostNotificationFeedItemReadContainer.setVisibility(View.VISIBLE);
                    viewContainer.layoutPostNotificationFeedItemNotReadContainer.setVisibility(View.GONE);
                    break;
            }
        }
        else {
            // The same choice for unread items, with the not read containers shown instead.
            switch(postNotification.getNotificationType()) {
                case DIRECT:
                    viewContainer.layoutPostNotificationFeedItemAdminReadContainer.setVisibility(View.GONE);
                    viewContainer.layoutPostNotificationFeedItemAdminNotReadContainer.setVisibility(View.VISIBLE);

                    viewContainer.layoutPostNotificationFeedItemReadContainer.setVisibility(View.GONE);
                    viewContainer.layoutPostNotificationFeedItemNotReadContainer.setVisibility(View.GONE);
                    break;
                default:
                    viewContainer.layoutPostNotificationFeedItemAdminReadContainer.setVisibility(View.GONE);
                    viewContainer.layoutPostNotificationFeedItemAdminNotReadContainer.setVisibility(View.GONE);

                    viewContainer.layoutPostNotificationFeedItemReadContainer.setVisibility(View.GONE);
                    viewContainer.layoutPostNotificationFeedItemNotReadContainer.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Builds a sentence listing only the non-zero reaction counts in the order likes, hugs, Me
     * Toos, then adds the your post prefix, styles post and appends the date.
     */
    private void updateSocialText(PostNotificationModel postNotification) {
        ArrayList<String> socialStrings = new ArrayList<>();

        // A zero or negative count leaves its piece out entirely, since each piece is added only
        // when its count is above zero.
        int likeCount = postNotification.getLikeCount();
        int hugCount = postNotification.getHugCount();
        int meTooCount = postNotification.getMeTooCount();

        //
        // default to x like(s)
        //
        if(likeCount > 0) {
            // A count above one takes the plural format string and a count of exactly one the
            // singular; the count is passed as the format argument either way.
            String likeText;
            if(likeCount > 1)
                likeText = String.format(context.getString(R.string.post_notification_social_likes), likeCount);
            else
                likeText = String.format(context.getString(R.string.post_notification_social_like), likeCount);
            socialStrings.add(likeText);
        }

        //
        // then x hug(s)
        //
        if(hugCount > 0) {
            String hugText;
            if(hugCount > 1)
                hugText = String.format(context.getString(R.string.post_notification_social_hugs), hugCount);
            else
                hugText = String.format(context.getString(R.string.post_notification_social_hug), hugCount);
            socialStrings.add(hugText);
        }

        //
        // then x Me Too(s)
        //
        if(meTooCount > 0) {
            String meTooText;
            if(meTooCount > 1)
                meTooText = String.format(context.getString(R.string.post_notification_social_metoos), meTooCount);
            else
                meTooText = String.format(context.getString(R.string.post_notification_social_metoo), meTooCount);
            socialStrings.add(meTooText);
        }

        // Joins the pieces as an English list. With likes 3, hugs 1 and no Me Toos there are two
        // pieces, joined with and; with all three non-zero the separators are a comma after the
        // first and a comma plus and after the second; a single piece stands alone.
        String notificationText = "";
        for(int i = 0; i < socialStrings.size(); i++) {
            notificationText = notificationText + socialStrings.get(i);
            // No separator follows the last piece.
            if(i < socialStrings.size() - 1) {

                // in list of two, we should have 'X and Y'
                if(i == 0 && socialStrings.size() == 2)
                    notificationText = notificationText + " and ";

                    // in list of three, we should have 'X, Y, and Z'
                else if(i == 0 && socialStrings.size() == 3)
                    notificationText = notificationText + ", ";

                else if(i == 1 && socialStrings.size() == 3)
                    notificationText = notificationText + ", and ";
            }
        }

        String yourPostText = context.getString(R.string.post_notification_your_post) + " ";
        // If every count is zero the list is empty and the text is just the your post prefix, a
        // space, a period and three spaces. The trailing spaces separate the sentence from the
        // date appended later.
        notificationText = yourPostText + notificationText + ".   ";

        // A SpannableString is needed so a text appearance span can be attached to part of it.
        SpannableString notificationTextSpannable = new SpannableString(notificationText);

        // style 'post'
        int postPosition = TextUtils.indexOf(notificationTextSpannable, "post");
        // Styles only the first lowercase occurrence of post; the resource text must contain it,
        // because indexOf returns -1 otherwise and setSpan rejects a negative start.
        notificationTextSpannable.setSpan(new TextAppearanceSpan(getContext(), R.style.post_notification_text_post), postPosition, postPosition + "post".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // append notification dates to the notification strings
        SpannableString dateSpannable = createDateString(postNotification);

        // TextUtils.concat keeps the spans of both parts in the combined text.
        CharSequence combinedText = TextUtils.concat(notificationTextSpannable, dateSpannable);

        // The target text view follows the same read flag toggleViewContainers used, so the text
        // lands in the visible container.
        if(postNotification.getRead()) {
            viewContainer.textViewPostNotificationFeedItemReadText.setText(combinedText);
        }
        else {
            viewContainer.textViewPostNotificationFeedItemNotReadText.setText(combinedText);
        }
    }

    /**
     * Builds the note count message the same way as the social one, but from a single count.
     * Counts of 0 and 1 both take the singular format string; only counts above one use the
     * plural.
     */
    private void updateNoteText(PostNotificationModel postNotification) {
        String noteText;

        // There is no zero check here, unlike the social counts, so a zero count still produces a
        // message.
        int noteCount = postNotification.getNoteCount();

        //
        // default to x note(s)
        //
        if(noteCount > 1)
            noteText = String.format(context.getString(R.string.post_notification_notes), noteCount);
        else
            noteText = String.format(context.getString(R.string.post_notification_note), noteCount);

        String notificationText = "";
        if(noteText != null)
            notificationText = notificationText + noteText;

        // The result is the prefix, a space, the formatted note text, then a period and three
        // spaces ahead of the date.
        String yourPostText = context.getString(R.string.post_notification_your_post) + " ";
        notificationText = yourPostText + notificationText + ".   ";

        SpannableString notificationTextSpannable = new SpannableString(notificationText);

        // style 'post'
        int postPosition = TextUtils.indexOf(notificationTextSpannable, "post");
        notificationTextSpannable.setSpan(new TextAppearanceSpan(getContext(), R.style.post_notification_text_post), postPosition, postPosition + "post".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // append notification dates to the notification strings
        SpannableString dateSpannable = createDateString(postNotification);

        CharSequence combinedText = TextUtils.concat(notificationTextSpannable, dateSpannable);

        if(postNotification.getRead()) {
            viewContainer.textViewPostNotificationFeedItemReadText.setText(combinedText);
        }
        else {
            viewContainer.textViewPostNotificationFeedItemNotReadText.setText(combinedText);
        }
    }

    /**
     * Pending, approved and disapproved notifications share one shape: a fixed resource string,
     * four trailing spaces before the date, post styled, and text written by read flag.
     */
    private void updatePendingText(PostNotificationModel postNotification) {
        // Four spaces here, rather than the period and three spaces used in the count based
        // builders.
        String notificationText = context.getString(R.string.post_notification_pending) + "    ";
        SpannableString notificationTextSpannable = new SpannableString(notificationText);

        // style 'post'
        int postPosition = TextUtils.indexOf(notificationTextSpannable, "post");
        // As in the other builders, the pending resource text must contain lowercase post for this
        // span to be valid.
        notificationTextSpannable.setSpan(new TextAppearanceSpan(getContext(), R.style.post_notification_text_post), postPosition, postPosition + "post".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // append notification dates to the notification strings
        SpannableString dateSpannable = createDateString(postNotification);

        CharSequence combinedText = TextUtils.concat(notificationTextSpannable, dateSpannable);

        if(postNotification.getRead()) {
            viewContainer.textViewPostNotificationFeedItemReadText.setText(combinedText);
        }
        else {
            viewContainer.textViewPostNotificationFeedItemNotReadText.setText(combinedText);
        }
    }

    /**
     * Same shape as updatePendingText, with the approved string.
     */
    private void updateApprovedText(PostNotificationModel postNotification) {
        String notificationText = context.getString(R.string.post_notification_approved) + "    ";
        SpannableString notificationTextSpannable = new SpannableString(notificationText);

        // style 'post'
        int postPosition = TextUtils.indexOf(notificationTextSpannable, "post");
        notificationTextSpannable.setSpan(new TextAppearanceSpan(getContext(), R.style.post_notification_text_post), postPosition, postPosition + "post".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // append notification dates to the notification strings
        SpannableString dateSpannable = createDateString(postNotification);

        CharSequence combinedText = TextUtils.concat(notificationTextSpannable, dateSpannable);

        if(postNotification.getRead()) {
            viewContainer.textViewPostNotificationFeedItemReadText.setText(combinedText);
        }
        else {
            viewContainer.textViewPostNotificationFeedItemNotReadText.setText(combinedText);
        }
    }

    /**
     * Same shape as updatePendingText, with the disapproved string.
     */
    private void updateDisapprovedText(PostNotificationModel postNotification) {
        String notificationText = context.getString(R.string.post_notification_disapproved) + "    ";
        SpannableString notificationTextSpannable = new SpannableString(notificationText);

        // style 'post'
        int postPosition = TextUtils.indexOf(notificationTextSpannable, "post");
        notificationTextSpannable.setSpan(new TextAppearanceSpan(getContext(), R.style.post_notification_text_post), postPosition, postPosition + "post".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // append notification dates to the notification strings
        SpannableString dateSpannable = createDateString(postNotification);

        CharSequence combinedText = TextUtils.concat(notificationTextSpannable, dateSpannable);

        if(postNotification.getRead()) {
            viewContainer.textViewPostNotificationFeedItemReadText.setText(combinedText);
        }
        else {
            viewContainer.textViewPostNotificationFeedItemNotReadText.setText(combinedText);
        }
    }

    /**
     * Group change messages get no post styling, only the fixed string, the spacing and the date.
     */
    private void updateChangeGroupText(PostNotificationModel postNotification) {
        String notificationText = context.getString(R.string.post_notification_change_group) + "    ";
        SpannableString notificationTextSpannable = new SpannableString(notificationText);

        // append notification dates to the notification strings
        SpannableString dateSpannable = createDateString(postNotification);

        CharSequence combinedText = TextUtils.concat(notificationTextSpannable, dateSpannable);

        if(postNotification.getRead()) {
            viewContainer.textViewPostNotificationFeedItemReadText.setText(combinedText);
        }
        else {
            viewContainer.textViewPostNotificationFeedItemNotReadText.setText(combinedText);
        }
    }

    /**
     * Builds the inspired count message like updateNoteText: counts above one pick the plural
     * string, and anything else, including zero, picks the singular.
     */
    private void updateInspiredText(PostNotificationModel postNotification) {
        String inspiredText;

        int inspiredCount = postNotification.getInspiredByCount();

        //
        // default to x inspired post(s)
        //
        if(inspiredCount > 1)
            inspiredText = String.format(context.getString(R.string.post_notification_inspired_posts), inspiredCount);
        else
            inspiredText = String.format(context.getString(R.string.post_notification_inspired_post), inspiredCount);

        String notificationText = "";
        if(inspiredText != null)
            notificationText = notificationText + inspiredText;

        String yourPostText = context.getString(R.string.post_notification_your_post) + " ";
        notificationText = yourPostText + notificationText + ".   ";

        SpannableString notificationTextSpannable = new SpannableString(notificationText);

        // style 'post'
        int postPosition = TextUtils.indexOf(notificationTextSpannable, "post");
        notificationTextSpannable.setSpan(new TextAppearanceSpan(getContext(), R.style.post_notification_text_post), postPosition, postPosition + "post".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // append notification dates to the notification strings
        SpannableString dateSpannable = createDateString(postNotification);

        CharSequence combinedText = TextUtils.concat(notificationTextSpannable, dateSpannable);

        if(postNotification.getRead()) {
            viewContainer.textViewPostNotificationFeedItemReadText.setText(combinedText);
        }
        else {
            viewContainer.textViewPostNotificationFeedItemNotReadText.setText(combinedText);
        }
    }

    /**
     * Moderator messages for DIRECT notifications get no post styling, and the text goes to the
     * admin text views, which toggleViewContainers made visible for this type.
     */
    private void updateDirectText(PostNotificationModel postNotification) {
        String notificationText = context.getString(R.string.post_notification_moderator) + "    ";
        SpannableString notificationTextSpannable = new SpannableString(notificationText);

        // append notification dates to the notification strings
        SpannableString dateSpannable = createDateString(postNotification);

        CharSequence combinedText = TextUtils.concat(notificationTextSpannable, dateSpannable);

        if(postNotification.getRead()) {
            viewContainer.textViewPostNotificationFeedItemAdminReadText.setText(combinedText);
        }
        else {
            viewContainer.textViewPostNotificationFeedItemAdminNotReadText.setText(combinedText);
        }
    }

    /**
     * Formats the notification's modification time through DateFormatter and spans the whole
     * string with the date style, so each builder can append it as the styled tail of its message.
     */
    private SpannableString createDateString(PostNotificationModel postNotification) {
        String notificationDate = DateFormatter.FormatPostDate(postNotification.getModifiedAt(), context);
        SpannableString dateSpannable = new SpannableString(notificationDate);
        // The span runs from 0 to the full length, so the entire date takes the date appearance;
        // an empty date yields an empty span.
        dateSpannable.setSpan(new TextAppearanceSpan(getContext(), R.style.post_notification_date), 0, notificationDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return dateSpannable;
    }

    /**
     * Caches the four containers and their text views found in the inflated layout, so toggling
     * and text updates reuse the same references on every bind.
     */
    private static class PostNotificationFeedItemViewContainer {

        /**
         * Regular containers, used for every type except DIRECT.
         */
        private LinearLayout layoutPostNotificationFeedItemNotReadContainer = null;
        private LinearLayout layoutPostNotificationFeedItemReadContainer = null;
        /**
         * Admin containers, shown only for DIRECT notifications.
         */
        private LinearLayout layoutPostNotificationFeedItemAdminNotReadContainer = null;
        private LinearLayout layoutPostNotificationFeedItemAdminReadContainer = null;

        /**
         * Each text view is paired by name with a container above; builders pick one by read flag
         * and type.
         */
        private TextView textViewPostNotificationFeedItemNotReadText = null;
        private TextView textViewPostNotificationFeedItemReadText = null;
        private TextView textViewPostNotificationFeedItemAdminNotReadText = null;
        private TextView textViewPostNotificationFeedItemAdminReadText = null;

        public static PostNotificationFeedItemViewContainer with(View topLevelView) {
            PostNotificationFeedItemViewContainer result = new PostNotificationFeedItemViewContainer();

            result.layoutPostNotificationFeedItemNotReadContainer = (LinearLayout)topLevelView.findViewById(R.id.post_notification_feed_item_not_read_container);
            result.layoutPostNotificationFeedItemReadContainer = (LinearLayout)topLevelView.findViewById(R.id.post_notification_feed_item_read_container);
            result.layoutPostNotificationFeedItemAdminNotReadContainer = (LinearLayout)topLevelView.findViewById(R.id.post_notification_feed_item_admin_not_read_container);
            result.layoutPostNotificationFeedItemAdminReadContainer = (LinearLayout)topLevelView.findViewById(R.id.post_notification_feed_item_admin_read_container);

            result.textViewPostNotificationFeedItemNotReadText = (TextView)topLevelView.findViewById(R.id.post_notification_feed_item_not_read_text_view_text);
            result.textViewPostNotificationFeedItemReadText = (TextView)topLevelView.findViewById(R.id.post_notification_feed_item_read_text_view_text);
            result.textViewPostNotificationFeedItemAdminNotReadText = (TextView)topLevelView.findViewById(R.id.post_notification_feed_item_admin_not_read_text_view_text);
            result.textViewPostNotificationFeedItemAdminReadText = (TextView)topLevelView.findViewById(R.id.post_notification_feed_item_admin_read_text_view_text);

            return result;
        }
    }
}
