/*
 * Builds one post row. The constructor inflates view_post_feed_item into this LinearLayout and
 * looks up its child views once through PostFeedItemViewContainer. updateFromModel fills those
 * views from a PostModel each time it is called. The post text becomes a SpannableString that four
 * PostManager calls style in turn before it is shown. PostManager also pads and rounds the row by
 * list position, and the date and four counters are written from string resources. Every field is
 * set on each call, so a view bound to one post and then to another shows only the second.
 */
package com.calmezo.airapp.views;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.utils.DateFormatter;
import com.calmezo.airapp.utils.PostManager;
import com.calmezo.airapp.widgets.CharacterCountTextView;

/**
 * Row of every post list. The post text is styled through PostManager and cut by its
 * CharacterCountTextView; rows alternate between left and right by position.
 */
public class PostFeedItemView extends LinearLayout {

    /**
     * Used for string resources, date formatting and the PostManager styling calls in
     * updateFromModel.
     */
    private Context context;
    /**
     * Holds the child views found once, so updateFromModel does not search the hierarchy on every
     * bind.
     */
    private PostFeedItemViewContainer viewContainer = null;

    public PostFeedItemView(Context context) {
        super(context);
        // Inflating with this as root makes the layout's views children of this row; it must
        // happen before the lookups.
        LayoutInflater.from(context).inflate(R.layout.view_post_feed_item, this);

        this.context = context;
        // Must run after inflation, because before that the lookups find nothing.
        viewContainer = PostFeedItemViewContainer.with(this);
    }

    /**
     * This takes the fragment because a tapped hash tag opens the search from it.
     */
    public void updateFromModel(Fragment fragment, PostModel post, int position) {

        // post text
        SpannableString postTextSpannable = new SpannableString(post.getPostText());
        // All four stylers add spans to the same spannable, and their return values are not used.
        // The text is set on the view only after all of them have run.
        PostManager.setPostStyle(context, postTextSpannable);
        PostManager.setPostFirstSentenceStyle(context, postTextSpannable);
        PostManager.setPostHashTagsStyle(context, fragment, postTextSpannable);
        PostManager.setPostFeelingsStyle(context, postTextSpannable);

        // The text view handles taps on the hash tags itself; other taps go to the list row.
        viewContainer.textViewPostText.setText(postTextSpannable, TextView.BufferType.SPANNABLE);

        // left or right side
        PostManager.setPostPaddingCorners(context, viewContainer.layoutPostContainer, viewContainer.layoutPostItem, position);

        // post date
        viewContainer.textViewPostDate.setText(DateFormatter.FormatPostDate(post.getPostDate(), context));

        // counts
        viewContainer.textViewLikeCount.setText(String.format(context.getString(R.string.post_feed_item_like_count), post.getLikeCount()));
        // Each string resource is a format pattern that takes the count as its argument, like the
        // like count above.
        viewContainer.textViewHugCount.setText(String.format(context.getString(R.string.post_feed_item_hug_count), post.getHugCount()));
        viewContainer.textViewMeTooCount.setText(String.format(context.getString(R.string.post_feed_item_me_too_count), post.getMeTooCount()));
        viewContainer.textViewNoteCount.setText(String.format(context.getString(R.string.post_feed_item_note_count), post.getNoteCount()));
    }

    /**
     * Holds the row's child views, filled once by with.
     */
    private static class PostFeedItemViewContainer {

        private LinearLayout layoutPostContainer;
        private LinearLayout layoutPostItem;
        private CharacterCountTextView textViewPostText;
        private TextView textViewPostDate;
        private TextView textViewLikeCount;
        private TextView textViewHugCount;
        private TextView textViewMeTooCount;
        private TextView textViewNoteCount;

        /**
         * Each cast must match the layout. The text view must be a CharacterCountTextView there,
         * or the cast fails while the row is being built.
         */
        public static PostFeedItemViewContainer with(View topLevelView) {
            PostFeedItemViewContainer result = new PostFeedItemViewContainer();

            // Both the outer container and the inner item go to setPostPaddingCorners, which
            // places the row left or right by position.
            result.layoutPostContainer = (LinearLayout) topLevelView.findViewById(R.id.post_feed_item_container);
            result.layoutPostItem = (LinearLayout) topLevelView.findViewById(R.id.post_feed_item_layout);
            result.textViewPostText = (CharacterCountTextView) topLevelView.findViewById(R.id.post_feed_item_text_view_text);
            result.textViewPostDate = (TextView) topLevelView.findViewById(R.id.post_feed_item_text_view_date);
            result.textViewLikeCount = (TextView) topLevelView.findViewById(R.id.post_feed_item_text_view_like_count);
            result.textViewHugCount = (TextView) topLevelView.findViewById(R.id.post_feed_item_text_view_hug_count);
            result.textViewMeTooCount = (TextView) topLevelView.findViewById(R.id.post_feed_item_text_view_me_too_count);
            result.textViewNoteCount = (TextView) topLevelView.findViewById(R.id.post_feed_item_text_view_note_count);

            return result;
        }
    }
}
