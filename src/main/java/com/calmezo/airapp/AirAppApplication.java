/*
 * Application subclass whose onCreate runs once per process, before any activity starts. It starts
 * Crashlytics crash reporting, then registers the Parse model subclasses and initializes Parse.
 * Next it starts background fetches of shared data sets through the ApplicationManager singleton,
 * and last it sets the default Calligraphy font. The order matters: the installation update and
 * the fetches go through Parse, so Parse.initialize must come before them. Subclasses are
 * registered before initialize so that the SDK maps fetched objects to these model classes.
 */
package com.calmezo.airapp;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.calmezo.airapp.data.models.FeelingModel;
import com.calmezo.airapp.data.models.NoteModel;
import com.calmezo.airapp.data.models.PostFlagModel;
import com.calmezo.airapp.data.models.PostHugModel;
import com.calmezo.airapp.data.models.PostLikeModel;
import com.calmezo.airapp.data.models.PostMeTooModel;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.models.PostNoteModel;
import com.calmezo.airapp.data.models.PostNotificationModel;
import com.calmezo.airapp.data.models.RedFlagKeywordModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AirAppApplication extends Application
{
    private static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
    private static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
    private static final String FLURRY_APP_ID = "YOUR_FLURRY_APP_ID";

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Started before the Parse and fetch steps, so crashes during those later startup steps
        // can be reported.
        Fabric.with(this, new Crashlytics());

        this.initializeParseApplication();

        this.fetchStaticDataSets();

        this.configureDefaultFont();
    }

    private void initializeParseApplication()
    {
        // Initialize the Parse Application
        // First we register all Subclasses
        ParseObject.registerSubclass(FeelingModel.class);
        ParseObject.registerSubclass(NoteModel.class);
        ParseObject.registerSubclass(PostFlagModel.class);
        ParseObject.registerSubclass(PostHugModel.class);
        ParseObject.registerSubclass(PostLikeModel.class);
        ParseObject.registerSubclass(PostMeTooModel.class);
        ParseObject.registerSubclass(PostModel.class);
        ParseObject.registerSubclass(PostNoteModel.class);
        ParseObject.registerSubclass(PostNotificationModel.class);
        ParseObject.registerSubclass(RedFlagKeywordModel.class);

        // Initialize Parse
        Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
                .applicationId(PARSE_APP_ID)
                .clientKey(PARSE_CLIENT_KEY)
                // The system property "airapp.parse.server" points runs and tests at another server
                .server(System.getProperty("airapp.parse.server", "https://parseapi.back4app.com"))
                .build());

        // Immediately attempt to process the current user
        if (ParseUser.getCurrentUser() != null)
        {
            // Runs only when a logged-in user is cached from an earlier session, and links this
            // device's installation to that user.
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("user", ParseUser.getCurrentUser());
            // addUnique keeps the channel from being listed twice when the app is launched again
            // with the same user.
            installation.addUnique("channels", "receivePopups");
            // saveEventually queues the save and retries it when a connection is available, so
            // startup does not block on the network.
            installation.saveEventually();
        }
    }

    /**
     * Static, so callers can read the Flurry key without holding the Application instance.
     */
    public static String getFlurryApplicationKey()
    {
        return FLURRY_APP_ID;
    }

    /**
     * The connection receiver is configured even when offline; only the five fetches below depend
     * on the network check.
     */
    private void fetchStaticDataSets()
    {
        // Configure for the connection receiver
        ApplicationManager.getInstance().configureConnectionReceiver(this);

        // Only proceed if the device has network connection
        if (ApplicationManager.getInstance().hasNetworkConnection(this))
        {
            // Begin fetching the note list
            ApplicationManager.getInstance().fetchNoteList();

            // Begin fetching the feelings list
            ApplicationManager.getInstance().fetchFeelingsList();

            // Begin fetching the redflag data
            ApplicationManager.getInstance().fetchRedFlagKeywordList();

            // Fetch the user specific flagged posts
            ApplicationManager.getInstance().fetchUserFlaggedPosts();

            // Fetch the moderator flagged posts
            ApplicationManager.getInstance().fetchModeratorFlaggedPosts();
        }
    }

    /**
     * Configures the default font from Calligraphy
     */
    private void configureDefaultFont()
    {
        // Sets the asset font for views without their own fontPath attribute; it applies in
        // activities that wrap their base context with CalligraphyContextWrapper.
        CalligraphyConfig.initDefault("fonts/proxima_nova_webfont.ttf", R.attr.fontPath);
    }
}
