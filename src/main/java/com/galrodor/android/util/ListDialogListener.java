package com.galrodor.android.util;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * Dismisses the dialog, then calls the clicked entry's listener with the row view.
 */
class ListDialogListener implements AdapterView.OnItemClickListener  {
  AlertDialog dialog;

  public ListDialogListener(AlertDialog dialog)  {
    this.dialog = dialog;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {
    dialog.dismiss();

    ListDialogEntry entry = (ListDialogEntry)parent.getItemAtPosition(position);
    if (entry.listener != null)
      entry.listener.onClick(view);
  }
}
