/*
 * Checks, through Robolectric with native graphics, how a post's text is cut to fit a feed row and
 * how the row answers a tap. The first test builds a long post, switches the main screen to its
 * second navigation item, finds the row with rowText, draws it, and taps a plain word with tap,
 * expecting the post's detail and then the tabs again. The second test builds both cutting views
 * from attribute sets through drawn, at a fixed 1000 px width. Both helpers depend on the row's
 * nesting: the text view sits three parents below its row and four below the list.
 */
package com.calmezo.airapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calmezo.airapp.AppTestCase;
import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.fragments.MyPostDetailFragment;
import com.calmezo.airapp.fragments.MyPostFeedFragment;
import com.calmezo.airapp.fragments.PostFeedFragment;
import com.calmezo.airapp.widgets.CharacterCountTextView;
import com.calmezo.airapp.widgets.EllipsisTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

/**
 * Rules of the post row (PostFeedItemView with its CharacterCountTextView / LinkifiedTextView).
 * Native graphics, so that text is measured and broken into lines as on a device.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostFeedItemViewTest extends AppTestCase {

    /**
     * The suffix the row appends after a cut. Its 9 characters are stripped off to recover the
     * text that was kept.
     */
    private static final String MORE = " ... more";

    // A long post's row (My posts tab) is cut after whole lines with "... more"; a tap on its
    // plain text opens the post, whose Up brings back the tabs
    @Test
    public void feedRowCutsLongPostTextAndATapOpensThePost() throws Exception {
        // The loop appends 26-character chunks to this 41-character start until the text reaches
        // 400: 41 + 14 × 26 = 405 characters, well past the 200 the assertions allow the row to
        // keep.
        StringBuilder text = new StringBuilder("Hard day. Walking helps #calm, every time");
        while (text.length() < 400) {
            text.append(" and then a few more words");
        }
        String userId = signUp(uniqueEmail(), PASSWORD, UserType.USER).getObjectId();
        String postId = masterPost(userId, 1, 1, false, text.toString(), "");
        main = launchSplash(MainActivity.class);
        shown(PostFeedFragment.class);
        // Item 1 is the second tab. rowText expects MyPostFeedFragment to be the fragment shown
        // after this switch.
        main.getSupportActionBar().setSelectedNavigationItem(1);

        TextView textView = rowText(postId);
        View row = (View) textView.getParent().getParent().getParent();
        // The text is read only after a draw into a bitmap the row's size, so the assertions see
        // the text the view holds once it has been drawn.
        row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)));
        String shown = textView.getText().toString();
        assertTrue(shown, shown.endsWith(MORE));
        String kept = shown.substring(0, shown.length() - MORE.length());
        // The kept part must be a non-empty prefix of the post shorter than 200 characters.
        assertTrue(kept, kept.length() > 0 && kept.length() < 200 && text.toString().startsWith(kept));
        // The cut must fall between words. Either the kept part ends in a space, or the next
        // character of the post is one. For example, a kept "Hard day." is followed by the space
        // at index 9.
        assertTrue(kept, kept.endsWith(" ") || text.charAt(kept.length()) == ' ');

        // "Hard" is plain text: the row takes the tap and opens the user's own post
        tap(textView, 1);
        Fragment detail = shown(MyPostDetailFragment.class);
        // Selecting android.R.id.home on the detail fragment stands in for pressing Up.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shown(MyPostFeedFragment.class);
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, main.getSupportActionBar().getNavigationMode());
    }

    // Both cutting text views, inflated with their text: with no limit, or within one, the text is
    // drawn whole; past a character limit that falls on the first line, that line is kept
    @Test
    public void textViewsDrawTextWithinTheirLimitsWholeAndCutPastThem() {
        String text = "Walking helps every single time";
        // false builds a CharacterCountTextView and true builds an EllipsisTextView, so every
        // assertion runs once for each.
        for (boolean ellipsis : new boolean[] {false, true}) {
            assertEquals(text, drawn(ellipsis, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.text, text)));
            assertEquals(text, drawn(ellipsis, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.text, text).addAttribute(android.R.attr.maxLines, "3")
                    .addAttribute(R.attr.ellipsisText, "more")));
            // Ten characters end inside "helps" ("Walking he"), which is on the first line. Only
            // the leading word and the appended ellipsis text are asserted.
            String cut = drawn(ellipsis, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.text, text).addAttribute(R.attr.maxCharacters, "10")
                    .addAttribute(R.attr.ellipsisText, "more"));
            assertTrue(cut, cut.startsWith("Walking") && cut.endsWith(" more"));
        }
    }

    /** The text shown once the view made from these attributes is laid out 1000 px wide and drawn. */
    private static String drawn(boolean ellipsis, AttributeSetBuilder attributes) {
        AttributeSet set = attributes.build();
        TextView view = ellipsis ? new EllipsisTextView(RuntimeEnvironment.getApplication(), set)
                : new CharacterCountTextView(RuntimeEnvironment.getApplication(), set);
        // The measure spec gives an exact 1000 px width and an unspecified height, so the view
        // takes as many lines as its text needs. The bitmap is then sized to that measured height.
        view.setLayoutParams(new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 1000, view.getMeasuredHeight());
        view.draw(new Canvas(Bitmap.createBitmap(1000, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
        return view.getText().toString();
    }

    /** The post's text view in My posts, its row scrolled into view and laid out. */
    private TextView rowText(String postId) {
        ListFragment feed = (ListFragment) shown(MyPostFeedFragment.class);
        ListView list = feed.getListView();
        // A one-element array lets the lambda store the found position, since captured locals must
        // be effectively final.
        int[] position = {-1};
        idleUntil(() -> {
            // The adapter may still be null or empty early on, so the search is repeated on each
            // poll. If the post appears twice, the last match wins.
            for (int i = 0; feed.getListAdapter() != null && i < feed.getListAdapter().getCount(); i++) {
                if (postId.equals(((PostModel) feed.getListAdapter().getItem(i)).getObjectId())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        }, WAIT);
        // ListView keeps children only for visible rows, so the row's child index is its position
        // minus the first visible position.
        list.setSelection(position[0]);
        idleUntil(() -> {
            // Each poll advances the main looper by 50 ms so that pending scroll and layout passes
            // run. A width above zero shows that the list has been laid out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getChildAt(position[0] - list.getFirstVisiblePosition()) != null && list.getWidth() > 0;
        }, WAIT);
        return (TextView) list.getChildAt(position[0] - list.getFirstVisiblePosition()).findViewById(R.id.post_feed_item_text_view_text);
    }

    /** A tap on the character at offset, sent to the list as a finger would. */
    private void tap(TextView textView, int offset) {
        Layout layout = textView.getLayout();
        int line = layout.getLineForOffset(offset);
        int[] at = new int[2];
        int[] list = new int[2];
        textView.getLocationInWindow(at);
        ListView listView = (ListView) textView.getParent().getParent().getParent().getParent();
        listView.getLocationInWindow(list);
        // Coordinates are relative to the list, since the events are dispatched to it. The offset
        // of the text view from the list, plus padding, plus the glyph's x position, plus 2 px
        // lands inside the glyph. For example, a 16 px offset, no padding and a glyph at 30 px
        // give x = 48.
        float x = at[0] - list[0] + textView.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 2;
        // The vertical middle of the character's line.
        float y = at[1] - list[1] + textView.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP are sent 20 ms apart at the same point, so they form a short tap rather than
        // a long press or a scroll.
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms of looper time lets the click and the fragment change it starts run before the
        // caller checks the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
