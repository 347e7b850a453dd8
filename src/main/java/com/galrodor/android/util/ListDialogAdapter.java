/*
 * Entries are only appended. Each addEntry calls notifyDataSetChanged so an attached list redraws.
 * getView reuses a recycled row only when the row was inflated from the same layout.
 */
package com.galrodor.android.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * Rows of ListDialogEntry. Each row layout's root is a TextView; layout 0 means the platform's
 * simple_list_item_1, icon 0 means no icon.
 */
class ListDialogAdapter extends BaseAdapter  {
  Vector<ListDialogEntry> entries = new Vector<ListDialogEntry>();

  public void addEntry(ListDialogEntry entry)  {
    entries.add(entry);
    notifyDataSetChanged();
  }

  public int getCount()  {
    return entries.size();
  }

  public Object getItem(int position)  {
    return entries.get(position);
  }

  /**
   * The id is just the position.
   */
  public long getItemId(int position)  {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent)  {
    ListDialogEntry entry = entries.get(position);

    int layout = (entry.layoutId != 0) ? entry.layoutId : android.R.layout.simple_list_item_1;
    TextView view = (TextView)convertView;
    // The tag stores the layout id a view was inflated from. A recycled view from another layout,
    // or one with no tag, is inflated afresh.
    if (view == null || !Integer.valueOf(layout).equals(view.getTag()))  {
      view = (TextView)LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
      view.setTag(layout);
    }
    view.setText(entry.text);
    // An iconId of 0 also clears an icon left on a recycled view.
    view.setCompoundDrawablesWithIntrinsicBounds(entry.iconId, 0, 0, 0);
    return view;
  }
}
