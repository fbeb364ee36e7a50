/*
 * Inflates the location layout and wires its save button. On tap, the dialog normalises the two
 * fields, writes them to the session three ways and to Parse, then closes. The EditText fields are
 * set only in onCreateView, so saveLocation works only after the view exists.
 */
package com.britefen.app.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.britefen.app.R;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.service.ParseService;

/**
 * Lets the user pick a country and city. Save stores them locally, as the COUNTRY and CITY
 * preferences and on Parse, then closes the dialog.
 */
public class LocationDialogFragment extends DialogFragment {

    EditText countryText;
    EditText cityText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_location, container, false);
        countryText = (EditText) v.findViewById(R.id.country);
        cityText = (EditText) v.findViewById(R.id.city);
        // An anonymous listener holds the fragment, so the save always acts on this dialog's own
        // fields.
        v.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLocation();
            }
        });
        return v;
    }

    /**
     * The country is kept in the key form MainActivity.locationSettings derives from the locale:
     * "United States" gives "united_states".
     */
    private void saveLocation() {
        // Only spaces become underscores, and only after trimming, so "  New  York " gives
        // "new__york" and keeps the double underscore.
        String country = countryText.getText().toString().trim().replaceAll(" ", "_").toLowerCase();
        // Unlike the country, the city keeps its case and inner spaces and is only trimmed.
        String city = cityText.getText().toString().trim();
        Context context = getActivity().getApplicationContext();
        UserSessionManager session = UserSessionManager.getInstance(context);
        session.putSelectedLocation(country, city);
        session.updatePreference("COUNTRY", country);
        session.updatePreference("CITY", city);
        ParseService.getInstance(context).saveLocation(country, city);
        // There is no check for empty text: an empty country or city is stored and sent as is
        // before the dialog closes.
        dismiss();
    }
}
