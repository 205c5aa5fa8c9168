/*
 * Checks where the splash screen sends the user: a signed-out device goes to the welcome screen,
 * and a signed-in user goes to the main screen. That main screen must open on the first of five
 * tabs, with the post feed in its container.
 */
package com.calmezo.airapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.activities.WelcomeActivity;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.fragments.PostFeedFragment;

import org.junit.Test;

/** SplashActivity routes by sign-in state. */
public class LaunchTest extends AppTestCase {
    @Test
    public void signedOutOpensWelcome() {
        launchSplash(WelcomeActivity.class);
    }

    @Test
    public void signedInOpensMainWithFiveTabs() {
        // Signing up leaves a current user, and that is the state that sends the splash screen to
        // MainActivity instead of WelcomeActivity.
        signUp(uniqueEmail(), "secret", UserType.USER);
        MainActivity main = launchSplash(MainActivity.class);
        assertTrue(ApplicationManager.getInstance().getShownWelcomeAnimation());
        assertEquals(5, main.getSupportActionBar().getTabCount());
        assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof PostFeedFragment);
    }
}
