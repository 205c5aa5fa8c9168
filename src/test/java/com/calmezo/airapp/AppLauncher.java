/*
 * Runs one launch of the app and reports it. It optionally signs in from system properties, checks
 * the splash routing against the expected screen, idles the main looper once, and prints the
 * visible non-empty texts of the reached window by walking its view tree.
 */
package com.calmezo.airapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.activities.WelcomeActivity;
import com.parse.ParseUser;

import org.junit.Test;

/**
 * Starts the app here, under Robolectric (its host), against the running backend replacement:
 * AirAppApplication, then SplashActivity, which routes to the welcome screen, or to the main
 * screen when -Dairapp.email and -Dairapp.password name an existing account (signed in first).
 * Prints the screen reached and its visible texts. Not a test: `mvn test` skips it; run it with
 * `mvn test -Dtest=AppLauncher`.
 */
public class AppLauncher extends AppTestCase {
    @Test
    public void launch() throws Exception {
        // Without airapp.email, no sign-in happens and the welcome screen is expected.
        String email = System.getProperty("airapp.email");
        if (email != null) {
            // Signing in before the launch makes SplashActivity find a current user. Wrong
            // credentials or a missing password end the run with the ParseException from logIn.
            ParseUser.logIn(email, System.getProperty("airapp.password"));
        }
        Class<? extends Activity> expected = email == null ? WelcomeActivity.class : MainActivity.class;
        Activity screen = launchSplash(expected);
        // An always-true condition with a zero timeout idles the main looper exactly once, so
        // posted work runs before the texts are read.
        idleUntil(() -> true, 0);
        System.out.println("SplashActivity started " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with non-empty text are printed, indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
