/*
 * Supplies credentials to java.net by asking the user in a modal SWT login dialog. A request can
 * arrive on any thread, so getPasswordAuthentication uses the display's syncExec to build and open
 * the dialog on the UI thread, and that call blocks until the dialog closes. The dialog runs its
 * own event loop until its shell is disposed. Ok copies both text fields into the dialog before
 * closing, while Cancel or closing the window leaves them null, and in that case the authenticator
 * returns null. The dialog is kept in a field that both threads read.
 */
package com.galrodor.map.geomap.app.MapVizard;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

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
import org.eclipse.swt.widgets.Text;

public class SWTAuthenticator extends Authenticator {

	Shell shell = null;
	PasswordDialog password_dialog = null;
	
	public SWTAuthenticator(Shell shell){
		this.shell = shell;
	}
	
	/**
	 * The method is synchronized because every request stores its dialog in the single shared
	 * field, so two requests at once would overwrite each other's dialog.
	 */
	protected synchronized PasswordAuthentication getPasswordAuthentication() {
		PasswordAuthentication auth = null;
		// syncExec returns only after the runnable ends, and the runnable ends only after the
		// dialog's event loop sees its shell disposed, so the fields below are read after the user
		// has finished.
		shell.getDisplay().syncExec(new Runnable() { 
            public void run() { 
            	password_dialog = new PasswordDialog(shell, getRequestingURL().toString());
            	password_dialog.open();
            } 
        }); 
        
        // Cancel or closing the window leaves the username unset, so null is returned and no
        // credentials are supplied.
        if(password_dialog.isValid() == false)
        	return null;
        
        auth = new PasswordAuthentication(password_dialog.getUserName(), password_dialog.getPassword().toCharArray());
		password_dialog = null;
		return auth;
	}
	
	class PasswordDialog extends Dialog{
		
		Shell shell = null;
		String url = null;
		String username = null;
		String password = null;

		Text username_text = null;
		Text password_text = null;
		
		public PasswordDialog (Shell parent, String url) {
			super (parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			setText("Login");
			this.url = url;
		}
		
		/**
		 * This must run before the shell closes, because closing the shell disposes the text
		 * widgets and their text can no longer be read.
		 */
		protected void readInput(){
			username = username_text.getText();
			password = password_text.getText();
		}
		
		/**
		 * Builds a two-column grid with label and value rows for host, realm, username and
		 * password, plus a button row spanning both columns. The host and realm come from the
		 * enclosing authenticator's current request. It always returns null; results are read
		 * through the getters.
		 */
		public Object open() {
			Shell parent = getParent ();
			shell = new Shell (parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			shell.setText(getText ());
			shell.setLayout(new GridLayout(2, false));
			GridData gd;
			
			
			Label l = new Label(shell, SWT.NONE);
			l.setText("Host:");
			gd = new GridData();
			gd.horizontalAlignment = SWT.LEFT;
			l.setLayoutData(gd);
			l = new Label(shell, SWT.NONE);
			l.setText(getRequestingHost());
			gd = new GridData();
			gd.horizontalAlignment = SWT.LEFT;
			l.setLayoutData(gd);
			
			l = new Label(shell, SWT.NONE);
			l.setText("Realm:");
			gd = new GridData();
			gd.horizontalAlignment = SWT.LEFT;
			l.setLayoutData(gd);
			l = new Label(shell, SWT.NONE);
			l.setText(getRequestingPrompt());
			gd = new GridData();
			gd.horizontalAlignment = SWT.LEFT;
			l.setLayoutData(gd);
				
			gd = new GridData();
			l = new Label(shell, SWT.NONE);
			l.setText("Username:");
			l.setLayoutData(gd);
			
			gd = new GridData();
			gd.horizontalAlignment = SWT.LEFT;
			username_text = new Text (shell, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
			username_text.setLayoutData(gd);
			
			gd = new GridData();
			l = new Label(shell, SWT.NONE);
			l.setText("Password:");
			l.setLayoutData(gd);

			gd = new GridData();
			gd.horizontalAlignment = SWT.LEFT;
			password_text = new Text (shell, SWT.BORDER | SWT.SINGLE | SWT.LEFT | SWT.PASSWORD);
			password_text.setLayoutData(gd);
			
			Composite c = new Composite(shell, SWT.NONE);
			gd = new GridData();
			gd.horizontalAlignment = SWT.CENTER;
			gd.horizontalSpan = 2;
			c.setLayoutData(gd);
			c.setLayout(new RowLayout());
			
			RowData rd;
			
			rd = new RowData();
			rd.width = 80;
			Button button = new Button (c, SWT.NONE);
			button.setText("Ok");
			button.setLayoutData(rd);
			button.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					readInput();
					shell.close();
				}
			});
			
			rd = new RowData();
			rd.width = 80;
			button = new Button (c, SWT.NONE);
			button.setText("Cancel");
			button.setLayoutData(rd);
			button.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					shell.close();
				}
			});
			
			
			shell.pack();
			shell.open();
			Display display = parent.getDisplay();
			// This nested event loop keeps the UI responsive and makes open return only once Ok,
			// Cancel or the window close has disposed the shell.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) display.sleep();
			}
			return null;
		}
		
		/**
		 * Empty fields still count as valid, because only null marks a dialog closed without Ok.
		 */
		public boolean isValid(){
			if(username != null && password != null)
				return true;
			return false;
		}
		
		public String getUserName(){
			return username;
		}
		
		public String getPassword(){
			return password;
		}
	}
	
	
}
