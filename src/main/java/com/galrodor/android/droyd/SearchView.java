/*
 * A layout wrapper that inflates a given layout into itself, wires the clear button to the
 * SearchText inside it, and passes the listener setters through to that text field.
 */
package com.galrodor.android.droyd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.galrodor.android.navdroyd.R;

public class SearchView extends RelativeLayout {
    SearchText searchText;

    public SearchView(final Context context, int layout) {
        super(context);
        // The layout must contain address_input_text as a SearchText and
        // address_input_button_clear as an ImageButton, since both are cast and used without
        // checks.
        LayoutInflater.from(getContext()).inflate(layout, this);

        searchText = (SearchText) findViewById(R.id.address_input_text);
        final ImageButton clearButton = (ImageButton)findViewById(R.id.address_input_button_clear);
        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                searchText.clear();
                // Focus returns to the field only when it is enabled.
                if (searchText.isEnabled())
                    searchText.requestFocus();
            }
        });
    }

    AutoCompleteTextView getTextView() {
        return  searchText;
    }

    public void setOnNameSelectedListener(SearchText.OnNameSelectedListener l) {
        searchText.setOnNameSelectedListener(l);
    }
    public void setOnFeaturesSelectedListener(SearchText.OnFeaturesSelectedListener l) {
        searchText.setOnFeaturesSelectedListener(l);
    }
}
