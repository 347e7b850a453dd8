/*
 * Runnable that finishes the given activity, used as a dialog cancel action.
 */
package com.galrodor.android.util;

import android.app.Activity;

public class FinishRunnable implements Runnable  {
  Activity activity = null;

  public FinishRunnable(Activity a)  {
    activity = a;
  }

  public void run()  {
    activity.finish();
  }
}
