/*
 * Builds the help tab from a bundled FAQ asset. onViewCreated loads copy/faq.json once into
 * faqSections, sets up a top-level action bar, then adds one FaqSectionItemView per section to the
 * sections layout. Tapping a row pushes FaqFragment for that section, and the get help now button
 * pushes GetHelpNowFragment. Both go through showFragment, which replaces main_container and keeps
 * this fragment on the back stack. The context stored in onAttach is used for the assets, the
 * action bar cast and the new row views, so it must be set before onViewCreated runs.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.FaqModel;
import com.calmezo.airapp.data.models.FaqSectionModel;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.views.FaqSectionItemView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Help tab: the FAQ sections of copy/faq.json and the get help now screen.
 */
public class GetHelpFragment extends Fragment implements View.OnClickListener {

    /**
     * The attaching activity; it must be an ActionBarActivity, since initializeActionBar casts it
     * to one.
     */
    private Context context = null;
    private GetHelpViewContainer viewContainer = null;
    /**
     * Parsed sections, kept for the life of this instance, so coming back from the back stack
     * builds the rows again without reading the asset again.
     */
    private List<FaqSectionModel> faqSections = null;

    public static GetHelpFragment newInstance() {
        GetHelpFragment instance = new GetHelpFragment();
        return instance;
    }

    /************************************************************************************************/
    /* LIFE CYCLE METHODS																			*/
    /************************************************************************************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_get_help, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before initializeLayoutContent, whose loop reads faqSections and would fail if
        // the list were still null.
        initializeFragment();
        initializeActionBar();
        initializeLayoutContent(view);
    }

    /************************************************************************************************/
    /* ON CLICK LISTENER																			*/
    /************************************************************************************************/

    @Override
    public void onClick(View view) {
        // Compares by identity with the button found in the current view; section rows have their
        // own listeners, so only this button reaches here.
        if (view == viewContainer.buttonGetHelpNow) {
            showFragment(GetHelpNowFragment.newInstance());
        }
    }

    /************************************************************************************************/
    /* PRIVATE METHODS  																			*/
    /************************************************************************************************/

    private void initializeFragment() {
        // Loads once per fragment instance; a failed load still returns a list, possibly empty, so
        // it is not retried either.
        if (faqSections == null) {
            faqSections = loadFaqSections();
        }
    }

    /**
     * This is a top-level tab, so the up button is off.
     */
    private void initializeActionBar() {
        ActionBar actionBar = ((ActionBarActivity) context).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        ActionBarManager.SetCustomView(context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.main_tab_text_help));
    }

    private void initializeLayoutContent(View view) {
        // Looked up again on every view creation, because the earlier view's widgets are discarded
        // when this fragment is replaced.
        viewContainer = GetHelpViewContainer.with(view);
        viewContainer.buttonGetHelpNow.setOnClickListener(this);

        // One row per section, each opening that section's questions
        for (int i = 0; i < faqSections.size(); i++) {
            // Declared final so the anonymous listener below captures this row's own section.
            final FaqSectionModel faqSection = faqSections.get(i);
            FaqSectionItemView sectionItemView = new FaqSectionItemView(context);
            // The row receives both the model and its position in the list.
            sectionItemView.updateFromModel(faqSection, i);
            sectionItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(FaqFragment.newInstance(faqSection));
                }
            });
            viewContainer.layoutSections.addView(sectionItemView);
        }
    }

    /**
     * Reads copy/faq.json: an array of sections, each with a Question (the section name) and its
     * Questions, each with a Title and an Answer.
     */
    private List<FaqSectionModel> loadFaqSections() {
        List<FaqSectionModel> sections = new ArrayList<>();
        AssetManager assetManager = context.getAssets();
        try {
            InputStream inputStream = assetManager.open("copy/faq.json");
            // Sizes the buffer from available(); the whole buffer is then decoded as UTF-8 JSON
            // text.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            JSONArray jsonSections = new JSONArray(new String(buffer, "UTF-8"));
            for (int i = 0; i < jsonSections.length(); i++) {
                JSONObject jsonSection = jsonSections.getJSONObject(i);
                FaqSectionModel section = new FaqSectionModel();
                // The section name is read from the key "Question", while its entries sit under
                // "Questions".
                section.Question = jsonSection.getString("Question");
                section.Questions = new ArrayList<>();
                JSONArray jsonQuestions = jsonSection.getJSONArray("Questions");
                for (int j = 0; j < jsonQuestions.length(); j++) {
                    FaqModel faq = new FaqModel();
                    faq.Title = jsonQuestions.getJSONObject(j).getString("Title");
                    faq.Answer = jsonQuestions.getJSONObject(j).getString("Answer");
                    section.Questions.add(faq);
                }
                sections.add(section);
            }
        } catch (Exception e) {
            // On any failure (missing file, I/O, bad JSON or a missing key), the exception message
            // is shown as a toast. Sections finished before the failure stay in the list, and the
            // section being built is dropped, because it is only added after its inner loop ends.
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        return sections;
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        // Replacing main_container and adding to the back stack means Back restores this fragment,
        // recreating its view and running onViewCreated again.
        transaction.replace(R.id.main_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /******************************************************************************************************
     * CLASSES AND ENUMERATIONS
     ******************************************************************************************************/

    private static class GetHelpViewContainer {
        private LinearLayout layoutSections;
        private Button buttonGetHelpNow;

        /**
         * Finds the two widgets once so onClick can compare against them; the casts require the
         * layout's views to be of these types.
         */
        public static GetHelpViewContainer with(View view) {
            GetHelpViewContainer viewContainer = new GetHelpViewContainer();
            viewContainer.layoutSections = (LinearLayout) view.findViewById(R.id.get_help_layout_sections);
            viewContainer.buttonGetHelpNow = (Button) view.findViewById(R.id.get_help_button_get_help_now);
            return viewContainer;
        }
    }
}
