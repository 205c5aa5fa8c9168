/*
 * Shows a screen with two image buttons, each opening the phone dialer filled in with a number
 * from a string resource. The fragment handles both clicks itself and tells them apart by
 * comparing the clicked view with the two views kept in its view container. The action bar gets
 * the up arrow and a title from resources. The back key and the up arrow both pass this fragment,
 * with the activity captured in onAttach, to AppFragmentManager.RemoveFromStack.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;

public class GetHelpNowFragment extends Fragment implements View.OnClickListener {

    /**
     * Keeps the two image views, found once in initializeLayoutContent, so onClick can match
     * clicks by reference.
     */
    private static class GetHelpNowViewContainer {
        private ImageView imageViewHelpline = null;
        private ImageView imageViewLifeline = null;

        public static GetHelpNowViewContainer with(View view) {
            GetHelpNowViewContainer instance = new GetHelpNowViewContainer();
            instance.imageViewHelpline = (ImageView)view.findViewById(R.id.get_help_now_nami_helpline);
            instance.imageViewLifeline = (ImageView)view.findViewById(R.id.get_help_now_lifeline);
            return instance;
        }
    }

    public static GetHelpNowFragment newInstance() {
        GetHelpNowFragment instance = new GetHelpNowFragment();
        return instance;
    }

    /**
     * Set in onAttach, before onCreateView; initializeActionBar casts it to ActionBarActivity, so
     * the host must be one.
     */
    private Context context = null;
    private GetHelpNowViewContainer viewContainer = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Needed for onOptionsItemSelected to receive the up arrow, even though
        // onCreateOptionsMenu adds nothing.
        this.setHasOptionsMenu(true);

        final View rootView = inflater.inflate(R.layout.fragment_get_help_now, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.initializeFragment();
        this.initializeActionBar();
        // The click listeners are attached here, so viewContainer is set before onClick can run.
        this.initializeLayoutContent(view);
        // Focus lets the root view receive the back key; only ACTION_UP removes the fragment, so
        // one press acts once, and other keys return false.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        final GetHelpNowFragment fragment = this;
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handle = false;
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        AppFragmentManager.RemoveFromStack(fragment, context);
                        handle = true;
                    }
                }

                return handle;
            }
        } );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Remove menu options
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id){
            case android.R.id.home:
                AppFragmentManager.RemoveFromStack(this, this.context);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Compares by identity against the stored views; a click from any other view does nothing.
        if(this.viewContainer.imageViewHelpline == view) {
            this.handleHelpline();
        } else if(this.viewContainer.imageViewLifeline == view) {
            this.handleLifeline();
        }
    }

    private void initializeFragment() {

    }

    private void initializeActionBar() {
        final ActionBar actionBar = ((ActionBarActivity)this.context).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        ActionBarManager.SetCustomView(this.context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, this.getString(R.string.get_help_now_title));
    }

    private void initializeLayoutContent(View rootView) {
        this.viewContainer = GetHelpNowViewContainer.with(rootView);
        this.viewContainer.imageViewHelpline.setOnClickListener(this);
        this.viewContainer.imageViewLifeline.setOnClickListener(this);
    }

    private void handleHelpline() {

        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user, so no call permission is involved. If no installed app handles ACTION_DIAL,
        // startActivity throws ActivityNotFoundException.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(this.getString(R.string.get_help_now_helpline_link)));
        this.startActivity(intent);
    }

    private void handleLifeline() {
        // Works like handleHelpline, using the other string resource.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(this.getString(R.string.get_help_now_lifeline_link)));
        this.startActivity(intent);
    }

}
