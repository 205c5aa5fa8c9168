/*
 * Displays the privacy policy read from the asset copy/privacy.txt. onCreate fixes the portrait
 * orientation, sets up the action bar with an Up button and a custom title view, then inflates the
 * layout and renders the file as HTML in a TextView. If loading fails, the exception message
 * appears as a toast and the text stays empty.
 */
package com.calmezo.airapp.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.calmezo.airapp.R;
import com.calmezo.airapp.utils.ActionBarManager;

import java.io.InputStream;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the bundled privacy policy. Up closes the screen.
 */
public class PrivacyPolicyActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the type of orientation this activity uses
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The action bar is set up before setContentView because it depends on none of the
        // layout's views.
        initializeActionBar();

        setContentView(R.layout.activity_privacy_policy);

        // Set the privacy policy text
        TextView textViewPrivacyPolicy = (TextView)findViewById(R.id.privacy_policy_text);
        // Html.fromHtml turns the file's markup into styled text, and an empty string from a
        // failed load gives an empty view.
        textViewPrivacyPolicy.setText(Html.fromHtml(loadPrivacyPolicy()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the Up button reports, and initializeActionBar enables that
        // button.
        if (item.getItemId() == android.R.id.home) {
            // Simply finish this activity
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    private void initializeActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The custom view goes in first, and SetActionBarTitle then writes the screen's title into
        // the same bar.
        ActionBarManager.SetCustomView(this, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.privacy_policy_title));
    }

    private String loadPrivacyPolicy() {
        try {
            InputStream inputStream = getAssets().open("copy/privacy.txt");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer);
        }
        catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            // An empty string rather than null still gives Html.fromHtml in onCreate text to
            // render.
            return "";
        }
    }
}
