/*
 * Styles post and note text in place by attaching spans to a SpannableString, and picks per-row
 * padding and bubble backgrounds. Each text method finds its range by scanning characters: the
 * whole text, up to the first period, each '#' token up to the next space, or from the last
 * feeling word to the end. Hashtag spans also carry click handlers that open a SearchFeedFragment
 * for the tag through the given fragment's FragmentManager. Spans stack, so several of these
 * methods can style the same string.
 */
package com.calmezo.airapp.utils;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewManager;
import android.widget.LinearLayout;

import com.calmezo.airapp.R;
import com.calmezo.airapp.fragments.SearchFeedFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class PostManager {

    /**
     * Applies style to Post
     */
    public static void setPostStyle(Context context, SpannableString post)
    {
        TextAppearanceSpan postAppearanceSpan = new TextAppearanceSpan(context, R.style.post_item);
        CalligraphyTypefaceSpan tf = new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "fonts/proxima_nova_webfont.ttf"));
        // Both spans run from 0 to length; with SPAN_EXCLUSIVE_EXCLUSIVE, text inserted later at
        // either edge is not covered.
        post.setSpan(tf, 0, post.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        post.setSpan(postAppearanceSpan, 0, post.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Applies first sentence style to Post
     */
    public static void setPostFirstSentenceStyle(Context context, SpannableString post)
    {
        int index = TextUtils.indexOf(post, '.');
        index = (index < 0) ? post.length() : index;

        CalligraphyTypefaceSpan tf = new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "fonts/museo_slab_500_webfont.ttf"));
        TextAppearanceSpan firstSentenceAppearanceSpan = new TextAppearanceSpan(context, R.style.post_item_first_sentence);

        post.setSpan(tf, 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        post.setSpan(firstSentenceAppearanceSpan, 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Applies Hash Tag style and ClickListener to within Post
     */
    public static void setPostHashTagsStyle(Context context, final Fragment fragment, SpannableString post)
    {
        int index = TextUtils.indexOf(post, '#');

        while(index >= 0) {
            // The token ends at the next space or, if there is none, at the end of the text. For
            // example, "so #calm, now" has '#' at 3 and a space at 9, giving the range 3..9.
            int index2 = TextUtils.indexOf(post, ' ', index + 1);
            index2 = (index2 < 0) ? post.length() : index2;

            // The tag keeps its '#' and drops '.', '!' and ',' anywhere in the token. In the
            // example above it searches for "#calm", while the span still covers the comma.
            final String hashTag = TextUtils.substring(post, index, index2)
                    .replace(".", "")
                    .replace("!", "")
                    .replace(",", "")
                    .replace(" ", "");

            TextAppearanceSpan hashTagAppearanceSpan = new TextAppearanceSpan(context, R.style.post_item_hash_tag);

            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View textView) {
                    // The search screen replaces main_container and is added to the back stack, so
                    // Back restores what was there; the hashTag captured when the span was built
                    // is what gets searched.
                    SearchFeedFragment searchFeedFragment = SearchFeedFragment.newInstance(hashTag);
                    FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    ft.replace(R.id.main_container, searchFeedFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Left empty so the default link colour and underline are not applied
                }
            };

            post.setSpan(hashTagAppearanceSpan, index, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            post.setSpan(clickableSpan, index, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The next search starts past the terminating space, so a '#' inside a token, as in
            // "#a#b", is skipped rather than starting a second tag.
            index = TextUtils.indexOf(post, '#', index2 + 1);
        }
    }

    /**
     * Applies Feelings style to Post
     */
    public static void setPostFeelingsStyle(Context context, SpannableString post)
    {
        // Only an occurrence with a space on both sides counts as a match; without one, nothing is
        // styled.
        int index = TextUtils.indexOf(post, String.format(" %s ", context.getString(R.string.post_compose_feeling)));

        if (index >= 0) {

            int lastIndex = index;
            // Moves lastIndex to the last occurrence of the feeling word, so only the final one
            // through the end of the post is bold.
            index = TextUtils.indexOf(post, context.getString(R.string.post_compose_feeling), lastIndex + 1);

            // Example: if the word were "feeling", "a feeling x feeling y" matches padded at 1,
            // and the loop finds the word at 2 and then at 12, so bolding runs from 12 to the end.
            // With a single occurrence, bolding starts at 2, on the word itself.
            while(index >= 0) {
                lastIndex = index;
                index = TextUtils.indexOf(post, context.getString(R.string.post_compose_feeling), lastIndex + 1);
            }

            CalligraphyTypefaceSpan tf = new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "fonts/proxima_nova_bold.ttf"));
            TextAppearanceSpan feelingsAppearanceSpan = new TextAppearanceSpan(context, R.style.post_item_feelings);

            post.setSpan(tf, lastIndex, post.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            post.setSpan(feelingsAppearanceSpan, lastIndex, post.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Sets padding and corners for right and left aligned Posts
     */
    public static void setPostPaddingCorners(Context context, LinearLayout layoutContainer, LinearLayout layoutItem, int position)
    {
        /*Set padding based on if left or right*/
        int paddingLeftRight = layoutContainer.getPaddingTop();

        // Rows alternate by position: even rows get the left bubble and right padding, odd rows
        // the right bubble and left padding.
        if (position % 2 == 0)
        {
            // The container's top padding doubles as the side padding, and bottom padding becomes
            // 0. For example, a top padding of 8 on row 2 gives (0, 8, 8, 0), which stays the same
            // on repeated binds because top is rewritten unchanged.
            layoutContainer.setPadding(0, paddingLeftRight, paddingLeftRight, 0);
            layoutItem.setBackgroundResource(R.drawable.post_item_container_left);
        }
        else
        {
            layoutContainer.setPadding(paddingLeftRight, paddingLeftRight, 0, 0);
            layoutItem.setBackgroundResource(R.drawable.post_item_container_right);
        }
    }

    /**
     * Applies Hash Tag style and ClickListener for notes within Post
     */
    public static void setPostHashNotesStyle(Context context, final Fragment fragment, SpannableString note)
    {
        // This uses the same token scan and cleanup as setPostHashTagsStyle, but tags get the
        // post_detail_note appearance.
        int index = TextUtils.indexOf(note, '#');

        while(index >= 0) {
            int index2 = TextUtils.indexOf(note, ' ', index + 1);
            index2 = (index2 < 0) ? note.length() : index2;

            final String hashTag = TextUtils.substring(note, index, index2)
                    .replace(".", "")
                    .replace("!", "")
                    .replace(",", "")
                    .replace(" ", "");

            TextAppearanceSpan hashTagAppearanceSpan = new TextAppearanceSpan(context, R.style.post_detail_note);

            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View textView) {
                    SearchFeedFragment searchFeedFragment = SearchFeedFragment.newInstance(hashTag);
                    FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    ft.replace(R.id.main_container, searchFeedFragment);
                    ft.addToBackStack(null);
                    ft.commit();

                    // After committing the search screen, the clicked TextView is removed from its
                    // parent, which must implement ViewManager. The commit runs later, while the
                    // removal is immediate.
                    ViewManager vg = (ViewManager)textView.getParent();
                    vg.removeView(textView);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Left empty so the default link colour and underline are not applied
                }
            };

            note.setSpan(hashTagAppearanceSpan, index, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            note.setSpan(clickableSpan, index, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            index = TextUtils.indexOf(note, '#', index2 + 1);
        }
    }
}
