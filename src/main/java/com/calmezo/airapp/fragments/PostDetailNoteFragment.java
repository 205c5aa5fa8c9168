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
import com.calmezo.airapp.data.adapters.NoteAdapter;
import com.calmezo.airapp.data.models.NoteModel;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.models.PostNoteModel;
import com.calmezo.airapp.data.models.PostNotificationModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.interfaces.ListItemSelectedListener;
import com.calmezo.airapp.interfaces.NoteSavedListener;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.calmezo.airapp.utils.KeyboardManager;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick notes for one post and saves them as a single PostNoteModel through Parse.
 * The Done action appears only while at least one note is selected.
 */
public class PostDetailNoteFragment extends ListFragment implements ListItemSelectedListener 
{
	
	// Member Constants
	private static final String KEY_FRAGMENT_POST_DETAIL = "KEY_FRAGMENT_POST_DETAIL";
	private static final int MENU_DONE = 1;
	
	// Listeners
	private NoteSavedListener noteSavedListener;
	
	// Member Fields
	private Context context = null;
	private PostModel postModel = null;
	private boolean doneMenuItemVisible = false;
	
	/**
	 * Get a new instance of the PostDetailNote Fragment
	 */
	public static PostDetailNoteFragment newInstance(NoteSavedListener noteSavedListener, PostModel postModel)
	{
		PostDetailNoteFragment newFragment = new PostDetailNoteFragment();
		// The listener is held only in this field and may be null. The save callback checks for
		// null before using it.
		newFragment.noteSavedListener = noteSavedListener;
		
		// Set the post data in the bundle
		Bundle args = new Bundle();
        // The post travels in the arguments bundle as a Parcelable and is read back in onCreate.
        args.putParcelable(KEY_FRAGMENT_POST_DETAIL, postModel);
		newFragment.setArguments(args);
		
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
		
		// If no arguments are present, postModel stays null, and that null is what gets attached
		// to the saved note.
		Bundle extras = getArguments();
		
		// Check if arguments were passed
        if (extras != null)
        {
        	// Get the post model from the bundle data
        	postModel = extras.getParcelable(KEY_FRAGMENT_POST_DETAIL);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Initialize the menu
		setHasOptionsMenu(true);
		
		// Set the adapter
		setListAdapter(new NoteAdapter(context, this));
		
		return inflater.inflate(R.layout.fragment_post_note, container, false);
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
        final PostDetailNoteFragment fragment = this;
        
        // Add the on key listener
        getView().setFocusableInTouchMode( true );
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
		
		if (doneMenuItemVisible)
		{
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
	    		savePostNotes();
	    		break;
	    	}
	    	case android.R.id.home:
	    	{
	    		// Up clears every selection and closes the list without saving.
	    		cancelPostNotes();
	    		break;
	    	}
	        default:
	        {
	            return super.onOptionsItemSelected(item);
	        }
	    }
	    
	    return true;
	}	
	
	@Override
	public void listItemSelected(Object object, boolean isSelected)
	{
		// Initialize variables
		boolean hasSelectedItem = false;
		
		// Get the adapter and the models
		NoteAdapter adapter = (NoteAdapter) getListAdapter();
		List<NoteModel> models = adapter.getDataSet();
		
		// Get the list item selected
		for (NoteModel item : models)
		{
			// Check the list item
			if (item.getIsSelected())
			{
				// Item is selected
				hasSelectedItem = true;
				// One selected note is enough to show Done, so the scan stops at the first one.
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
    	actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    	
        // Set the custom view
    	ActionBarManager.SetCustomView(context, actionBar);
    	
		// Set the title
    	ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.post_detail_note_title));
	}
	
	/**
	 * Initialize the Layout Content
	 */
	private void initializeLayoutContent(View view)
	{
		
	}
	
	/**
	 * Cancel the post notes
	 */
	private void cancelPostNotes()
	{
		// Get the adapter and the models
		NoteAdapter adapter = (NoteAdapter) getListAdapter();
		List<NoteModel> models = adapter.getDataSet();
		
		// For each of the models
		for (NoteModel item : models)
		{
			// Set is selected to false
			item.setIsSelected(false);
		}
		
		// Remove this fragment from the stack
    	AppFragmentManager.RemoveFromStack(this, context);
	}
	
	/**
	 * Save the selected notes for the post
	 */
	private void savePostNotes()
	{
		// Make sure there is a network connection
		if (!ApplicationManager.getInstance().checkNetworkConnection(context)) {
			// With no connection the fragment stays open, and the selections stay as they were.
			return;
		}
		
		// Get the adapter and the models
		NoteAdapter adapter = (NoteAdapter) getListAdapter();
		List<NoteModel> models = adapter.getDataSet();
		// Selections are cleared here before the save is sent. If the save fails, the fragment
		// stays open and the selected notes are selected again.
		final ArrayList<NoteModel> selectedNotes = new ArrayList<NoteModel>();
		// This list is final because the save callback reads it after this method returns.
		final ArrayList<String> selectedNoteValues = new ArrayList<String>();
		
		// For each of the models
		for (NoteModel item : models)
		{
			// Check the list item
			if (item.getIsSelected())
			{
				// Add to the selected notes
				selectedNotes.add(item);
				// Only the note names are stored on the post note. The models themselves are kept
				// only locally.
				selectedNoteValues.add(item.getName());
			}
			
			// Set is selected to false
			item.setIsSelected(false);
		}
		
		// Make sure there is at least one select note
		if (selectedNotes.size() == 0)
		{
			// Remove this fragment from the stack
	    	AppFragmentManager.RemoveFromStack(this, context);
		}
		else
		{
			// Create the post note
			PostNoteModel postNoteModel = new PostNoteModel();
			// The user is taken from ParseUser at save time. The note values are the names
			// collected above.
			postNoteModel.setPostModel(postModel);
			postNoteModel.setPostUser(ParseUser.getCurrentUser());
			postNoteModel.setPostNotes(selectedNoteValues);
			
			// Keep a reference to the fragment for the callback
	        final PostDetailNoteFragment fragment = this;
	        
			// Save the post
			postNoteModel.saveInBackground(new SaveCallback() {
				
				// This runs after the background save finishes. It does not run inside
				// savePostNotes.
				@Override
				public void done(ParseException e) {
					// On error the connection error is shown and the fragment stays open.
					if (e != null)
					{
						// Show connection error
						ApplicationManager.getInstance().showConnectionError(context);
						
						// Select the notes again, so that Done saves them on the next press
						for (NoteModel item : selectedNotes)
						{
							item.setIsSelected(true);
						}
					}
					else
					{
						// Callback the listener
						if (noteSavedListener != null)
						{
							// On success the listener is notified first. Then the notification is
							// created and the post's notes are updated, and the fragment closes
							// last.
							noteSavedListener.noteSaved();
						}
						
						// Create the note notification
						PostNotificationModel.CreateNoteNotification(context, postModel);
						
						// Update the post notes
						PostModel.UpdatePostNotes(context, postModel, selectedNoteValues);
						
						// Remove this fragment from the stack
						AppFragmentManager.RemoveFromStack(fragment, context);
					}
				}
			});
		}
	}
}
