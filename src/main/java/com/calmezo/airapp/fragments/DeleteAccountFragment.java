/*
 * Asks the signed-in Parse user to re-enter their password and then deletes their account.
 * Clicking delete hides the keyboard and checks that the password field is not empty. If it is
 * empty, an error appears in the error layout; otherwise a DeleteAccountTask runs with the current
 * user. The task shows a non-cancelable progress dialog and logs in again with the username and
 * typed password to confirm them. It then calls UserModel.DeleteAccount and hands any
 * ParseException back to the UI thread. A returned exception is shown as the error, and a null
 * result makes MainActivity log out.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.models.UserModel;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.calmezo.airapp.utils.KeyboardManager;
import com.calmezo.airapp.utils.ModelValidator;
import com.parse.ParseException;
import com.parse.ParseUser;

public class DeleteAccountFragment extends Fragment implements View.OnClickListener {

	private Context context = null;
	/**
	 * Views looked up in initializeLayoutContent; validation and the task read from them.
	 */
	private DeleteAccountViewContainer viewContainer = null;
	
	public DeleteAccountFragment() {}
	
	public static DeleteAccountFragment newInstance() {
		DeleteAccountFragment instance = new DeleteAccountFragment();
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
		// The cast requires the host activity to be MainActivity. context is already set, because
		// onAttach runs first.
		MainActivity mainActivity = (MainActivity)this.context;
		mainActivity.setActionBarNoTabs();

		setHasOptionsMenu(true);
		
		return inflater.inflate(R.layout.fragment_delete_account, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initializeFragment();
		initializeActionBar();		
		initializeLayoutContent(view);
		
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		// Hides any keyboard left open by the previous screen.
		KeyboardManager.HideActivityKeyboard(context);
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
		if(v == viewContainer.buttonDelete) {
			attemptUserDelete();
		}	
	}
	 
	private void initializeFragment() {
		
	}
	
	private void initializeActionBar() {
		ActionBar actionBar = ((ActionBarActivity)context).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        
        ActionBarManager.SetCustomView(context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.delete_account_title));
	}
	
	private void initializeLayoutContent(View view) {
		viewContainer = DeleteAccountViewContainer.with(view);
		viewContainer.buttonDelete.setOnClickListener(this);
		
		// Builds a styled copy of the message: a base appearance over the whole text and a bold
		// appearance from the bold phrase to the end.
		SpannableString styledText = new SpannableString(viewContainer.textViewMessage.getText());
		
		TextAppearanceSpan styledSpan = new TextAppearanceSpan(context, R.style.delete_account_text_view_message);
	    TextAppearanceSpan styledBoldSpan = new TextAppearanceSpan(context, R.style.delete_account_text_view_message_bold);

	    // Position of the bold phrase within the message. For example, if the message has 60
	    // characters and the phrase starts at index 42, the base span covers 0 to 60 and the bold
	    // span covers 42 to 60.
	    int boldPosition = TextUtils.indexOf(viewContainer.textViewMessage.getText().toString(), getString(R.string.delete_account_text_view_message_bold));
	    
	    styledText.setSpan(styledSpan, 0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    // The bold span runs to the end of the message, so the bold phrase is expected to be the
	    // tail of the text.
	    styledText.setSpan(styledBoldSpan, boldPosition, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    viewContainer.textViewMessage.setText(styledText, TextView.BufferType.SPANNABLE);
	}
	
	private void attemptUserDelete() {
		// Closes the keyboard before the error layout or the progress dialog appears.
		KeyboardManager.HideActivityKeyboard(context);
		
		// Tests all the fields
		ModelValidator<ParseUser> validation = validateUserDelete();
		if(!validation.isValid()) {
			viewContainer.textViewError.setText(validation.getMessage());
			viewContainer.layoutError.setVisibility(View.VISIBLE);
		}
		else {
			// Clears any earlier error before the new attempt.
			viewContainer.layoutError.setVisibility(View.GONE);
			
			ParseUser currentParseUser = ParseUser.getCurrentUser();
			
			// Attempt to delete the user
			DeleteAccountTask deleteUserTask = new DeleteAccountTask();
			// The real password check happens inside the task; validation only ensures something
			// was typed.
			deleteUserTask.execute(currentParseUser);
		}
	}
	
	/**
	 * Only checks that a password was entered. The returned ModelValidator carries no model, just
	 * the validity and the first failure message.
	 */
	private ModelValidator<ParseUser> validateUserDelete() {
		// Bundles the first failure message and returns a valid or invalid object
		String password = viewContainer.editTextPassword.getText().toString();
		
		if(TextUtils.isEmpty(password)) {
			return new ModelValidator<ParseUser>(null, false, getString(R.string.edit_account_validation_password_missing));
		}

		return new ModelValidator<ParseUser>(null, true, null);
	}
	
	private static class DeleteAccountViewContainer {
		
		// UI references
		private TextView textViewMessage = null;
		private EditText editTextPassword = null;
		private Button buttonDelete = null;
		private LinearLayout layoutError = null;
		private TextView textViewError = null;
		
		public static DeleteAccountViewContainer with(View view) {
			DeleteAccountViewContainer instance = new DeleteAccountViewContainer();
			
			instance.textViewMessage = (TextView)view.findViewById(R.id.delete_account_text_view_message);
			instance.editTextPassword = (EditText)view.findViewById(R.id.delete_account_edit_text_password);
			instance.buttonDelete = (Button)view.findViewById(R.id.delete_account_button_delete);
			instance.layoutError = (LinearLayout)view.findViewById(R.id.delete_account_layout_error);
			instance.textViewError = (TextView)view.findViewById(R.id.delete_account_text_view_error);
			
			return instance;
		}
	}
	
	/**
	 * Runs the delete off the UI thread. The result is the caught ParseException, or null on
	 * success.
	 */
	private class DeleteAccountTask extends AsyncTask<ParseUser, Void, ParseException> {
		
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(getString(R.string.delete_account_progress_title));
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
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

				// logIn throws ParseException if the username and password do not match. That
				// skips the delete, and the exception becomes the result.
				ParseUser.logIn(username, password);
				
				// Reached only after the login succeeded.
				UserModel.DeleteAccount(context);
				
				return null;
			} catch (ParseException e) {
				// Returned rather than thrown, so onPostExecute can show its message on the UI
				// thread.
				return e;
			}
		}
		
		protected void onPostExecute(ParseException result) {
			// Dismissed on both outcomes before the result is shown.
			progressDialog.dismiss();

			if(result != null) {
				viewContainer.textViewError.setText(result.getLocalizedMessage());
				viewContainer.layoutError.setVisibility(View.VISIBLE);
			}
			else {
				MainActivity mainActivity = (MainActivity)context;
				// After a successful delete, the activity runs its logout handling.
				mainActivity.handleLogout();
			}
		}
	}
}
