/*
 * Builds an AlertDialog whose content is a ListView of entries added with addEntry. Each entry
 * records the item layout set at that moment, so setItemLayout must come before the addEntry calls
 * it should affect. create installs the list as the dialog's view and attaches the item click
 * listener only once the dialog exists, because the listener is given that dialog.
 */
package com.galrodor.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

public class ListDialogBuilder extends AlertDialog.Builder  {
  Context           context = null;
  ListDialogAdapter adapter = null;
  ListView          listView = null;
  int               itemLayout = 0;

  public ListDialogBuilder(Context context)  {
    super(context);

    this.context = context;
    adapter = new ListDialogAdapter();

    listView = new ListView(context);
    listView.setCacheColorHint(Color.TRANSPARENT);
    listView.setAdapter(adapter);
  }

  public void setItemLayout(int layout)  {
    itemLayout = layout;
  }

  @Override
  public AlertDialog create()  {
    setCancelable(true);
    setView(listView);

    // The dialog has to be created first, because the click listener takes the finished dialog.
    AlertDialog ret = super.create();

    listView.setOnItemClickListener(new ListDialogListener(ret));
    return ret;
  }

  public void addEntry(int text_id, View.OnClickListener listener)  {
    addEntry(text_id, 0, listener);
  }

  public void addEntry(int text_id, int icon_id, View.OnClickListener listener)  {
    addEntry(context.getString(text_id), icon_id, listener);
  }

  public void addEntry(CharSequence text, View.OnClickListener listener)  {
    addEntry(text, 0, listener);
  }

  /**
   * An icon_id of 0 is the value the overloads without an icon pass.
   */
  public void addEntry(CharSequence text, int icon_id, View.OnClickListener listener)  {
    ListDialogEntry entry = new ListDialogEntry();
    entry.text = text;
    entry.layoutId = itemLayout;
    entry.listener = listener;
    entry.iconId = icon_id;

    adapter.addEntry(entry);
  }
}
