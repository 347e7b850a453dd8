/*
 * Static helpers for Android apps: reading the debuggable flag and the platform API level,
 * remembering in the default shared preferences whether a key has already been seen with a given
 * value, and attaching a Runnable to a dialog's cancel and negative-button actions. The checkOnce
 * methods all share that one preferences store, so a key used with both checkOnceEver and
 * checkOnceVersion would overwrite its own value. finishOnCancel is runOnCancel with a
 * FinishRunnable, so cancelling the dialog closes the activity.
 */
package com.galrodor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

public class AndroidUtils  {
  /**
   * Reads FLAG_DEBUGGABLE from this package's ApplicationInfo; if the package lookup fails it
   * prints the stack trace and returns false.
   */
  public final static boolean isDebug(Context context)  {
    PackageManager pm = context.getPackageManager();
    String pn = context.getPackageName();
    boolean debug = false;

    try  {
      ApplicationInfo pi = pm.getApplicationInfo(pn, 0);
      debug = (pi.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
    catch (PackageManager.NameNotFoundException e)  {
      e.printStackTrace();
    }

    return debug;
  }

  public final static int getVersion()  {
    // Reads Build.VERSION.SDK_INT through reflection and falls back to 3 when the field is absent
    // or can't be read.
    int version = 3;
    Class<Build.VERSION> cls = Build.VERSION.class;
    Field field = null;

    try  {
      field = cls.getField("SDK_INT");
      version = field.getInt(Build.VERSION.class);
    }
    catch (NoSuchFieldException x) { }
    catch (IllegalAccessException x) { }

    return version;
  }

  /**
   * Returns true the first time a key is seen with this value and saves it at once with commit, so
   * a second call with the same pair returns false; a new value, such as "2" after "1", returns
   * true again.
   */
  public final static boolean checkOnce(Context context, String key, String value)  {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    String pref_value = pref.getString(key, null);

    if (pref_value == null || !pref_value.equals(value))  {
      SharedPreferences.Editor editor = pref.edit();
      editor.putString(key, value);
      editor.commit();

      return true;
    }

    return false;
  }

  public final static boolean checkOnceEver(Context context, String key)  {
    return checkOnce(context, key, "1");
  }

  /**
   * Returns true once per installed versionCode; if the package lookup fails, version 0 is
   * compared and stored instead.
   */
  public final static boolean checkOnceVersion(Context context, String key)  {
    PackageManager pm = context.getPackageManager();
    String pn = context.getPackageName();
    int version = 0;

    try  {
      version = pm.getPackageInfo(pn, 0).versionCode;
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return checkOnce(context, key, Integer.toString(version));
  }

  /**
   * Makes the dialog cancelable and runs the same runnable on back-key cancel and, when
   * negative_text_id is non-zero, on the negative button; an id of 0 adds no button.
   */
  public static void runOnCancel(AlertDialog.Builder builder, int negative_text_id, final Runnable runnable)  {
    DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()  {
      public void onCancel(DialogInterface dialog)  {
        runnable.run();
      }
    };
    builder.setCancelable(true);
    builder.setOnCancelListener(cancel_listener);

    if (negative_text_id != 0)  {
      DialogInterface.OnClickListener click_listener = new DialogInterface.OnClickListener()  {
        public void onClick(DialogInterface dialog, int which)  {
          runnable.run();
        }
      };
      builder.setNegativeButton(negative_text_id, click_listener);
    }
  }

  /**
   * Same wiring as the builder overload but for a dialog that is already built, resolving the
   * button label through the dialog's own context.
   */
  public static void runOnCancel(AlertDialog dialog, int negative_text_id, final Runnable runnable)  {
    DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()  {
      public void onCancel(DialogInterface dialog)  {
        runnable.run();
      }
    };
    dialog.setCancelable(true);
    dialog.setOnCancelListener(cancel_listener);

    if (negative_text_id != 0)  {
      DialogInterface.OnClickListener click_listener = new DialogInterface.OnClickListener()  {
        public void onClick(DialogInterface dialog, int which)  {
          runnable.run();
        }
      };
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
                       dialog.getContext().getString(negative_text_id), 
                       click_listener);
    }
  }

  public static void finishOnCancel(AlertDialog.Builder builder, int negative_text_id, 
                                    Activity activity)  {
    runOnCancel(builder, negative_text_id, new FinishRunnable(activity));
  }

  public static void finishOnCancel(AlertDialog dialog, int negative_text_id, 
                                    Activity activity)  {
    runOnCancel(dialog, negative_text_id, new FinishRunnable(activity));
  }
  
  /**
   * Shows an OK/Cancel dialog in which run executes only on OK; Cancel and the back key dismiss it
   * with no action.
   */
  public static void showConfirmationDialog(Context context, String text, final Runnable run)  {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setMessage(text);
    builder.setCancelable(true);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()  {
      public void onClick(DialogInterface dialog, int id)  {
        run.run();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }
}
