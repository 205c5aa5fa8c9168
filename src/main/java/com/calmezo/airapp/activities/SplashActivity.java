package com.calmezo.airapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.parse.ParseUser;

/**
 * Splash Activity For The Application
 */
public class SplashActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize any data and services
        initializeActivity();
        // The action bar is hidden before the layout is set, so the splash screen is shown without
        // it.
        initializeActionBar();

        // Render the display
        setContentView(R.layout.activity_splash);

        // Start the next activity and close this one
        startInitialActivity();
     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Initialize any Activity services and configuration
     */
    private void initializeActivity() {
    }

    /**
     * Initialize the action bar
     */
    private void initializeActionBar() {
        // Configure the action bar
        ActionBar actionBar = getSupportActionBar();

        actionBar.hide();
    }

    /**
     * Open the initial activity for the app
     */
    private void startInitialActivity() {
        // Open the appropriate activity
        Intent nextIntent = null;
        // A cached Parse user means the person has already joined or logged in, so the welcome
        // flow is skipped.
        if (ParseUser.getCurrentUser() != null) {
            nextIntent = new Intent(this, MainActivity.class);

            // Make sure never to show the WelcomeActivity again, since the user is joined or logged in
            ApplicationManager.getInstance().setShownWelcomeAnimation(true);
        } else {
            nextIntent = new Intent(this, WelcomeActivity.class);
        }

        // We start the activity and close this one
        startActivity(nextIntent);
        // The splash screen finishes, so Back from the next screen does not return to it.
        finish();
    }
}
