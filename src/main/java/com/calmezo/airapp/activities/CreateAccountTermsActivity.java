package com.calmezo.airapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.utils.ActionBarManager;

import java.io.InputStream;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the bundled terms with an accept radio button. Continuing records acceptance in
 * ApplicationManager and closes the screen.
 */
public class CreateAccountTermsActivity extends ActionBarActivity implements View.OnClickListener{
    //The viewContainer for the CreateAccountTerms Activity
    private CreateAccountTermsActivityViewContainer viewContainer = null;

    // The local terms of use
    private String terms = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the type of orientation this activity uses
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Load the local copy of the terms of use early in the process
        loadTerms();

        // Initialize the Current Activity
        initializeActivity();

        // Initialize the ActionBar
        initializeActionBar();

        setContentView(R.layout.activity_create_account_terms);

        // Setup the layout content view
        initializeLayoutContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings: {
                // Do nothing
                break;
            }
            case android.R.id.home: {
                // Set the cancel
                ApplicationManager.getInstance().setCancelledTermsOfUse(true);

                finish();
                break;
            }
        }

        // Reached even after home is handled, so super also sees the click.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if (view == this.viewContainer.buttonContinue)
        {
            // Assign the terms
            attemptSetTerms();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    private void initializeActivity()
    {

    }

    private void initializeActionBar()
    {
        // Get the supported ActionBar Object
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Set the custom view
        ActionBarManager.SetCustomView(this, actionBar);

        // Set the title
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.create_account_title));
    }

    private void initializeLayoutContent()
    {
        this.viewContainer = CreateAccountTermsActivityViewContainer.with(this);

        // Set listeners to accepting/accepted terms
        this.viewContainer.buttonContinue.setOnClickListener(this);

        // Check if the terms have already been accepted
        if (!ApplicationManager.getInstance().getAcceptedTermsOfUse())
        {
            // Continue starts enabled only if the terms were accepted earlier.
            this.viewContainer.buttonContinue.setEnabled(false);
            this.viewContainer.radioAccept.setChecked(false);
        }
        else
        {
            this.viewContainer.buttonContinue.setEnabled(true);
            this.viewContainer.radioAccept.setChecked(true);
        }

        // Assign listener for 'accept terms'
        this.viewContainer.radioAccept.
                setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Only the checked state is acted on here.
                        if (viewContainer.radioAccept.isChecked()) {
                            // Enable the continue button
                            viewContainer.buttonContinue.setEnabled(true);
                        }
                    }
                });

        // Set the terms text
        TextView textViewTerms =
                (TextView)findViewById(R.id.create_account_terms_text);
        // The file content is parsed as HTML markup.
        textViewTerms.setText(Html.fromHtml(this.terms));


    }

    private void attemptSetTerms()
    {
        // CreateAccountActivity reads this flag to decide whether to show its form.
        ApplicationManager.getInstance().setAcceptedTermsOfUse(true);

        finish();
    }

    private void loadTerms()
    {
        // Get the local AssetManager for access
        final AssetManager assetManager = getAssets();

        InputStream inputStream;

        try {
            // Open regular terms of use
            inputStream = assetManager.open("copy/terms.txt");

            // The buffer is sized from available() and filled with a single read().
            int size = inputStream.available();

            // Create a buffer based on the file's byteblock
            byte[] buffer = new byte[size];

            // Read it into the buffer
            inputStream.read(buffer);

            // Close the stream
            inputStream.close();

            // Assign the terms based on the buffer
            terms = new String(buffer);
        }
        catch (Exception e) {
            // On any failure the message is shown as a toast and terms stays null.
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /*************************************************************************************************/

    private static class CreateAccountTermsActivityViewContainer {
        private Button buttonContinue               = null;
        private RadioButton radioAccept             = null;

        public static CreateAccountTermsActivityViewContainer with(Activity activity) {
            //Create a container to return the value from this method
            CreateAccountTermsActivityViewContainer result = new CreateAccountTermsActivityViewContainer();

            //Assign all of the property values
            result.buttonContinue =
                    (Button)activity.findViewById(R.id.create_account_terms_continue);
            result.radioAccept =
                    (RadioButton)activity.findViewById(R.id.create_account_terms_accept);

            return result;
        }
    }
}
