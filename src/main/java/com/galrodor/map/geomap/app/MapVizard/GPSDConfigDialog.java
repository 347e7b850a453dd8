/*
 * Shows a modal dialog for editing a GPSD client's host and port. When the client is a
 * GPSDClientTracker, the dialog also edits the trail length, the view tolerance and smooth
 * scrolling. open builds the form from the client's current values and then blocks in an event
 * loop. The Ok handler calls readInput, which writes the values back into the client and sets the
 * success flag that open finally returns. Cancel, or closing the window, leaves the client as it
 * was.
 */
package com.galrodor.map.geomap.app.MapVizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;

public class GPSDConfigDialog extends Dialog
{
	/**
	 * Trail lengths the trail slider chooses from. The slider holds an index into this array, not
	 * a length, so its range must stay in step with the array size.
	 */
	static final int[] TRAIL_LENGTH_MAP = { 1, 20,50,100,200,500, 1000,2000,5000, 10000 };
	
	Shell shell = null;
	Text hostText = null;
	Text portText = null;
	/**
	 * Created only when the client is a GPSDClientTracker; otherwise these stay null, and
	 * readInput never reads them.
	 */
	Slider trailLengthSlider = null;
	Slider positionToleranceSlider = null;
	
	Button smoothScrollCheck = null;
	
	GPSDClient client = null;
	/**
	 * Value returned by open, set only by readInput; Cancel does not change it.
	 */
	boolean success = false;
	
	public GPSDConfigDialog(Shell parent,GPSDClient client)
	{
		super(parent,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		this.setText("GPSD Settings");
		this.client = client;
	}


	/**
	 * Pushes the entered values into the client and reports whether that worked. A port that is
	 * not an integer, such as "abc" or an empty field, makes parseInt throw. The catch turns any
	 * exception into false, which keeps the dialog open because the Ok handler closes only on
	 * true.
	 */
	protected boolean readInput()
	{
		try
		{
			int port = Integer.parseInt(portText.getText());
			String host = hostText.getText();
			
			client.setGPSDServer(host, port);
			if (client instanceof GPSDClientTracker)
			{
				GPSDClientTracker tracker = (GPSDClientTracker) client;
				tracker.enableSmoothScrolling(smoothScrollCheck.getSelection());
				// Slider position 0..100 becomes a fraction 0.0..1.0; for example, 25 gives 0.25.
				tracker.setMapPositionTolerance(positionToleranceSlider.getSelection() / 100.0);
				// The slider position is an index, so position 3 sets a trail of 100.
				tracker.setTrailLength(TRAIL_LENGTH_MAP[trailLengthSlider.getSelection()]);
			}
			success = true;
			return true;
		}
		catch(Exception _ex)
		{
		}
		
		success = false;
		return false;
	}
	
	/**
	 * Lays the form out in a two-column grid, with a label on the left and its field on the right,
	 * prefilled from the client.
	 */
	public boolean open()
	{
		Shell parent = this.getParent();
		shell = new Shell(parent,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, false));
        GridData grid_data;
		
        grid_data = new GridData();
		Label hostLabel = new Label(shell,SWT.NONE);
		hostLabel.setText("Host:");
		hostLabel.setLayoutData(grid_data);
	
		grid_data = new GridData();
		grid_data.horizontalAlignment = SWT.FILL;
		hostText = new Text(shell,SWT.SINGLE | SWT.BORDER | SWT.LEFT);
		hostText.setText(client.getHost());
		hostText.setLayoutData(grid_data);

	
		
        grid_data = new GridData();
        Label portLabel = new Label(shell,SWT.NONE);
        portLabel.setText("Port:");
        portLabel.setLayoutData(grid_data);
	
		grid_data = new GridData();
		grid_data.horizontalAlignment = SWT.FILL;
		portText = new Text(shell,SWT.SINGLE | SWT.BORDER | SWT.LEFT);
		portText.setText(Integer.toString(client.getPort()));
		portText.setLayoutData(grid_data);
		
		if (client instanceof GPSDClientTracker)
		{
			grid_data = new GridData();
			Label trailLabel = new Label(shell,SWT.NONE);
			trailLabel.setText("Trail length:");
			trailLabel.setLayoutData(grid_data);
			
			GPSDClientTracker tracker = (GPSDClientTracker) client;
			
			grid_data = new GridData();
			grid_data.horizontalAlignment = SWT.FILL;
			trailLengthSlider = new Slider(shell,SWT.HORIZONTAL);
			trailLengthSlider.setMinimum(0);
			// With a thumb of 1, the highest selectable value is maximum minus thumb, so positions
			// run 0..9, exactly the array's indices.
			trailLengthSlider.setMaximum(TRAIL_LENGTH_MAP.length);
			trailLengthSlider.setThumb(1);
			trailLengthSlider.setIncrement(1);
			// Picks the first entry not below the current length, capped at the last index. A
			// length of 150 selects index 4 (200), and 20000 selects index 9 (10000).
			int selection = 0;
			while (selection < (TRAIL_LENGTH_MAP.length - 1) && TRAIL_LENGTH_MAP[selection] < tracker.getTrailLength())
			{
				selection++;
			}
			trailLengthSlider.setSelection(selection);
			trailLengthSlider.setLayoutData(grid_data);
			
			grid_data = new GridData();
			Label toleranceLabel = new Label(shell,SWT.NONE);
			toleranceLabel.setText("View tolerance:");
			toleranceLabel.setLayoutData(grid_data);
			
			grid_data = new GridData();
			grid_data.horizontalAlignment = SWT.FILL;
			positionToleranceSlider = new Slider(shell,SWT.HORIZONTAL);
			positionToleranceSlider.setMinimum(0);
			// Maximum 101 with thumb 1 allows 0..100, matching the division by 100 in readInput.
			// The cast truncates, so 0.257 starts at 25.
			positionToleranceSlider.setMaximum(101);
			positionToleranceSlider.setThumb(1);
			positionToleranceSlider.setIncrement(5);
			positionToleranceSlider.setSelection((int) (tracker.getMapPositionTolerance() * 100));
			positionToleranceSlider.setLayoutData(grid_data);
			
			grid_data = new GridData();
			// The checkbox has no label beside it, so it spans both columns.
			grid_data.horizontalSpan = 2;
			grid_data.horizontalAlignment = SWT.LEFT;
			smoothScrollCheck = new Button(shell,SWT.CHECK);
			smoothScrollCheck.setText("Enable smooth scrolling");
			smoothScrollCheck.setSelection(tracker.isSmoothScrollingEnabled());
			smoothScrollCheck.setLayoutData(grid_data);
		}
		
		// Both buttons sit in one row that spans the two grid columns, centred under the fields.
		Composite composite = new Composite(shell,SWT.NONE);
		grid_data = new GridData();
		grid_data.horizontalAlignment = SWT.CENTER;
		grid_data.horizontalSpan = 2;
		composite.setLayoutData(grid_data);
		composite.setLayout(new RowLayout());
		RowData row_data = new RowData(); 
		row_data.width = 80;
		Button ok = new Button(composite,SWT.NONE);
		ok.setText("Ok");
		ok.setLayoutData(row_data);
		ok.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Invalid input leaves the dialog open so the user can correct it.
				if (readInput())
					shell.close();
			}
		});
		row_data = new RowData(); 
		row_data.width = 80;
		Button cancel = new Button(composite,SWT.NONE);
		cancel.setText("Cancel");
		cancel.setLayoutData(row_data);
		cancel.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Closes without calling readInput, so the client keeps its previous settings.
				shell.close();
			}
		});
				
		shell.pack();
		shell.open();
		
		Display display = parent.getDisplay();
		// Runs the SWT event loop here so open blocks until the shell is disposed; sleep waits
		// whenever no events are pending.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}

		return success;
	}
}
