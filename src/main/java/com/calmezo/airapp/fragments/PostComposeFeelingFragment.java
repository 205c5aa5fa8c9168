package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.adapters.FeelingAdapter;
import com.calmezo.airapp.data.models.FeelingModel;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.interfaces.FeelingItemsSelectedListener;
import com.calmezo.airapp.interfaces.ListItemSelectedListener;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.calmezo.airapp.utils.KeyboardManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick feelings from a list and hands the picks to a listener. The Done action
 * appears only while at least one item is selected.
 */
public class PostComposeFeelingFragment  extends ListFragment implements ListItemSelectedListener {
	
	// Constants
	private static final int MENU_DONE = 1;
	
	// Listeners
	private FeelingItemsSelectedListener feelingItemsSelectedListener;
	
	// Member Fields
	private Context context = null;
	private PostModel postModel = null;
	/**
	 * This flag is read by onCreateOptionsMenu and changed only in listItemSelected, which
	 * rebuilds the menu each time the flag flips.
	 */
	private boolean doneMenuItemVisible = false;
	
	/**
	 * Get a new instance of the PostComposeFeelingFragment
	 */
	public static PostComposeFeelingFragment newInstance(FeelingItemsSelectedListener feelingItemsSelectedListener)
	{
		PostComposeFeelingFragment newFragment = new PostComposeFeelingFragment();
		// The listener is kept only in this field, not in the arguments bundle, so it is set only
		// on instances built through this method.
		newFragment.feelingItemsSelectedListener = feelingItemsSelectedListener;
		
		return newFragment;
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
		// Set the activity as the context
		context = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Hide the keyboard
		KeyboardManager.HideActivityKeyboard(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Initialize the menu
		setHasOptionsMenu(true);
		
		// Set the adapter
		setListAdapter(new FeelingAdapter(context, this));
		
		return inflater.inflate(R.layout.fragment_post_compose_feeling, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		// Call to the super
		super.onViewCreated(view, savedInstanceState);
		
		// Initialize the fragment
		initializeFragment();
		
		// Initialize the actionbar
		initializeActionBar();
		
		// Set up the key listener
        final PostComposeFeelingFragment fragment = this;
        
        // Add the on key listener
        getView().setFocusableInTouchMode( true );
        // The view must hold focus for its OnKeyListener to receive the back key.
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // On back button click we leave this fragment
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP)
                {
                	// Remove this fragment from the stack
                	AppFragmentManager.RemoveFromStack(fragment, context);
					
					// Returning true consumes back, so the activity does not also handle it.
					return true;
                }
                
                return false;
            }
        } );
        
		// Hide the keyboard
		KeyboardManager.HideActivityKeyboard(context);
		
		// Initialize the layout content
		initializeLayoutContent(view);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflate the menu
		inflater.inflate(R.menu.post_feed, menu);
		
		// The menu is rebuilt after each invalidateOptionsMenu call, so Done is added only while
		// the flag is set.
		if (doneMenuItemVisible)
		{
			// This item id is the one matched by the MENU_DONE case in onOptionsItemSelected.
			MenuItem menuDone = menu.add(Menu.NONE, MENU_DONE, Menu.NONE, getString(R.string.post_detail_note_menu_done));
			MenuItemCompat.setShowAsAction(menuDone,MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuDone.setIcon(R.drawable.ic_menu_check);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	    	case MENU_DONE:
	    	{
	    		saveFeelings();
	    		break;
	    	}
	    	// Up closes the list without calling the listener and leaves the models' selection
	    	// flags as they are.
	    	case android.R.id.home:
	    	{
	    		// Remove this fragment from the stack
            	AppFragmentManager.RemoveFromStack(this, context);
	    		break;
	    	}
	        default:
	        {
	            return super.onOptionsItemSelected(item);
	        }
	    }
	    
	    return true;
	}	
	
	/**
	 * Both arguments are ignored. All models are rescanned, and the menu is invalidated only when
	 * Done's visibility has to change.
	 */
	@Override
	public void listItemSelected(Object object, boolean isSelected)
	{
		// Initialize variables
		boolean hasSelectedItem = false;
		
		// Get the adapter and the models
		FeelingAdapter adapter = (FeelingAdapter) getListAdapter();
		// The cast relies on onCreateView having set a FeelingAdapter.
		List<FeelingModel> models = adapter.getDataSet();
		
		// Get the list item selected
		for (FeelingModel item : models)
		{
			// Check the list item
			if (item.getIsSelected())
			{
				// Item is selected
				hasSelectedItem = true;
				
				// Done
				break;
			}
		}
		
		// Check the selected value
		if (hasSelectedItem && !doneMenuItemVisible)
		{
			// Display the menu icon
			doneMenuItemVisible = true;
			
			// Invalidate the menu
			ActivityCompat.invalidateOptionsMenu((Activity) context);
		}
		else if (!hasSelectedItem && doneMenuItemVisible)
		{
			// Hide the menu icon
			doneMenuItemVisible = false;
			
			// Invalidate the menu
			ActivityCompat.invalidateOptionsMenu((Activity) context);
		}
    }
	
	// Private Methods
	
	/**
	 * Intialize the fragment
	 */
	private void initializeFragment()
	{
		
	}
	
	/**
	 * Initialize the Action Bar
	 */
	private void initializeActionBar()
	{
    	// Set up the action bar
    	ActionBar actionBar = ((ActionBarActivity) context).getSupportActionBar();
    	// The cast requires the host activity to be an ActionBarActivity with a support action
    	// bar.
    	actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    	
        // Set the custom view
    	ActionBarManager.SetCustomView(context, actionBar);
    	
		// Set the title
    	ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.post_compose_feeling_title));
	}
	
	/**
	 * Initialize the Layout Content
	 */
	private void initializeLayoutContent(View view)
	{
		
	}
	
	/**
	 * Pass the selected feelings to the listener and close the fragment
	 */
	private void saveFeelings()
	{
		// Get the adapter and the models
		FeelingAdapter adapter = (FeelingAdapter) getListAdapter();
		List<FeelingModel> models = adapter.getDataSet();
		// Picks are collected in adapter order. Every model's flag is cleared in the same pass, so
		// the next open starts with nothing selected.
		ArrayList<FeelingModel> selectedFeelings = new ArrayList<FeelingModel>();
		
		// For each of the models
		for (FeelingModel item : models)
		{
			// Check the list item
			if (item.getIsSelected())
			{
				// Add to the selected feelings
				selectedFeelings.add(item);
			}
			
			// Set is selected to false
			item.setIsSelected(false);
		}
		
		// Callback to the listener
		feelingItemsSelectedListener.feelingItemsSelected(selectedFeelings);
		
		// Remove this fragment from the stack
    	AppFragmentManager.RemoveFromStack(this, context);
	}
}
