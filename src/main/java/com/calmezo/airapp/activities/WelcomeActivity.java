/*
 * Handles sign-in for a signed-out user. onCreate hides the action bar, inflates the layout and
 * gathers its views into a WelcomeActivityViewContainer, and both buttons report to onClick. Log
 * in hides the keyboard, checks the fields with validateLogIn and checks the network, then calls
 * ParseUser.logInInBackground behind a progress dialog that cannot be cancelled. On success it
 * goes to MainActivity, or to GuidedTourActivity if the tour has not been shown, and this screen
 * finishes. Validation errors and wrong credentials appear in an inline error panel, and other
 * failures in the shared connection error.
 */
package com.calmezo.airapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.utils.KeyboardManager;
import com.calmezo.airapp.utils.ModelValidator;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Start screen for a signed-out user. It logs an existing user in with email and password, or
 * leads to CreateAccountActivity to join.
 */
public class WelcomeActivity extends ActionBarActivity implements View.OnClickListener
{
    // The view container for the activity
    private WelcomeActivityViewContainer viewContainer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the type of orientation this activity uses
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Initialize the ActionBar
        initializeActionBar();

        // Set the content view for this activity
        setContentView(R.layout.activity_welcome);

        // Setup the layout content view
        initializeLayoutContent();
    }

    @Override
    public void onClick(View view)
    {
        // Buttons are matched by identity against the container's fields, so onClick only works
        // after initializeLayoutContent has filled them.
        if (view == viewContainer.buttonLogIn)
        {
            // Attempt to log the user in
            attemptLogIn();
        }
        else if (view == viewContainer.buttonJoin)
        {
            // This screen is not finished here, so Back from account creation returns to it.
            Intent intent = new Intent(this, CreateAccountActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    private void initializeActionBar()
    {
        // The welcome screen is shown without the action bar, like the splash screen
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    private void initializeLayoutContent()
    {
        // This must run after setContentView, because the container looks up its views in the
        // inflated layout.
        this.viewContainer = WelcomeActivityViewContainer.with(this);

        this.viewContainer.buttonLogIn.setOnClickListener(this);
        this.viewContainer.buttonJoin.setOnClickListener(this);

        // The welcome animation is only ever shown once
        if (!ApplicationManager.getInstance().getShownWelcomeAnimation())
        {
            this.viewContainer.layoutContent.startAnimation(
                    AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            // The flag is set as soon as the animation starts, so any later onCreate of this
            // screen shows the content without the fade.
            ApplicationManager.getInstance().setShownWelcomeAnimation(true);
        }
    }

    private void attemptLogIn()
    {
        // First off, we hide the keyboard
        KeyboardManager.HideActivityKeyboard(this);

        // validateLogIn checks only that both fields are non-empty; this screen does no email
        // format check.
        ModelValidator<String> validator = validateLogIn();

        if (!validator.isValid())
        {
            // Nothing is sent to the server while a field is empty, and when both are empty the
            // missing email is reported rather than the password.
            showError(validator.getMessage());
        }
        else if (ApplicationManager.getInstance().checkNetworkConnection(this))
        {
            // Without a connection, no dialog is shown and no request is made from here.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.welcome_progress_title));
            progressDialog.setMessage(getString(R.string.create_account_progress_message));
            // Because the dialog cannot be cancelled, the user cannot start a second log-in while
            // one is pending.
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Logs in off the main thread; the callback arrives on the main thread
            ParseUser.logInInBackground(validator.getModel(),
                    this.viewContainer.editTextPassword.getText().toString(),
                    new LogInCallback()
                    {
                        @Override
                        public void done(ParseUser parseUser, ParseException e)
                        {
                            // The dialog is dismissed first in every outcome, so no result leaves
                            // it on screen.
                            progressDialog.dismiss();

                            if (e == null)
                            {
                                // Only a null exception counts as success.
                                startMainApplicationActivity();
                            }
                            else if (e.getCode() == ParseException.OBJECT_NOT_FOUND)
                            {
                                // Wrong email or password
                                showError(getString(R.string.welcome_validation_invalid_log_in));
                            }
                            else
                            {
                                // Every failure code other than OBJECT_NOT_FOUND goes to the
                                // shared connection error rather than the inline panel.
                                ApplicationManager.getInstance().showConnectionError(WelcomeActivity.this);
                            }
                        }
                    });
        }
    }

    private void startMainApplicationActivity()
    {
        // Switches for whether or not the guided tour needs to be shown
        if (ApplicationManager.getInstance().hasShownGuidedTour(this))
        {
            startActivity(new Intent(this, MainActivity.class));
        }
        else
        {
            startActivity(new Intent(this, GuidedTourActivity.class));
        }
        // Finishing removes the log-in screen, so Back from the next screen does not return to it.
        finish();
    }

    // Shows an error notification
    private void showError(String errorMessage)
    {
        // The panel is only made visible here, so on later attempts it stays up and shows the
        // newest message.
        this.viewContainer.textViewError.setText(errorMessage);
        this.viewContainer.layoutError.setVisibility(View.VISIBLE);
    }

    /**
     * The model is the email address, which is also the username.
     */
    private ModelValidator<String> validateLogIn()
    {
        String emailAddress = this.viewContainer.editTextEmail.getText().toString();
        String password     = this.viewContainer.editTextPassword.getText().toString();

        // TextUtils.isEmpty counts only null or zero-length text as empty, so an email made only
        // of spaces passes this check.
        if (TextUtils.isEmpty(emailAddress))
        {
            return new ModelValidator<>(emailAddress,
                                        false,
                                        getString(R.string.create_account_validation_missing_email));
        }
        else if (TextUtils.isEmpty(password))
        {
            return new ModelValidator<>(emailAddress,
                                        false,
                                        getString(R.string.edit_account_validation_password_missing));
        }

        // A valid result carries no message, and attemptLogIn reads getMessage only when isValid
        // is false.
        return new ModelValidator<>(emailAddress, true, null);
    }

    /*************************************************************************************************/

    private static class WelcomeActivityViewContainer
    {
        /**
         * The fields start null and are filled only by with(); the activity reads them directly
         * because the class is nested.
         */
        private LinearLayout layoutContent          = null;
        private EditText editTextEmail              = null;
        private EditText editTextPassword           = null;
        private Button buttonLogIn                  = null;
        private Button buttonJoin                   = null;
        private LinearLayout layoutError            = null;
        private TextView textViewError              = null;

        /**
         * Each lookup needs the activity's content view to be set already, and an id missing from
         * the layout leaves its field null.
         */
        public static WelcomeActivityViewContainer with(Activity activity)
        {
            WelcomeActivityViewContainer result = new WelcomeActivityViewContainer();

            result.layoutContent =
                    (LinearLayout)activity.findViewById(R.id.welcome_layout_content);
            result.editTextEmail =
                    (EditText)activity.findViewById(R.id.welcome_edit_text_email);
            result.editTextPassword =
                    (EditText)activity.findViewById(R.id.welcome_edit_text_password);
            result.buttonLogIn =
                    (Button)activity.findViewById(R.id.welcome_button_log_in);
            result.buttonJoin =
                    (Button)activity.findViewById(R.id.welcome_button_join);
            result.layoutError =
                    (LinearLayout)activity.findViewById(R.id.welcome_layout_error);
            result.textViewError =
                    (TextView)activity.findViewById(R.id.welcome_text_view_error);

            return result;
        }
    }
}
