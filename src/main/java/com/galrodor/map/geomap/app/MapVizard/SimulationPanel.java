/*
 * Builds an SWT panel of control buttons, a loop checkbox and a filename combo that drive a
 * GPS-record simulation through a GPSDClientSimulation and hand the route back and forth with a
 * RoutingPanel. Each button handler first sets mode and activeSimulation, then calls
 * updateControls, which enables widgets from a per-mode table. Start copies the routing panel's
 * endpoints and navigation config into the simulation and locks the routing panel, and stop
 * returns the endpoints and recalculates the route. Pause, resume, restart, stepping and loop
 * changes are forwarded as sendCommand calls with string arguments. The routing panel and
 * simulation setters must run before any button is pressed, because the handlers and
 * updateControls dereference them without null checks.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.geo.DoublePoint;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SimulationPanel {
  /**
   * Upper bound on the filename history in the combo; addFilenameInputToCombo drops entries at
   * indexes from this value upward.
   */
  public static final int FILENAME_INPUT_MAX_ENTRIES = 50;

  /**
   * The four values that mode can hold; each selects one branch of the enable table in
   * updateControls(boolean).
   */
  private static final int MODE_STOP      = 0;
  private static final int MODE_START     = 1;
  private static final int MODE_PAUSE     = 2;
  private static final int MODE_RESUME    = 3;

  Composite panelArea = null;
  MapPanel mapPanel = null;
  RoutingPanel routingPanel = null;

  Button startButton = null;
  Button stopButton = null;
  Button pauseButton = null;
  Button resumeButton = null;
  Button restartButton = null;

  Button bigStepBackButton = null;
  Button stepBackButton = null;
  Button stepForwardButton = null;
  Button bigStepForwardButton = null;

  Label filenameLabel = null;
  Combo filenameCombo = null;
  Button loopButton = null;
	
	private int mode = MODE_STOP;
	private GPSDClientSimulation gpsdSimulation = null;
	private Location currentPosition = null;
  /**
   * Receives every widget created in initComponents, in creation order.
   */
  private Vector controls = new Vector();

  /**
   * Route endpoints captured by startAction so that stopAction can give them back to the routing
   * panel after clearRoute.
   */
  private DoublePoint origin      = null;
  private DoublePoint destination = null;

  /**
   * Set by a successful start and cleared by stop; updateControls lets it override the start and
   * stop buttons whenever it is true.
   */
  boolean activeSimulation = false;

  public SimulationPanel(Composite parent, int style){
    initComponents(parent, style);
  }

  public void setMapPanel(MapPanel newMapPanel){
    this.mapPanel = newMapPanel;
  }

  public void setRoutePanel(RoutingPanel newRoutePanel){
    this.routingPanel = newRoutePanel;
  }

  /**
   * Reads loopButton, so this works only after the constructor has built the widgets; it shows the
   * client's current loop flag in the checkbox.
   */
  public void setGpsdSimulation(GPSDClientSimulation client){
    this.gpsdSimulation = client;
    this.loopButton.setSelection( this.gpsdSimulation.loop );
  }
	
	public Composite getComposite(){
		return this.panelArea;
	}
	
	/**
	 * Passing false leaves every widget as it is, because updateControls(false) skips all of its
	 * branches.
	 */
	public void setEnabled(boolean enabled){
		this.updateControls(enabled);
	}
	private void updateControls(){
	  this.updateControls(true);
	}

	/**
	 * In stop mode only start, the filename input and loop are enabled; start and resume modes
	 * enable stop, pause, restart and the four step buttons; pause mode enables resume instead of
	 * pause and disables stepping.
	 */
	private void updateControls(boolean enabled){
		if (enabled){
			switch (mode){
				case MODE_STOP:
					startButton.setEnabled(true);
					stopButton.setEnabled(false);
					pauseButton.setEnabled(false);
					resumeButton.setEnabled(false);
					restartButton.setEnabled(false);
					filenameLabel.setEnabled(true);
					filenameCombo.setEnabled(true);
					loopButton.setEnabled(true);
					bigStepBackButton.setEnabled(false);
					stepBackButton.setEnabled(false);
					stepForwardButton.setEnabled(false);
					bigStepForwardButton.setEnabled(false);
					break;
					
				case MODE_START:
					startButton.setEnabled(false);
					stopButton.setEnabled(true);
					pauseButton.setEnabled(true);
					resumeButton.setEnabled(false);
					restartButton.setEnabled(true);
					filenameLabel.setEnabled(false);
					filenameCombo.setEnabled(false);
					loopButton.setEnabled(true);
          bigStepBackButton.setEnabled(true);
          stepBackButton.setEnabled(true);
					stepForwardButton.setEnabled(true);
          bigStepForwardButton.setEnabled(true);
					break;
				
				case MODE_PAUSE:
					startButton.setEnabled(false);
					stopButton.setEnabled(true);
					pauseButton.setEnabled(false);
					resumeButton.setEnabled(true);
					restartButton.setEnabled(true);
					filenameLabel.setEnabled(false);
					filenameCombo.setEnabled(false);
					loopButton.setEnabled(true);
          bigStepBackButton.setEnabled(false);
          stepBackButton.setEnabled(false);
					stepForwardButton.setEnabled(false);
          bigStepForwardButton.setEnabled(false);
					break;

				case MODE_RESUME:
					startButton.setEnabled(false);
					stopButton.setEnabled(true);
					pauseButton.setEnabled(true);
					resumeButton.setEnabled(false);
					restartButton.setEnabled(true);
					filenameLabel.setEnabled(false);
					filenameCombo.setEnabled(false);
					loopButton.setEnabled(true);
          bigStepBackButton.setEnabled(true);
          stepBackButton.setEnabled(true);
          stepForwardButton.setEnabled(true);
          bigStepForwardButton.setEnabled(true);
					break;
			}

      // When a route is valid or a simulation is running, the start and stop buttons follow
      // activeSimulation instead of the mode table: for example, with activeSimulation true start
      // is disabled and stop enabled in every mode.
      if (routingPanel.isValidRoute() || activeSimulation) {

        if (this.activeSimulation) {

          this.startButton.setEnabled(false);
          this.stopButton.setEnabled(true);

        } else {

          this.startButton.setEnabled(true);
          this.stopButton.setEnabled(false);

        }

      }
		}
  }
	
	/**
	 * Stacks the children vertically with zero margins: a three-column grid of run-control
	 * buttons, a four-column grid of step buttons, the loop checkbox and the filename input. Every
	 * widget starts disabled, so nothing can be used until updateControls runs through
	 * setEnabled(true).
	 */
	public void initComponents(Composite parent, int style){
		
		panelArea = new Composite(parent, style);
		RowLayout rowLayout = new RowLayout();
		rowLayout.type = SWT.VERTICAL;
		rowLayout.marginTop = 0;
		rowLayout.marginLeft = 0;
		rowLayout.marginBottom = 0;
		rowLayout.marginRight  = 0;
		panelArea.setLayout(rowLayout);
		
    GridData gridDataButton = new GridData();
    gridDataButton.grabExcessHorizontalSpace = true;
    gridDataButton.horizontalAlignment = GridData.FILL;
    gridDataButton.verticalAlignment   = GridData.FILL;
    gridDataButton.minimumWidth = 50;
    Composite buttonArea = new Composite(panelArea,SWT.NONE);
    RowData rowDataButtons = new RowData();
    buttonArea.setLayoutData(rowDataButtons);
    GridLayout routeLayout = new GridLayout();
    routeLayout.numColumns = 3;
    routeLayout.makeColumnsEqualWidth = true;
    buttonArea.setLayout(routeLayout);
 
    startButton = new Button(buttonArea, SWT.NONE);
    startButton.setText("Start");
    // The first button uses the original GridData and the later ones get copies, since SWT expects
    // each control to have its own layout data object.
    startButton.setLayoutData(gridDataButton);
    startButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
        startAction();
      }
    });
    startButton.setEnabled(false);
    this.controls.add(startButton);

    stopButton = new Button(buttonArea, SWT.NONE);
    stopButton.setText("Stop");
    stopButton.setLayoutData(copyGridData(gridDataButton));
    stopButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
        stopAction();
      }
    });
    stopButton.setEnabled(false);
    this.controls.add(stopButton);

    restartButton = new Button(buttonArea, SWT.NONE);
    restartButton.setText("Restart");
    restartButton.setLayoutData(copyGridData(gridDataButton));
    restartButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
        restartAction();
      }
    });
    restartButton.setEnabled(false);
    this.controls.add(restartButton);

    resumeButton = new Button(buttonArea, SWT.NONE);
    resumeButton.setText("Resume");
    resumeButton.setLayoutData(copyGridData(gridDataButton));
    resumeButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
        resumeAction();
      }
    });
    resumeButton.setEnabled(false);
    this.controls.add(resumeButton);

    pauseButton = new Button(buttonArea, SWT.NONE);
    pauseButton.setText("Pause");
    pauseButton.setLayoutData(copyGridData(gridDataButton));
    pauseButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
        pauseAction();
      }
    });
    pauseButton.setEnabled(false);
    this.controls.add(pauseButton);

    GridData gridDataButton1 = new GridData();
    gridDataButton1.grabExcessHorizontalSpace = true;
    gridDataButton1.horizontalAlignment = GridData.FILL;
    gridDataButton1.verticalAlignment   = GridData.FILL;
    Composite buttonArea1 = new Composite(panelArea,SWT.NONE);
    RowData rowDataButtons1 = new RowData();
    buttonArea1.setLayoutData(rowDataButtons1);
    GridLayout routeLayout1 = new GridLayout();
    routeLayout1.numColumns = 4;
    routeLayout1.makeColumnsEqualWidth = true;
    buttonArea1.setLayout(routeLayout1);
 
    this.bigStepBackButton = new Button(buttonArea1, SWT.NONE);
    this.bigStepBackButton.setText("<<");
    this.bigStepBackButton.setLayoutData(gridDataButton1);
    // Step sizes reach the simulation as record counts: the << and >> buttons send 100, the < and
    // > buttons send 10.
    this.bigStepBackButton.setToolTipText("Step back 100 GPS Records");
    this.bigStepBackButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
        stepBackAction(100);
      }
    });
    this.bigStepBackButton.setEnabled(false);
    this.controls.add(this.bigStepBackButton);

    this.stepBackButton = new Button(buttonArea1, SWT.NONE);
    this.stepBackButton.setText("<");
    this.stepBackButton.setLayoutData(copyGridData(gridDataButton1));
    this.stepBackButton.setToolTipText("Step back 10 GPS Records");
    this.stepBackButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
        stepBackAction(10);
      }
    });
    this.stepBackButton.setEnabled(false);
    this.controls.add(this.stepBackButton);

    this.stepForwardButton = new Button(buttonArea1, SWT.NONE);
    this.stepForwardButton.setText(">");
    this.stepForwardButton.setLayoutData(copyGridData(gridDataButton1));
    this.stepForwardButton.setToolTipText("Step forward 10 GPS Records");
    this.stepForwardButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
        stepForwardAction(10);
      }
    });
    this.stepForwardButton.setEnabled(false);
    this.controls.add(this.stepForwardButton);

    this.bigStepForwardButton = new Button(buttonArea1, SWT.NONE);
    this.bigStepForwardButton.setText(">>");
    this.bigStepForwardButton.setLayoutData(copyGridData(gridDataButton1));
    this.bigStepForwardButton.setToolTipText("Step forward 100 GPS Records");
    this.bigStepForwardButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
        stepForwardAction(100);
      }
    });
    this.bigStepForwardButton.setEnabled(false);
    this.controls.add(this.bigStepForwardButton);

    loopButton = new Button(panelArea, SWT.CHECK);
    loopButton.setText("Loop Data");
    loopButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
        loopAction();
      }
    });
    loopButton.setEnabled(false);
    this.controls.add(loopButton);

    Composite inputArea = new Composite(panelArea, SWT.NONE);
    RowLayout inputLayout = new RowLayout();
    inputLayout.type   = SWT.VERTICAL;
    inputArea.setLayout(inputLayout);
    
    // Fixes the combo at 160 pixels wide.
    RowData rowData = new RowData();
    rowData.width=160;
    filenameLabel =  new Label(inputArea, SWT.NONE);
    filenameLabel.setText("Filename:");
    filenameLabel.setEnabled(false);
    this.controls.add(filenameLabel);

    filenameCombo = new Combo(inputArea, SWT.DROP_DOWN);
    filenameCombo.setLayoutData(rowData);
    filenameCombo.setEnabled(false);
    this.controls.add(filenameCombo);
	}

  /**
   * Acts only when the routing panel reports a valid route. Mode and controls are updated before
   * the simulation is configured, and the typed filename is moved to the front of the history.
   */
  private void startAction(){
    if(routingPanel.isValidRoute()) {

      this.mode = MODE_START;
      this.activeSimulation = true;
      this.updateControls();

      String filename = filenameCombo.getText();
      this.addFilenameInputToCombo(filename);

      boolean loop = this.loopButton.getSelection();
      
      origin      = this.routingPanel.routeStart;
      destination = this.routingPanel.routeEnd;

      // Without a destination the simulation is disabled and routing is re-enabled, while mode
      // stays MODE_START and activeSimulation stays true.
      if (destination != null) {

        // The navigation config is copied before clearRoute runs on the routing panel.
        this.gpsdSimulation.navConfig = this.routingPanel.getCurrentNavigationConfig();

        this.routingPanel.clearRoute();

        // An origin is optional and only the destination is required.
        if (this.origin != null) {
          this.gpsdSimulation.setOrigin(this.origin.x, this.origin.y);
        }

        this.gpsdSimulation.setDestination(this.destination.x, this.destination.y);
        this.gpsdSimulation.setFilename(filename);
        this.gpsdSimulation.loop = loop;

        // The simulation is enabled only after its origin, destination, filename and loop flag are
        // set.
        this.gpsdSimulation.setEnabled(true);

        this.routingPanel.setEnabled(false);

      } else {

        this.gpsdSimulation.setEnabled(false);
        this.routingPanel.setEnabled(true);

      }

    }
  }

  /**
   * Returns the captured origin and destination to the routing panel and asks it to recalculate,
   * so the route is back in place after the simulation ends.
   */
  private void stopAction(){
    this.mode = MODE_STOP;
    this.activeSimulation = false;
    this.updateControls();
    filenameLabel.setEnabled(true);
    filenameCombo.setEnabled(true);

    this.gpsdSimulation.setEnabled(false);

    this.routingPanel.setEnabled(true);

    this.routingPanel.setOrigin(this.origin);
    this.routingPanel.setDestination(this.destination);

    this.routingPanel.calculateRoute();
  }

  /**
   * Pause and resume send no argument, so null is passed as the command parameter.
   */
  private void pauseAction(){
    this.mode = MODE_PAUSE;
    this.updateControls();

    this.gpsdSimulation.sendCommand(GPSDClientThread.CMD_PAUSE, null);

  }

  private void resumeAction(){
    this.mode = MODE_RESUME;
    this.updateControls();

    this.gpsdSimulation.sendCommand(GPSDClientThread.CMD_RESUME, null);

  }

  /**
   * Puts mode back to MODE_START so that pause and stepping are enabled again after a pause.
   */
  private void restartAction(){
    this.mode = MODE_START;
    this.updateControls();

    this.gpsdSimulation.sendCommand(GPSDClientThread.CMD_RESTART, null);

  }

  /**
   * Mode is not changed here; updateControls only reapplies the current mode's table before the
   * step command is sent.
   */
  private void stepBackAction(int records){
    this.updateControls();

    this.gpsdSimulation.sendCommand(GPSDClientThread.CMD_STEP_BACK, String.valueOf(records));

  }

  private void stepForwardAction(int records){
    this.updateControls();

    this.gpsdSimulation.sendCommand(GPSDClientThread.CMD_STEP_FORWARD, String.valueOf(records));

  }

  /**
   * Updates the client's loop field and also sends CMD_LOOP with "true" or "false", so that a
   * running simulation is told about the change.
   */
  private void loopAction(){
    this.gpsdSimulation.loop = this.loopButton.getSelection();

    this.gpsdSimulation.sendCommand(GPSDClientThread.CMD_LOOP, Boolean.toString(this.gpsdSimulation.loop));

  }

  /**
   * Null or empty input is ignored. An existing entry is removed and re-added at index 0, so there
   * are no duplicates and the newest entry comes first. For example, adding a new name to 50
   * entries gives 51, and the loop removes index 50, leaving 50.
   */
  private void addFilenameInputToCombo(String input){
    if (input != null && input.length() != 0) {

      if (this.filenameCombo.indexOf(input) >= 0) {
        this.filenameCombo.remove(input);
      }

      this.filenameCombo.add(input,0);
      this.filenameCombo.select(0);

      while (this.filenameCombo.getItemCount() > FILENAME_INPUT_MAX_ENTRIES) {

        this.filenameCombo.remove(FILENAME_INPUT_MAX_ENTRIES);

      }
    }
  }

  /**
   * Copies only the alignments, the grab flags and minimumWidth; every other GridData field takes
   * its default.
   */
  private static GridData copyGridData(GridData src){
    GridData copy = new GridData(src.horizontalAlignment, src.verticalAlignment,
        src.grabExcessHorizontalSpace, src.grabExcessVerticalSpace);
    copy.minimumWidth = src.minimumWidth;
    return copy;
  }
}
