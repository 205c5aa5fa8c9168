/*
 * Lets the signed-in Parse user change their email, password and user type (user or caregiver).
 * The form is prefilled from the current user. Clicking save hides the keyboard and checks the two
 * password fields; it shows the first failure in the error layout, or else runs EditAccountTask
 * with the current user. The task re-authenticates with the typed password and records in
 * accountSwitchedGroups whether the chosen type differs from the stored one. It then writes the
 * new values, saves and logs in again. Back on the UI thread, an error is shown; on success with a
 * group switch, a dialog appears, group change listeners are notified and a change-group
 * notification is created.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.PostNotificationModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.calmezo.airapp.utils.KeyboardManager;
import com.calmezo.airapp.utils.ModelValidator;
import com.parse.ParseException;
import com.parse.ParseUser;

public class EditAccountFragment extends Fragment implements View.OnClickListener {

	private Context context = null;
	private EditAccountViewContainer viewContainer = null;
	/**
	 * Written by the task in doInBackground and read in onPostExecute on the UI thread. It is true
	 * only when the chosen user type differs from the stored one.
	 */
	private boolean accountSwitchedGroups = false;
	
	public EditAccountFragment() {}
	
	public static EditAccountFragment newInstance() {
		EditAccountFragment instance = new EditAccountFragment();
		return instance;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        this.context = activity;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainActivity mainActivity = (MainActivity)this.context;
		// The cast requires the host activity to be MainActivity. context is already set, because
		// onAttach runs before this.
		mainActivity.setActionBarNoTabs();

		// Lets the home (up) item reach onOptionsItemSelected.
		setHasOptionsMenu(true);
		
		return inflater.inflate(R.layout.fragment_edit_account, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initializeFragment();
		initializeActionBar();		
		initializeLayoutContent(view);
		
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// nothing to add
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
		case android.R.id.home:
			// Up navigation pops this fragment off the stack.
			AppFragmentManager.RemoveFromStack(this, this.context);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == viewContainer.buttonSave) {
			attemptUserEdit();
		}	
	}
	 
	private void initializeFragment() {
		
	}
	
	private void initializeActionBar() {
		ActionBar actionBar = ((ActionBarActivity)context).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        
        ActionBarManager.SetCustomView(context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.edit_account_title));
	}
	
	private void attemptUserEdit() {
		KeyboardManager.HideActivityKeyboard(context);
		
		// Tests all the fields
		ModelValidator<ParseUser> validation = validateUserEdit();
		// Shows the first validation message and leaves the account untouched.
		if(!validation.isValid()) {
			viewContainer.textViewError.setText(validation.getMessage());
			viewContainer.layoutError.setVisibility(View.VISIBLE);
		}
		else {
			// Hides any earlier error before retrying.
			viewContainer.layoutError.setVisibility(View.GONE);

			ParseUser currentParseUser = ParseUser.getCurrentUser();
			
			// Attempt to edit the user
			EditAccountTask editUserTask = new EditAccountTask();
			editUserTask.execute(currentParseUser);
		}
	}
	
	private void initializeLayoutContent(View rootView) {
		viewContainer = EditAccountViewContainer.with(rootView);
		viewContainer.buttonSave.setOnClickListener(this);
		
		// Set the current email address
		viewContainer.editTextEmail.setText(ParseUser.getCurrentUser().getUsername());
		
		// Set the user type radio
		UserType userType = UserType.fromValue(ParseUser.getCurrentUser().getInt("userType"));
		if(userType == UserType.USER) {
			viewContainer.radioUser.setChecked(true);
		}
		else {
			viewContainer.radioCaregiver.setChecked(true);
		}
	}
	
	/**
	 * Checks run in order and the first failure wins. For example, password "abc" with an empty
	 * confirm field returns the confirm-missing message, and "abc" with "abd" returns the mismatch
	 * message. The email field and the radios are not checked here.
	 */
	private ModelValidator<ParseUser> validateUserEdit() {
		
		// Bundles the first failure message and returns a valid or invalid object
		String email = viewContainer.editTextEmail.getText().toString();
		String password = viewContainer.editTextPassword.getText().toString();
		String passwordConfirm = viewContainer.editTextPasswordConfirm.getText().toString();
		boolean typeUserSelected = viewContainer.radioUser.isChecked();
		boolean typeCaregiverSelected = viewContainer.radioCaregiver.isChecked();

		if(TextUtils.isEmpty(password)) {
			return new ModelValidator<ParseUser>(null, false, getString(R.string.edit_account_validation_password_missing));
		}
		else if(TextUtils.isEmpty(passwordConfirm)) {
			return new ModelValidator<ParseUser>(null, false, getString(R.string.edit_account_validation_password_confirm_missing));
		}
		else if(!TextUtils.equals(password, passwordConfirm)) {
			return new ModelValidator<ParseUser>(null, false, getString(R.string.edit_account_validation_password_mismatch));
		}
		
		// A valid result means both password fields hold the same non-empty text, which the task
		// then sets as the new password.
		return new ModelValidator<ParseUser>(null, true, null);
	}
	
	/**
	 * Shows a title-less dialog whose OK button only dismisses it, then notifies group change
	 * listeners with the user's type.
	 */
	private void showChangeGroupDialog() {
		final Dialog changeGroupDialog = new Dialog(context);

		changeGroupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		changeGroupDialog.setContentView(R.layout.dialog_change_group);
		
		Button changeGroupDialogOk = (Button)changeGroupDialog.findViewById(R.id.dialog_change_group_ok);
		changeGroupDialogOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeGroupDialog.dismiss();
			}
		});
		
		changeGroupDialog.show();
		
		// This runs after the task has saved and logged in again, so it reads the newly saved
		// type.
		ParseUser user = ParseUser.getCurrentUser();
		UserType userType = UserType.fromValue(user.getInt("userType"));
		ApplicationManager.getInstance().notifyGroupChangeListeners(userType);
	}
	
	private static class EditAccountViewContainer {
		
		// Views
		private EditText editTextEmail = null;
		private EditText editTextPassword = null;
		private EditText editTextPasswordConfirm = null;
		private RadioButton radioUser = null;
		private RadioButton radioCaregiver = null;
		private LinearLayout layoutError = null;
		private TextView textViewError = null;
		private Button buttonSave = null;
		
		public static EditAccountViewContainer with(View view) {
			EditAccountViewContainer instance = new EditAccountViewContainer();
			
			instance.editTextEmail = (EditText)view.findViewById(R.id.edit_account_edit_text_email);
			instance.editTextPassword = (EditText)view.findViewById(R.id.edit_account_edit_text_password);
			instance.editTextPasswordConfirm = (EditText)view.findViewById(R.id.edit_account_edit_text_password_confirm);
			instance.radioUser = (RadioButton)view.findViewById(R.id.edit_account_radio_user);
			instance.radioCaregiver = (RadioButton)view.findViewById(R.id.edit_account_radio_caregiver);
			instance.buttonSave = (Button)view.findViewById(R.id.edit_account_button_save);
			instance.layoutError = (LinearLayout)view.findViewById(R.id.edit_account_layout_error);
			instance.textViewError = (TextView)view.findViewById(R.id.edit_account_text_view_error);
			
			return instance;
		}
	}
	
	/**
	 * Performs the edit off the UI thread. The result is the caught ParseException, or null on
	 * success.
	 */
	private class EditAccountTask extends AsyncTask<ParseUser, Void, ParseException> {
		
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(getString(R.string.edit_account_progress_title));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected ParseException doInBackground(ParseUser... params) {
			ParseUser user = params[0];
			
			try {
				// Verify the user's password first.
				String username = user.getUsername();
				String password = viewContainer.editTextPassword.getText().toString();

				// Confirms the typed password before any change; a wrong one throws, and nothing
				// is saved.
				ParseUser.logIn(username, password);

				// The user switched groups if the old and new user type differ
				boolean newUserTypeUser = viewContainer.radioUser.isChecked();
				boolean newUserTypeCaregiver = viewContainer.radioCaregiver.isChecked();
				
				// Stored type from before this edit, while the radios hold the new choice. For
				// example, stored USER with caregiver checked gives newUserTypeUser false, so the
				// first branch marks a switch. Stored USER with user checked falls to the else
				// branch and clears the flag.
				UserType userType = UserType.fromValue(ParseUser.getCurrentUser().getInt("userType"));
				
				// They switched groups
				if(userType == UserType.USER && !newUserTypeUser) {
					accountSwitchedGroups = true;
				}
				// They switched groups
				else if(userType == UserType.CAREGIVER && !newUserTypeCaregiver) {
					accountSwitchedGroups = true;
				}
				else {
					accountSwitchedGroups = false;
				}
				
				// Which user type?
				if(newUserTypeUser) {
					user.put("userType", UserType.USER.getValue());
				}
				else {
					user.put("userType", UserType.CAREGIVER.getValue());
				}

				// Email
				if(!TextUtils.isEmpty(viewContainer.editTextEmail.getText().toString())) {
					user.setEmail(viewContainer.editTextEmail.getText().toString());
					user.setUsername(viewContainer.editTextEmail.getText().toString());
				}
				
				// Password
				if(!TextUtils.isEmpty(viewContainer.editTextPassword.getText().toString())) {
					user.setPassword(viewContainer.editTextPassword.getText().toString());
				}
				
				// On failure this throws ParseException, which is returned without the second
				// login.
				user.save();
				
				// Log them back in
				ParseUser.logIn(user.getUsername(), password);
				
				return null;
			} catch (ParseException e) {
				// Returned so the UI thread can show its message.
				return e;
			}
		}
		
		protected void onPostExecute(ParseException result) {
			// Dismissed on both outcomes before the result is handled.
			progressDialog.dismiss();

			if(result != null) {
				viewContainer.textViewError.setText(result.getLocalizedMessage());
				viewContainer.layoutError.setVisibility(View.VISIBLE);
			}
			else {			
				// A successful save without a group switch shows nothing further, and the form
				// stays open.
				if(accountSwitchedGroups) {
					showChangeGroupDialog();
					
					// Created after the dialog is shown and the listeners have been notified.
					PostNotificationModel.CreateChangeGroupNotification(context);
				}
			}
		}
	}
}
