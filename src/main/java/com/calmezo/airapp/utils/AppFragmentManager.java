/*
 * Removes a fragment from a FragmentActivity and pops the back stack. If entries remain, it syncs
 * MainActivity's tabs to whichever fragment then fills main_container.
 */
package com.calmezo.airapp.utils;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.fragments.GetHelpFragment;
import com.calmezo.airapp.fragments.MyPostFeedFragment;
import com.calmezo.airapp.fragments.PostFeedFragment;
import com.calmezo.airapp.fragments.PostNotificationFeedFragment;

public class AppFragmentManager {
    public static void RemoveFromStack(Fragment existingFragment, Context context)
    {
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(existingFragment);
        ft.commit();
        // popBackStack only queues the pop, so the count read next is taken before it runs and
        // still includes the popped entry.
        fragmentManager.popBackStack();

        int count = fragmentManager.getBackStackEntryCount();

        if (count != 0) {
            // The fragment shown again once the pop has run chooses the tab: feed 0, my posts 1,
            // notifications 3, get help 4.
            fragmentManager.executePendingTransactions();
            // The queued remove and pop were run just above, so this lookup finds the fragment
            // they leave in main_container.
            Fragment f = fragmentManager.findFragmentById(R.id.main_container);

            // Any other fragment type, or no fragment, leaves the tabs unchanged; these casts need
            // context to be a MainActivity.
            if (f instanceof PostFeedFragment)
            {
                ((MainActivity) context).setActionBarTabs(PostFeedFragment.TAB);
            }
            else if (f instanceof MyPostFeedFragment)
            {
                ((MainActivity) context).setActionBarTabs(1);
            }
            else if (f instanceof PostNotificationFeedFragment)
            {
                ((MainActivity) context).setActionBarTabs(PostNotificationFeedFragment.TAB);
            }
            else if (f instanceof GetHelpFragment)
            {
                ((MainActivity) context).setActionBarTabs(4);
            }
        }
    }
}
