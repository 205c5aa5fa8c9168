/*
 * Shows terms of use loaded from an app asset in a WebView and lets the user accept them before
 * moving on in account creation. onAttach stores the host activity as context. onViewCreated then
 * sets up the action bar and reads the asset into terms before it builds the layout, because the
 * WebView is filled from that string. Accepting records the flag in ApplicationManager and calls
 * termsAcceptedListener. A tap on a link whose target contains "#_pp" calls
 * showPrivacyPolicyListener instead. Both listeners are public fields set by the caller and are
 * skipped when null.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.interfaces.ShowPrivacyPolicyListener;
import com.calmezo.airapp.interfaces.TermsAcceptedListener;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;

import java.io.InputStream;

public class CreateAccountTermsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Holds the continue button and the accept radio. It stays null until initializeLayoutContent
	 * runs, so onClick relies on the view having been created.
	 */
	private CreateAccountTermsViewContainer viewContainer = null;
	private Context context = null;
	/**
	 * HTML of the terms as read by loadTerms; it stays null if reading the asset failed.
	 */
	private String terms = null;
	
	public TermsAcceptedListener termsAcceptedListener = null;
	public ShowPrivacyPolicyListener showPrivacyPolicyListener = null;
	
	public CreateAccountTermsFragment() {}
	
	public static CreateAccountTermsFragment newInstance() {
		CreateAccountTermsFragment instance = new CreateAccountTermsFragment();
		return instance;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Used for the asset manager, the action bar cast and toasts. onAttach runs before
        // onCreateView and onViewCreated, so it is set by the time those use it.
        this.context = activity;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needed so onOptionsItemSelected receives the home (up) item.
		setHasOptionsMenu(true);
		
		return inflater.inflate(R.layout.fragment_create_account_terms, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initializeFragment();
		initializeActionBar();		
		// Must run before initializeLayoutContent, which passes terms to the WebView.
		loadTerms();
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
			// Up navigation pops this fragment rather than passing the item to the activity.
			AppFragmentManager.RemoveFromStack(this, this.context);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == viewContainer.buttonContinue) {
			attemptSetTerms();
		}	
	}
	
	private void attemptSetTerms() {
		// The flag is stored before the listener fires, so a listener that reads
		// ApplicationManager already sees the terms as accepted.
		ApplicationManager.getInstance().setAcceptedTermsOfUse(true);
		
		if(this.termsAcceptedListener != null) {
			this.termsAcceptedListener.termsAccepted();
		}
	}
	 
	private void initializeFragment() {
		
	}
	
	private void initializeActionBar() {
		// The cast assumes the host activity is an ActionBarActivity.
		ActionBar actionBar = ((ActionBarActivity)context).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        
        ActionBarManager.SetCustomView(context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.create_account_title));
	}
	
	private void initializeLayoutContent(View view) {
		viewContainer = CreateAccountTermsViewContainer.with(view);
		viewContainer.buttonContinue.setOnClickListener(this);
		
		// Restores an earlier choice: if the terms were already accepted, the radio starts checked
		// and continue enabled; otherwise both start off.
		if(!ApplicationManager.getInstance().getAcceptedTermsOfUse()) {
			viewContainer.buttonContinue.setEnabled(false);
			viewContainer.radioAccept.setChecked(false);
		}
		else {
			viewContainer.buttonContinue.setEnabled(true);
			viewContainer.radioAccept.setChecked(true);
		}
		
		viewContainer.radioAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only enables the button, once the radio becomes checked.
				if(viewContainer.radioAccept.isChecked()) {
					viewContainer.buttonContinue.setEnabled(true);
				}
			}
		});
		
		WebView webViewTerms = (WebView)view.findViewById(R.id.create_account_terms_text);
		webViewTerms.setBackgroundColor(Color.TRANSPARENT);
		// With null base and history URLs, the string is loaded directly as UTF-8 HTML.
		webViewTerms.loadDataWithBaseURL(null, terms, "text/html", "utf-8", null);
		// Returning true consumes the long press, and together with setLongClickable(false) it
		// stops the long press from reaching the WebView's own handling.
		webViewTerms.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                    return true;
            }
		});
		webViewTerms.setLongClickable(false);
		webViewTerms.setClickable(false);	
		webViewTerms.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {

		    	WebView.HitTestResult hitTestResult = ((WebView)v).getHitTestResult();
		    	// Acts only when the finger lifts over a link, where getExtra holds the link's
		    	// URL. For example, for an href ending in "#_pp" the substring check matches and
		    	// the privacy policy is requested.
		    	if(event.getAction() == MotionEvent.ACTION_UP && (hitTestResult.getType() == WebView.HitTestResult.ANCHOR_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE)) {
		    		if(hitTestResult.getExtra().indexOf("#_pp") >= 0) {
		    			showPrivacyPolicy();
		    		}
		    	}
		    	
		        // Returning false lets the WebView still process the touch as usual.
		        return false;
		    }
		});
	}
	
	private void showPrivacyPolicy() {
		if(this.showPrivacyPolicyListener != null) {
			this.showPrivacyPolicyListener.showPrivacyPolicy();
		}
	}
	
	private void loadTerms() {
		AssetManager assetManager = this.context.getAssets();

		try {
			InputStream inputStream = assetManager.open("copy/terms.txt");
			// available() is taken as the whole file length, and read fills the buffer in one
			// call. The bytes are decoded with the platform default charset.
			int size = inputStream.available();
		    byte[] buffer = new byte[size];
		    inputStream.read(buffer);
		    inputStream.close();
		    terms = new String(buffer);
		} catch (Exception e) {
			// On any failure the error message is shown as a long toast and terms is left
			// unchanged.
			Toast.makeText(this.context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Looks up the two views once so the fragment can reach them by field.
	 */
	private static class CreateAccountTermsViewContainer {
		private Button buttonContinue = null;
		private RadioButton radioAccept = null;
		
		public static CreateAccountTermsViewContainer with(View view) {
			CreateAccountTermsViewContainer instance = new CreateAccountTermsViewContainer();
			
			instance.buttonContinue = (Button)view.findViewById(R.id.create_account_terms_continue);
			instance.radioAccept = (RadioButton)view.findViewById(R.id.create_account_terms_accept);
			
			return instance;
		}
	}
}
