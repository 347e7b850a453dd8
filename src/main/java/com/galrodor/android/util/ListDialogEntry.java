/*
 * Holds one list-dialog row: text, item layout, icon and click listener.
 */
package com.galrodor.android.util;

import android.view.View;

class ListDialogEntry  {
  CharSequence text;
  int          layoutId;
  int          iconId;
  View.OnClickListener listener;

}
