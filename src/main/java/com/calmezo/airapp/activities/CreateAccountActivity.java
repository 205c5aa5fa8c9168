package com.calmezo.airapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.fragments.CreateAccountTermsFragment;
import com.calmezo.airapp.interfaces.ShowPrivacyPolicyListener;
import com.calmezo.airapp.interfaces.TermsAcceptedListener;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.KeyboardManager;
import com.calmezo.airapp.utils.ModelValidator;
import com.parse.ParseException;
import com.parse.ParseUser;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Sign-up screen. It collects email, password, confirmation and a user type, then signs up in the
 * background. The email doubles as the username.
 */
public class CreateAccountActivity extends ActionBarActivity
        implements View.OnClickListener,
                   TermsAcceptedListener,
                   ShowPrivacyPolicyListener
{
    // The view container for the activity
    CreateAccountActivityViewContainer viewContainer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the type of orientation this activity uses
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Initialize the current activity
        initializeActivity();

        // Initialize the ActionBar
        initializeActionBar();

        // Set the content view for this activity
        setContentView(R.layout.activity_create_account);

        // Setup the layout content view
        initializeLayoutContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true shows a menu with no items inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // action_settings is consumed without doing anything.
            return true;
        }
        else if (id == android.R.id.home)
        {
            // Simply finish this activity
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        // Views are compared by identity against the ones found in initializeLayoutContent.
        if (view == viewContainer.buttonCreateAccount)
        {
            // Attempt to create a user
            attemptUserCreation();
        }
        else if (view == viewContainer.layoutEmailUsed)
        {
            // Show that the given email address is already in use
            showEmailUsedDialog();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets Calligraphy apply the default font to inflated views.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // If the user backed out of the terms screen, this screen closes as well when it becomes
        // visible again.
        if (ApplicationManager.getInstance().getCancelledTermsOfUse())
        {
            finish();
        }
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

        // Allows us to set the home text
        ActionBarManager.SetActionBarHomeAsUpText(this,
                actionBar,
                getString(R.string.create_account_actionbar_cancel),
                R.style.actionbar_home_as_up_text);
    }

    private void initializeLayoutContent()
    {
        // Must run after setContentView, because findViewById only finds views once the layout is
        // set.
        this.viewContainer = CreateAccountActivityViewContainer.with(this);

        // Get the local terms fragment for interaction
        this.viewContainer.fragmentTerms = (CreateAccountTermsFragment)getSupportFragmentManager().
                findFragmentById(R.id.create_account_terms_fragment);

        // Assign the registered listener
        this.viewContainer.fragmentTerms.termsAcceptedListener = this;

        // Assign the listener to show the privacy policy
        this.viewContainer.fragmentTerms.showPrivacyPolicyListener = this;

        // Assign listener to the create account button
        this.viewContainer.buttonCreateAccount.setOnClickListener(this);

        // Assign listener to the email used layout
        this.viewContainer.layoutEmailUsed.setOnClickListener(this);

        // Check if the terms of use have accepted
        if (!ApplicationManager.getInstance().getAcceptedTermsOfUse())
        {
            // Show the terms of use
            showTermsOfUse();
        }
    }

    private void startMainApplicationActivity()
    {
        // Switches for whether or not the guided tour needs to be shown
        if (ApplicationManager.
                getInstance().
                hasShownGuidedTour(this))
        {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        else
        {
            Intent intent = new Intent(this, GuidedTourActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void showPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    private void showTermsOfUse()
    {
        // Just hide the scroll view for now
        this.viewContainer.scrollView.setVisibility(View.GONE);
    }

    private void showEmailUsedDialog()
    {
        // Any touch dismisses the dialog. Returning false passes the event on unconsumed.
        Dialog dialog = new Dialog(this)
        {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev)
            {
                // Dismiss the dialog
                dismiss();

                return false;
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_email_use);
        dialog.setCanceledOnTouchOutside(true);

        // Show the dialog
        dialog.show();
    }

    /**
     * Checks run in order: terms, user type, field validation, network. A sign-up task starts only
     * when all of them pass.
     */
    private void attemptUserCreation()
    {
        // First off, we hide the keyboard
        KeyboardManager.HideActivityKeyboard(this);

        if (!ApplicationManager.getInstance().getAcceptedTermsOfUse())
        {
            showTermsOfUse();
        }
        else if (!this.viewContainer.radioUser.isChecked() &&
                 !this.viewContainer.radioCaregiver.isChecked())
        {
            showChooseGroupDialog();
        }
        else
        {
            ModelValidator<ParseUser> validator = validateUserCreation();

            if (!validator.isValid())
            {
                // Hides the email-in-use hint so only the validation message shows.
                this.viewContainer.layoutEmailUsed.setVisibility(View.GONE);
                this.viewContainer.textViewError.setText(validator.getMessage());
                this.viewContainer.layoutError.setVisibility(View.VISIBLE);
            }
            else
            {
                // Check NetworkConnection
                if (ApplicationManager.getInstance().checkNetworkConnection(this))
                {
                    CreateAccountTask task = new CreateAccountTask(this);
                    task.execute(validator.getModel());
                }
            }
        }
    }

    private void showChooseGroupDialog()
    {
        // Informational dialog that closes on its own after 5000 ms.
        final Dialog chooseGroupDialog = new Dialog(this);

        // Remove the titlebar
        chooseGroupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the content view
        chooseGroupDialog.setContentView(R.layout.dialog_choose_group);

        // Show the dialog
        chooseGroupDialog.show();

        // The Handler posts to the looper of the thread that creates it, here the UI thread, so
        // dismiss runs there.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Dismiss the dialog when done
                chooseGroupDialog.dismiss();
            }
        }, 5000);
    }

    // Shows an error notification
    public void showError(String errorMessage)
    {
        this.viewContainer.textViewError.setText(errorMessage);
        this.viewContainer.layoutError.setVisibility(View.VISIBLE);
    }

    /*************************************************************************************************/

    @Override
    public void termsAccepted()
    {
        // Show the scrollview
        this.viewContainer.scrollView.setVisibility(View.VISIBLE);
    }

    /*************************************************************************************************/

    private ModelValidator<ParseUser> validateUserCreation()
    {
        // The model is built even when validation fails, so every return carries a populated
        // model.
        ParseUser model = new ParseUser();

        // First off, get the values of all inputs
        String emailAddress         = this.viewContainer.editTextEmail.getText().toString();
        String password             = this.viewContainer.editTextPassword.getText().toString();
        String passwordConfirm      = this.viewContainer.editTextPasswordConfirm.getText().toString();
        boolean isUser              = this.viewContainer.radioUser.isChecked();
        boolean isCaregiver         = this.viewContainer.radioCaregiver.isChecked();

        // Assign the local properties to our model
        model.setEmail(emailAddress);
        // The username mirrors the email, so one value identifies the account.
        model.setUsername(emailAddress);
        model.setPassword(password);
        // Any state other than "user" is stored as caregiver. attemptUserCreation makes sure one
        // of the two is checked before this runs.
        if (isUser)
        {
            model.put("userType", UserType.USER.getValue());
        }
        else
        {
            model.put("userType", UserType.CAREGIVER.getValue());
        }

        // Now we validate whatever needs to be done
        if (TextUtils.isEmpty(emailAddress))
        {
            return new ModelValidator<>(model,
                                        false,
                                        getString(R.string.create_account_validation_missing_email));
        }
        else if (TextUtils.isEmpty(password))
        {
            return new ModelValidator<>(model,
                                        false,
                                        getString(R.string.create_account_validation_missing_password));
        }
        else if (TextUtils.isEmpty(passwordConfirm))
        {
            return new ModelValidator<>(model,
                                        false,
                                        getString(R.string.create_account_validation_missing_password_confirm));
        }
        else if (!TextUtils.equals(password, passwordConfirm))
        {
            // TextUtils.equals compares contents and accepts nulls.
            return new ModelValidator<>(model,
                                        false,
                                        getString(R.string.create_account_validation_password_mismatch));
        }

        // Else we are good to return
        return new ModelValidator<>(model, true, null);
    }

    /*************************************************************************************************/

    private static class CreateAccountActivityViewContainer
    {
        /**
         * with() fills all of these except fragmentTerms, which the activity assigns afterwards.
         */
        private Button buttonCreateAccount          = null;
        private EditText editTextEmail              = null;
        private EditText editTextPassword           = null;
        private EditText editTextPasswordConfirm    = null;
        private RadioButton radioUser               = null;
        private RadioButton radioCaregiver          = null;
        private LinearLayout layoutEmailUsed        = null;
        private LinearLayout layoutError            = null;
        private TextView textViewError              = null;
        private ScrollView scrollView               = null;
        private CreateAccountTermsFragment fragmentTerms = null;

        public static CreateAccountActivityViewContainer with(Activity activity)
        {
            // Create a new instance of the container to return the value from
            CreateAccountActivityViewContainer result = new CreateAccountActivityViewContainer();

            // Now assign all of the properties values from the activity
            result.buttonCreateAccount =
                    (Button)activity.findViewById(R.id.create_account_button_create_account);
            result.editTextEmail =
                    (EditText)activity.findViewById(R.id.create_account_edit_text_email);
            result.editTextPassword =
                    (EditText)activity.findViewById(R.id.create_account_edit_text_password);
            result.editTextPasswordConfirm =
                    (EditText)activity.findViewById(R.id.create_account_edit_text_password_confirm);
            result.radioUser =
                    (RadioButton)activity.findViewById(R.id.create_account_radio_user);
            result.radioCaregiver =
                    (RadioButton)activity.findViewById(R.id.create_account_radio_caregiver);
            result.layoutEmailUsed =
                    (LinearLayout)activity.findViewById(R.id.create_account_email_used);
            result.layoutError =
                    (LinearLayout)activity.findViewById(R.id.create_account_layout_error);
            result.textViewError =
                    (TextView)activity.findViewById(R.id.create_account_text_view_error);
            result.scrollView =
                    (ScrollView)activity.findViewById(R.id.create_account_scroll_view);

            return result;
        }
    }

    /*************************************************************************************************/

    private class CreateAccountTask extends AsyncTask<ParseUser, Void, ParseException>
    {
        private CreateAccountActivity activity          = null;
        private ProgressDialog progressDialog           = null;

        public CreateAccountTask(CreateAccountActivity createAccountActivity)
        {
            this.activity = createAccountActivity;
        }

        @Override
        protected void onPreExecute()
        {
            // Create a new instance of the ProgressDialog
            this.progressDialog = new ProgressDialog(CreateAccountActivity.this);
            this.progressDialog.setTitle(
                    CreateAccountActivity.this.getString(R.string.create_account_progress_title));
            this.progressDialog.setMessage(
                    CreateAccountActivity.this.getString(R.string.create_account_progress_message));
            // Not cancelable, so the user cannot interact while sign-up is in progress.
            this.progressDialog.setCancelable(false);

            // Show the dialog
            this.progressDialog.show();
        }

        @Override
        protected ParseException doInBackground(ParseUser... params)
        {
            ParseException result = null;
            // Only the first model passed to execute is signed up.
            ParseUser model = params[0];

            try
            {
                // Attempt to create the user
                model.signUp();
            }
            catch (ParseException e)
            {
                result = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ParseException e)
        {
            // Dimiss the dialog
            this.progressDialog.dismiss();

            // Check for an error
            if (e != null)
            {
                // Show the user an error as it may be obvious
                if (TextUtils.indexOf(e.getMessage(), "already taken") >= 0)
                {
                    // The email-in-use hint may have been hidden by a validation message
                    this.activity.viewContainer.layoutEmailUsed.setVisibility(View.VISIBLE);
                    this.activity.showError(e.getLocalizedMessage());
                }
                else if (e.getCode() != ParseException.CONNECTION_FAILED)
                {
                    // Any other refusal of the server is shown as it is given
                    this.activity.showError(e.getLocalizedMessage());
                }
                else
                {
                    ApplicationManager.getInstance().showConnectionError(activity);
                }
            }
            else
            {
                // On success, leave sign-up for the guided tour or the main screen.
                startMainApplicationActivity();
            }
        }
    }
}
