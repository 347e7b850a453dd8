/*
 * An address search box that auto-completes typed text with names looked up through the
 * application's map component and reports the chosen name to listeners. Once enough characters are
 * typed, AddressCompletionFilter runs on a worker thread. It sends the text through the shared
 * NameTask to findNames and blocks until the names arrive. publishResults then fills the adapter's
 * array, which getView renders as rows. Picking a complete entry hides the keyboard, calls the
 * name listener and, if one is set, looks up features to report a point. Picking a partial entry
 * filters again, and each new filtering run first aborts the previous one through the task's abort
 * flag so stale results are dropped.
 */
package com.galrodor.android.droyd;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.android.navdroyd.R;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.OnFeaturesListener;
import com.galrodor.map.geomap.gui.OnNamesListener;
import com.galrodor.map.geomap.util.thread.AsyncBoolean;

import java.util.Hashtable;

public class SearchText extends AutoCompleteTextView {
    public interface OnNameSelectedListener {
        void onNameSelected(Name name);
    }
    public interface OnFeaturesSelectedListener {
        void onFeaturesSelected(String name_result, double lon, double lat, Feature[] features);
    }

    /**
     * Updated only for edits that are not completions, so a picked completion does not overwrite
     * it; it is copied to lastSelectedPattern when an entry is picked.
     */
    protected CharSequence lastEdited = null;
    /**
     * Non-null only from an entry pick until the next user edit; revertToLastInput puts it back
     * into the field.
     */
    protected CharSequence lastSelectedPattern = null;
    OnNameSelectedListener nameListener = null;
    OnFeaturesSelectedListener featuresListener = null;
    MapComponentAndroid map_component = null;
    private AddressInputAdapter inputAdapter;
    boolean isNonEditable = false;
    /**
     * Tracks the current color state so setTextColorError calls setTextColor only when the state
     * actually changes.
     */
    boolean textError = false;
    static final String PINCAT_SEARCH = ".search";
    /**
     * Optional prefix for lookups; when set, the filter sends it joined to the typed text with
     * '='.
     */
    private String completionPath;
    /**
     * Null until waitForAutoComplete creates it; publishResults fills and notifies it only while
     * it is non-null.
     */
    Hashtable<String, String> testResult = null;

    public SearchText(Context context) {
        this(context, null);
    }

    public SearchText(final Context context, AttributeSet attr) {
        super(context, attr);
        // Filtering starts once the text has two characters; revertToLastInput and
        // setTextNoAutoComplete both depend on this threshold.
        setThreshold(2);
        // Casts the application context, so the widget works only inside a DroydApplication.
        map_component = ((DroydApplication)context.getApplicationContext()).getMapComponent();
        inputAdapter = new AddressInputAdapter();
        setAdapter(inputAdapter);

        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                revertToLastInput();
            }
        });
        setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter_view, View view, int position, long id) {
                // Entries with ids_num 0 are shown with a trailing '...'; clicking one starts a
                // new filtering of the current text instead of a selection.
                Name selection = (Name) inputAdapter.getItem(position);
                // Set for both kinds of entry, so a later click on the field can bring back the
                // text from before the completion replaced it.
                lastSelectedPattern = lastEdited;
                if (selection.ids_num != 0) {
                    showSoftInput(false);
                    nameSelected(selection);
                } else {
                    performFiltering(getText(), 0);
                }
            }
        });
    }

    public void showSoftInput(boolean value) {
        InputMethodManager im =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (value)
            im.showSoftInput(SearchText.this, 0);
        else
            im.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Calls the name listener first, then, if a features listener is set, asks the map component
     * for the name's features and reports an interior point of the first one; nothing is reported
     * when no features come back or no interior point is found.
     */
    protected void nameSelected(final Name name) {
        if (nameListener != null)
            nameListener.onNameSelected(name);
        if (featuresListener != null) {
            map_component.findFeatures(name, 1, new OnFeaturesListener() {
                @Override
                public void onFeatures(Feature[] features) {
                    if (features == null || features.length == 0)
                        return;
                    final DoublePoint p = new DoublePoint();
                    if (GeometryUtils.getInteriorPoint(features[0].shape, p)) {
                        // For example name 'Main St' with extension 'Springfield' gives 'Main St
                        // Springfield'; without an extension only the name is used.
                        final String s = (name.nameExtension != null)
                                ? name.name + " " + name.nameExtension : name.name;
                        // The interior point's x is passed as longitude and y as latitude.
                        featuresListener.onFeaturesSelected(s, p.x, p.y, features);
                    }
                }
            });
        }
    }

    public void setOnNameSelectedListener(OnNameSelectedListener l) {
        nameListener = l;
    }
    public void setOnFeaturesSelectedListener(OnFeaturesSelectedListener l) {
        featuresListener = l;
    }

    /**
     * Clearing the text also resets lastSelectedPattern through onTextChanged; the listener gets
     * null to signal that nothing is selected.
     */
    public void clear() {
        setText("");
        if (nameListener != null)
            nameListener.onNameSelected(null);
    }

    /**
     * With the threshold of 2: after a pick, the earlier pattern is restored with the cursor at
     * its end; with no pick, text 'Ab' reopens the drop-down while 'A' does nothing.
     */
    public void revertToLastInput() {
        final CharSequence pattern = lastSelectedPattern;
        if (pattern != null) {
            setText(pattern);
            setSelection(pattern.length());
        } else if (getText().length() >= getThreshold()) {
            showDropDown();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Text written by a picked completion is skipped here, so lastEdited is not replaced by
        // the chosen name.
        if (! isPerformingCompletion()) {
            lastEdited = getText();
            lastSelectedPattern = null;
        }
    }

    public void setTextNoAutoComplete(CharSequence text) {
        // raise the threshold so that replacing the text does not start a completion
        final int t = getThreshold();
        // At Integer.MAX_VALUE no text is long enough to filter, so replaceText triggers no
        // lookup; the old threshold is restored right after.
        setThreshold(Integer.MAX_VALUE);
        replaceText(text);
        setThreshold(t);
    }
    public void setCompletionBasePath(String p) {
        completionPath = p;
    }

    /**
     * Adapter and filter share one NameTask, whose abort flag lets SearchText.performFiltering
     * cancel a lookup that is still in progress.
     */
    private class AddressInputAdapter extends BaseAdapter implements Filterable {
        Object[] mObjects = null;
        NameTask task = new NameTask();
        AddressCompletionFilter filter =  new AddressCompletionFilter();
        public AddressInputAdapter() {}

        public void stopFilter() {
            task.abort = true;
        }

        public int getCount() {
            return (mObjects != null) ? mObjects.length : 0;
        }

        public Object getItem(int position) {
            // Returns null for positions past the current results, including when no results have
            // been published yet.
            if (mObjects != null && mObjects.length > position) {
                return mObjects[position];
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the row view handed in by the list and inflates the line layout only when
            // none is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.autocomplete_line, null);
            }
            TextView text1View = (TextView) convertView.findViewById(android.R.id.text1);
            TextView text2View = (TextView) convertView.findViewById(android.R.id.text2);
            if (mObjects != null && position < mObjects.length) {
                Name name = (Name) mObjects[position];
                if (name.ids_num == 0) {
                    text1View.setText(name.name + "...");
                } else {
                    text1View.setText(name.name);
                }
                if (name.nameExtension != null) {
                    text2View.setVisibility(View.VISIBLE);
                    text2View.setText(name.nameExtension);
                } else {
                    // The second line is hidden when there is no extension, so a reused row does
                    // not keep an old one.
                    text2View.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        public Filter getFilter() {
            return filter;
        }

        private class AddressCompletionFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = null;
                if (constraint == null || constraint.length() == 0) {
                    return results;
                }
                // Reset before the lookup, so only an abort raised while this run waits discards
                // its result.
                task.abort = false;
                if (constraint == null) {
                    results = null;
                } else {
                    String path;
                    if (completionPath != null) {
                        // For example base path 'p' and input 'Ma' give 'p=Ma'; without a base
                        // path the input itself is the path.
                        path = completionPath + '=' + constraint;
                    } else {
                        path = (String)constraint;
                    }
                    final FilterResults result =  new FilterResults();
                    final AsyncBoolean flag = new AsyncBoolean(false);
                    task.path = path;
                    // At most 10 names are requested per lookup.
                    task.maxNames = 10;

                    if (task.abort) {
                        results = null;
                    } else {
                        map_component.findNames(task,new OnNamesListener() {
                            public void onNames(Name[] names)  {
                                result.values = names;
                                result.count = names.length;
                                flag.setValue(true);
                            }
                        });
                        // block the filter thread until the names arrive
                        try {
                            flag.waitForValue(true);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A newer filtering run called stopFilter in the meantime, so this result
                        // belongs to old text and is dropped.
                        if (task.abort) {
                            results = null;
                        } else {
                            results = result;
                        }
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null results, from empty input or an aborted lookup, clear the list; a non-null
                // empty array turns the text red because nothing matched.
                mObjects = (results != null) ? (Object[])results.values : null;
                if (mObjects != null && mObjects.length == 0) {
                    setTextColorError(true);
                } else {
                    setTextColorError(false);
                }
                notifyDataSetChanged();
                // Records the time and each name under 'Name-0', 'Name-1' and so on, then wakes
                // the thread waiting in waitForAutoComplete.
                if (testResult != null && mObjects != null) {
                    synchronized (testResult) {
                        testResult.put("time", Long.toString(System.currentTimeMillis()));
                        for (int i = 0; i < mObjects.length ; i++) {
                            testResult.put("Name-" + i, mObjects[i].toString());
                        }
                        testResult.notify();
                    }
                }
            }
        }
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        inputAdapter.stopFilter();
        super.performFiltering(text, keyCode);
    }

    public void setTextColorError(boolean is_error) {
        if (textError != is_error) {
            setTextColor((is_error) ? Color.RED : Color.BLACK);
            textError = is_error;
        }
    }

    /**
     * Replaces the result map and blocks the caller until publishResults stores a 'time' entry, so
     * it must not be called on the UI thread that delivers those results; if interrupted, it
     * returns the map as filled so far.
     */
    public Hashtable<String, String> waitForAutoComplete() {
        testResult = new Hashtable<String, String>();
        try {
            synchronized (testResult) {
                while (!testResult.containsKey("time")) {
                    testResult.wait();
                }
            }
        } catch (InterruptedException ex)  { }
        return testResult;
    }
}
