/*
 * Drives file updates from an activity: updateFiles builds a task from the folder, URL and
 * offline-link fields, startUpdateTask attaches the shared fileUpdateListener and runs it, and the
 * listener turns each DialogContent the task reports into a prompt, a progress bar or no dialog.
 * Answers in the prompt go back to the task through setUserResult, while cancel buttons and back
 * presses cancel it. When the task ends or is cancelled, onUpdateFinished runs at once, or after
 * an error message is dismissed. updateDialog and progressDialog are always cleared together, so a
 * null updateDialog tells the listener to build a new dialog.
 */
package com.galrodor.android.filemgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;
import java.util.HashSet;

/**
 * Activity that runs one FileUpdateTask at a time and shows its prompt or progress dialog. A
 * running task and its finish callback are handed to the next instance across a configuration
 * change instead of being restarted.
 */
public class SimpleFilesActivity extends Activity
{
	/**
	 * fileFolder is read in onCreate to build the repository, so it must hold a path by then; it
	 * also goes, with tmpFolder and fileURL, into every task built by updateFiles.
	 */
	protected String fileFolder = null;
	protected String tmpFolder = null;
	protected String fileURL = null;
	protected String agent = null;

	/**
	 * Every dialog button checks this for null, because it can be cleared while a dialog is still
	 * on screen.
	 */
	protected FileUpdateTask updateTask = null;
	/**
	 * The dialog now on screen; progressDialog refers to the same object only when it is a
	 * progress bar, so progress values never reach a prompt.
	 */
	protected Dialog updateDialog = null;
	protected ProgressDialog progressDialog = null;

	/**
	 * Copied into each task that updateFiles builds.
	 */
	protected int offlineLinkType = 0;
	protected String offlineURL = null;
	
	/**
	 * Moves to the next instance together with the task on a configuration change.
	 */
	protected Runnable onUpdateFinished = null;

	protected FileRepository fileRepository = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// create the fileRepository
		fileRepository = new FileRepository(new File(fileFolder));

		// get the update task and its finish callback if present
		Object[] retained = (Object[]) getLastNonConfigurationInstance();
		// A retained value from this class is the two-element array built in
		// onRetainNonConfigurationInstance: slot 0 holds the task and slot 1 its callback.
		updateTask = retained != null ? (FileUpdateTask) retained[0] : null;
		if (updateTask != null)
		{
			onUpdateFinished = (Runnable) retained[1];
			// Reattaching the listener makes the task's later reports reach this instance's
			// dialogs instead of the destroyed one.
			updateTask.setListener(fileUpdateListener);
		
			// show the corresponding dialog
			showUpdateDialog(updateTask.getDialogContent());
		}
	}

	@Override
	protected void onDestroy()
	{
		dismissUpdateDialog();

		// A task still held here was not handed over, so it is detached before being cancelled,
		// and no callback reaches this activity while it is torn down.
		if (updateTask != null)
		{
			updateTask.setListener(null);
			updateTask.cancel(true);
			updateTask = null;
		}
		
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		Object result = null;
		if (updateTask != null)
		{
			// The task and its finish callback move to the next instance. Detaching it here and
			// nulling the field keeps the onDestroy that follows from cancelling it.
			updateTask.setListener(null);
			result = new Object[] { updateTask, onUpdateFinished };
			updateTask = null;
		} else
		{
			result = super.onRetainNonConfigurationInstance();
		}
		return result;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Brings the current dialog back each time the window regains focus.
		if (hasFocus && updateDialog != null)
		{
			updateDialog.show();
		}
	}

	protected void dismissUpdateDialog()
	{
		if (updateDialog != null)
		{
			updateDialog.dismiss();
		}
		// Cleared even when nothing was shown, so the next non-empty content builds a fresh
		// dialog.
		updateDialog = null;
		progressDialog = null;
	}
	
	/**
	 * Builds a new dialog matching the content type; any type other than prompt or progress
	 * dismisses the current dialog instead.
	 */
	protected void showUpdateDialog(FileUpdateTask.DialogContent dialog_content)
	{
		// create the dialog (if needed); type 2 is a prompt, type 1 a progress bar
		if (dialog_content.type == FileUpdateTask.DialogContent.TYPE_QUERY_USER)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(dialog_content.text);
			builder.setCancelable(true);
			builder.setPositiveButton(dialog_content.button1,
				new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// button1 answers 1 and button2 answers 2; button2 exists only when the
					// content supplies its label.
					if (updateTask != null) updateTask.setUserResult(1);
				}
			});
			if (dialog_content.button2 != null)
			{
				builder.setNeutralButton(dialog_content.button2,
					new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						if (updateTask != null) updateTask.setUserResult(2);
					}
				});
			}
			// Cancel and back both cancel the task rather than answer it.
			builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (updateTask != null) updateTask.cancel(true);
				}
			});
			builder.setOnCancelListener(
				new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if (updateTask != null) updateTask.cancel(true);
				}
			});
			updateDialog = builder.create();
			updateDialog.show();
		} else if (dialog_content.type == FileUpdateTask.DialogContent.TYPE_PROGRESS)
		{
			ProgressDialog pbarDialog = new ProgressDialog(this);
			pbarDialog.setCancelable(true);
			pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pbarDialog.setMessage(dialog_content.text);
			// A placeholder range until the first progress report sets the real maximum through
			// the listener.
			pbarDialog.setMax(1);
			pbarDialog.hide();
			pbarDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
				new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (updateTask != null) updateTask.cancel(true);
				}
			});
			pbarDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if (updateTask != null) updateTask.cancel(true);
				}
			});
	
			// Both fields point at one dialog, so dismissUpdateDialog and the dismiss listener
			// clear them together.
			progressDialog = pbarDialog;
			updateDialog = pbarDialog;
			updateDialog.show();
		} else
		{
			dismissUpdateDialog();
		}

		if (updateDialog != null)
		{
			updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					// Only the current dialog clears the fields, so a late dismiss of an older
					// dialog cannot wipe the references to a newer one.
					if (dialog == updateDialog)
					{
						updateDialog = null;
						progressDialog = null;
					}
				}
			});
		}
	}

	/**
	 * Shows an OK-only message; onDismiss runs however the dialog closes, whether by OK or by
	 * back.
	 */
	protected void showMessage(String error, final Runnable onDismiss)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		if (onDismiss != null)
		{
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					onDismiss.run();
				}
			});
		}
		dialog.show();
	}
	
	FileUpdateTask.Listener fileUpdateListener = new FileUpdateTask.Listener()
	{
		public void dialogContentChanged(FileUpdateTask.DialogContent dialog_content)
		{
			if (dialog_content.type == FileUpdateTask.DialogContent.TYPE_NONE)
			{
				// dismiss dialog
				dismissUpdateDialog();
			} else
			{
				// A dialog is built only when none is held, so repeated progress reports update
				// one bar instead of stacking dialogs.
				if (updateDialog == null)
				{
					showUpdateDialog(dialog_content);
				}
				
				if (dialog_content.type == FileUpdateTask.DialogContent.TYPE_PROGRESS)
				{
                    if (progressDialog != null)
                    {
                        progressDialog.setMessage(dialog_content.text);
            	        // The maximum is set before the progress value so a value above the old
            	        // maximum is not clipped, e.g. progress 5 after the initial maximum of 1.
            	        progressDialog.setMax(dialog_content.maxProgress);
                        progressDialog.setProgress(dialog_content.progress);
                    }
				}
			}
		}

		public void onCanceled()
		{
			if (onUpdateFinished != null)
			{
				onUpdateFinished.run();
			}
		}

		public void onFinished(String errormessage)
		{
			// With an error the callback waits until the message is dismissed; without one it runs
			// immediately.
			if (errormessage != null)
			{
				showMessage(errormessage, onUpdateFinished);
			} else
			{
				if (onUpdateFinished != null)
				{
					onUpdateFinished.run();
				}
			}
		}
	}

	;
	public void startUpdateTask(FileUpdateTask task, Runnable onFinished)
	{
		// The previous task is cancelled and detached first so only the new task drives the
		// dialogs; its callback is then replaced by onFinished.
		if (updateTask != null)
		{
			updateTask.cancel(true);
			updateTask.setListener(null);
		}
		
		updateTask = task;
		updateTask.setListener(fileUpdateListener);
		
		onUpdateFinished = onFinished;
		
		// start the task
		updateTask.execute();
	}

	public void updateFiles(HashSet<String> requiredFiles, int repositoryFlag, Runnable onFinished)
	{
		// This local shadows the field; the field is set only inside startUpdateTask.
		FileUpdateTask updateTask = new FileUpdateTask(getApplication(), repositoryFlag, fileFolder, tmpFolder, fileURL);
		updateTask.setOfflineLinkType(offlineLinkType);
		updateTask.setOfflineURL(offlineURL);
		updateTask.setRequiredFiles(requiredFiles);		
		
		startUpdateTask(updateTask, onFinished);
	}
}
