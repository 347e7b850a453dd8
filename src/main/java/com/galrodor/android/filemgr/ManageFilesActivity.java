package com.galrodor.android.filemgr;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodor.android.navdroyd.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/**
 * The main class for managing files
 */ 
public class ManageFilesActivity extends SimpleFilesActivity {
	static final String LOGTAG = ManageFilesActivity.class.getSimpleName();
	
	/**
	 * The hierarchy of files/directories 
	 */
	protected FileCollection root = null;
	
	/**
	 * Stores the current position in the directory hierarchy
	 */
	protected Stack<FileCollection> path = new Stack<FileCollection>();
	
	/**
	 * the adapter for the list view
	 */
	protected FilesAdapter adapter = null;
	
	/**
	 * The list view, shows the directory content
	 */
	protected ListView listView = null;
	
	/**
	 * The header row of the current directory
	 */
	protected View headerView = null;
	
	/**
	 * The formatter for showing timestamps
	 */
	DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.SHORT );
	
	static final char REGION_SEPARATOR = '|';
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The list view must exist before updateFileStatus fills it. The selection must be read
        // first, because it decides which files are updateable.
        initListView();
        readFileSelection();
        updateFileStatus();
        // Server info is fetched only on a fresh start, not when the activity is recreated from
        // saved state.
        if( savedInstanceState == null ) {
            updateFileInfos();
        }
    }

	static final int VIEW_INDEX_MAIN = 0;
	static final int VIEW_INDEX_ADD_FILES = 1;
	
	/**
	 * Init the list view
	 */
	protected void initListView() {
		listView = new ListView( this );
		setContentView( listView );
	}
	
	/**
	 * Store the file selection to the shared preferences
	 */
	protected void writeFileSelection() {
		Editor prefs = getPreferences( MODE_PRIVATE ).edit();
		writeFileSelection( "", root, prefs );
		prefs.commit();
	}
	
	/**
	 * Helper function for writing the selection 
	 * 
	 * @param prefix prefix of the node (hierarchical string)
	 * @param node the node to store 
	 * @param prefs the shared preferences
	 */
	protected void writeFileSelection( String prefix, FileNode node, Editor prefs ) {
		if( node instanceof FileEntry ) {
			FileEntry entry = (FileEntry)node;
			String content = prefix + getString( entry.stringId );
			// Selected entries are stored as true. A deselected one is stored as false while one of
			// its files exists, since a missing key then reads back as selected; else it is removed.
			if( entry.selected ) {
				prefs.putBoolean( content, true );
			}
			else {
				prefs.remove( content );
				for( int j = 0; j < entry.files.size(); ++j ) {
					if( new File( fileFolder, entry.files.get( j ) ).exists() ) {
						prefs.putBoolean( content, false );
						break;
					}
				}
			}
		}
		else {
			FileCollection collection = (FileCollection)node;
			// Keys are built from the resource strings of the collection names, joined by
			// REGION_SEPARATOR. For example, collection "A" holding entry "B" gives "A|B", with
			// the root's name in front. The read side must build exactly the same keys.
			String ownPrefix = prefix 
							+ getString( collection.stringId ) 
							+ REGION_SEPARATOR;
			for( int i = 0; i < collection.fileNodes.size(); ++i ) {
				writeFileSelection( ownPrefix, collection.fileNodes.get( i ), prefs );
			}
		}
	}
	
	/**
	 * Read the stored file selection from the preferences 
	 */
	protected void readFileSelection() {
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		readFileSelection( "", root, prefs );
	}
	
	/**
	 * Update the list of selected files and mark the files which are either 
	 * already in the local repository or the server has newer versions
	 */
	protected void updateFileStatus() {
        fileRepository.update();
        HashSet<String> selectedFiles = resolveSelectedFiles( root );
        HashSet<String> updateableFiles = fileRepository.getUpdateableFiles( selectedFiles );
        updateFileNodes( root, updateableFiles );
        fillFileList( root );
        
        // Any navigation is dropped, and the view starts again at the root.
        path.clear();
        path.push( root );
	}
	
	/**
	 * Updates the file sizes and timestamps. Marks the files which are already loaded 
	 * or has newer versions on the server
	 * 
	 * @param node the current node (subtree) to update 
	 * @param updateable all known updateable files (global)
	 */
	protected void updateFileNodes( FileNode node, HashSet<String> updateable ) {
		// All three fields are reset first because this runs again after every selection change
		// and must not keep values from the previous pass.
		node.size = 0;
		node.updateable = false;
		node.timestamp = 0;
		
		for( int j = 0; j < node.files.size(); ++j ) {
			String filename = node.files.get( j );
            // The updateable flag here reflects only this node's own files. Subnodes set their own
            // flags in the recursion below.
            if( updateable.contains( filename ) ) {
                node.updateable = true;
            }
			FileInfo info = fileRepository.getServerFileInfo( filename );
			if( info != null ) {
				node.size += info.size;
				if( node.timestamp < info.timestamp ) {
					node.timestamp = info.timestamp;
				}
			}			
		}
		
		if( node instanceof FileCollection ) {
            FileCollection collection = (FileCollection)node;
            for( int i = 0; i < collection.fileNodes.size(); ++i ) {
            	FileNode subnode = collection.fileNodes.get( i );
            	updateFileNodes( subnode, updateable );
 				// A collection's timestamp is the newest among its own files and all subtrees, but
 				// its size stays only the size of its own files; getStatus adds the subtree sizes
 				// later.
 				if( node.timestamp < subnode.timestamp ) {
					node.timestamp = subnode.timestamp;
				}
           }
        }
	}
	
	/** 
	 * Load the last stored file selection from the preferences
	 * (helper function)
	 * 
	 * @param prefix recursively build prefix
	 * @param node the node to update
	 * @param prefs the preferences for reading from
	 */
	protected void readFileSelection( String prefix, FileNode node, SharedPreferences prefs ) {
		if( node instanceof FileEntry ) {
			FileEntry entry = (FileEntry)node;			
			String content = prefix + getString( entry.stringId );
			entry.selected = prefs.getBoolean( content, false );
            // When nothing is stored, an entry counts as selected if at least one of its files
            // already exists in fileFolder.
            if( !prefs.contains( content ) ) {
                // if one file exists in the current installation
                // it is selected by default
                for( int j = 0; j < entry.files.size(); ++j ) {
                    File file = new File( fileFolder, entry.files.get( j ) );
                    if( file.exists() ) {
                        entry.selected = true;
                        break;
                    }
                }
            }
		}
		else {
			FileCollection collection = (FileCollection)node;
			String ownPrefix = prefix 
							+ getString( collection.stringId ) 
							+ REGION_SEPARATOR;
			for( int i = 0; i < collection.fileNodes.size(); ++i ) {
				readFileSelection( ownPrefix, collection.fileNodes.get( i ), prefs );
			}
		}
	}
	
	@Override
	protected void onPause() {
		writeFileSelection();
		super.onPause();
	}
	
	/**
	 * When pressing the back button, this activity should display the 
	 * previous screen
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back first goes up one directory. At the top, if selected files are missing locally,
			// it starts an update that also removes obsolete files and finishes afterwards.
			if( path.size() > 1 ) {
				path.pop();
				fillFileList( path.peek() );
				return true;
			}
			else if( !isConsistent() ) {
				update( root, true, true );
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * fill the list view with the content of the given folder
	 * @param collection the node with the content
	 */
	public void fillFileList( FileCollection collection )
	{
		if( headerView != null ) {
            listView.removeHeaderView( headerView );
        }
        // The adapter is detached first, so the new header is added while no adapter is set and
        // then the adapter is set again.
        listView.setAdapter( null );
        
		headerView = LayoutInflater.from( this ).inflate( R.layout.file_header_row, null );
		TextView headerText = (TextView)headerView.findViewById( R.id.text );	
		headerView.setOnClickListener( new OnClickListener() {			
			@Override
			public void onClick( View v ) {
		        // This mirrors the back key, except that at the top with everything consistent it
		        // closes the activity.
		        if( path.size() > 1 ) {
					path.pop();
					fillFileList( path.peek() );
				}
                else if( !isConsistent() ) {
                    update( root, true, true );
                }
		        else {
                    finish();
                }
			}
		});
		appendCollectionContextMenu( headerView, collection );
		headerText.setText( collection.stringId );
		updateStatus( headerView, collection );
        // The header is not selectable. Its position offsets list positions by one.
        listView.addHeaderView( headerView, null, false );

		adapter = new FilesAdapter( collection );
		listView.setAdapter( adapter );
	}

	/**
	 * Return a short representation of the given data size 
	 *  
	 * @param size the data size
	 * @return a short String for showing the data size with a number and unit 
	 */
	public String formatDataSizeShort( long size ) {
		// Values are truncated, not rounded. For example, 1536 bytes shows as "1" plus the
		// kilobyte unit, and 1048575 bytes still shows in kilobytes.
		if( size < 1024 ) {
			return Long.toString( size ) + getString( R.string.bytes_short );
		}
		else if( size < 1024*1024 ) {
			return Long.toString( size / 1024 ) + getString( R.string.kbytes_short );
		}
		else {
			return Long.toString( size / (1024*1024) ) + getString( R.string.mbytes_short );
		}
	}
	
	/**
	 * Update the label displaying the size
	 * @param view the widget for displaying the sizes
	 * @param node the nodes to show the status from
	 */
	protected void updateStatus( View view, FileNode node ) {
		LongHolder fullSize = new LongHolder();
		BooleanHolder updateable = new BooleanHolder();

		long value = getStatus( node, fullSize, updateable );
		CharSequence sizeText = null; 
		if( fullSize.value > 0 ) {
			// The "selected of total" form is used only for collections with something selected.
			// For example, 512 KB of 2048 KB gives 25 percent.
			if( (node instanceof FileCollection) && (value > 0) ) {
				sizeText = getString( 
						R.string.size_label, 
						formatDataSizeShort( value ), 
						formatDataSizeShort( fullSize.value ), 
						new Integer( (int)(100 * value / fullSize.value) ) );
			}
			else {
				sizeText = formatDataSizeShort( fullSize.value );
			}
		}				
		if( node.timestamp > 0 ) {
			// The timestamp is in seconds and is scaled to milliseconds for Date.
			String timeStr = dateFormat.format( new Date( 1000 * node.timestamp ) );			
			sizeText = timeStr + " - " + sizeText;
			// Only the date part is colored green, to mark that a newer version exists for a
			// selected file.
			if( updateable.value ) {
				int timeStrLen = timeStr.length();
				SpannableString sText = new SpannableString( sizeText );
				sText.setSpan( 
						new ForegroundColorSpan( 0xff00e000 ), 0, timeStrLen, 0 );
				sizeText = sText;
			}
		}
		TextView sizeView = (TextView)view.findViewById( R.id.size );
		if( sizeText != null ) {
			sizeView.setText( sizeText );
			sizeView.setVisibility( View.VISIBLE );
		}
		else {
			sizeView.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Will be called if the file selection is changed.
	 */
	protected void selectionChanged() {
		// update the updatable states
		HashSet<String> selectedFiles = resolveSelectedFiles( root );
		HashSet<String> updateableFiles = fileRepository.getUpdateableFiles( selectedFiles );
		updateFileNodes( root, updateableFiles );
		
		adapter.notifyDataSetChanged();
		// The header shows the collection currently on top of path, not the root.
		updateStatus( headerView, path.peek() );
	}
	
	static final int CONTEXTMENU_SELECT_ALL = 1;
	static final int CONTEXTMENU_DESELECT_ALL = 2;
	
	/** 
	 * Add a context menu with certain functions:
	 * * update
	 * * select all
	 * * deselect all
	 * 
	 * @param v the view 
	 * @param collection the according collection
	 */
	protected void appendCollectionContextMenu( View v, final FileCollection collection ) {
		v.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener() {				
			@Override
			public void onCreateContextMenu(
					ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				menu.add( R.string.update )
					.setOnMenuItemClickListener( 
						new OnMenuItemClickListener() {				
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// This updates only this collection's selected files, keeps obsolete
							// files and stays in the activity.
							update( collection, false, false );
							return true;
						}
					});
				menu.add( R.string.select_all )
				.setOnMenuItemClickListener( 
					new OnMenuItemClickListener() {				
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// This changes every entry in the subtree, and then the updateable flags
						// and views are refreshed.
						setSelection( collection, true );
						selectionChanged();
						return true;
					}
				});
				menu.add( R.string.deselect_all )
				.setOnMenuItemClickListener( 
					new OnMenuItemClickListener() {				
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						setSelection( collection, false );
						selectionChanged();
						return true;
					}
				});
			}
		});
	}
	
	/**
	 * Set the file selection to all FileEntries in the collection
	 * 
	 * @param node the node where to set 
	 * @param value the value 
	 * (used for set all / clear all)
	 */
	protected void setSelection( FileNode node, boolean value ) {
		// Any node that is not a FileEntry is treated as a FileCollection. The same holds for all
		// the recursive helpers here.
		if( node instanceof FileEntry ) {
			((FileEntry)node).selected = value;
		}
		else {
			Vector<FileNode> subnodes = ((FileCollection)node).fileNodes;
			for( int i = 0; i < subnodes.size(); ++i ) {
				setSelection( subnodes.get( i ), value );
			}
		}
	}
	
	/**
	 * List adapter, defines how the view is filled from the collection
	 */
	class FilesAdapter 
	extends BaseAdapter {
		FileCollection collection = null;
		
		public FilesAdapter( FileCollection collection ) {
			this.collection = collection;
		}

        @Override
		public int getCount() {
			return collection.fileNodes.size(); 
		}

        @Override
		public Object getItem( int position ) {
			return collection.fileNodes.get( position );
		}

        @Override
		public long getItemId( int position ) {
			return position;
		}

        @Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			FileNode node = collection.fileNodes.get( position );
			if( node instanceof FileEntry ) {
				return getView( (FileEntry)node, convertView, parent );
			}
			else {
				return getView( (FileCollection)node, convertView, parent );
			}
		}

		/**
		 * Update a view for a file entry
		 * @param entry the entry to display
		 * @param convertView the current view (will be reused sometimes)
		 * @param parent the parent view (of the list)
		 */
		public View getView( final FileEntry entry, View convertView, ViewGroup parent ) 
		{
            // the check for R.id.checkbox is in the case that the same view was 
            // used for rendering a FileCollection in the past and now squeezed 
            // in for rendering a FileEntry
			if( (convertView == null) || (convertView.findViewById( R.id.checkbox ) == null) ) 
			{
				convertView = LayoutInflater.from( ManageFilesActivity.this ).inflate( R.layout.file_entry_row, null );
			}
			
			TextView textView = (TextView)convertView.findViewById( R.id.text );
			textView.setText( entry.stringId );
			
			CheckBox checkbox = (CheckBox)convertView.findViewById( R.id.checkbox );
			checkbox.setChecked( entry.selected );
			// A new listener is set on every bind, because recycled rows would otherwise toggle
			// the entry they showed before.
			convertView.setOnClickListener( new OnClickListener() {			
				@Override
				public void onClick( View v ) {
					entry.selected = !entry.selected;
					selectionChanged();
				}
			});
			
			updateStatus( convertView, entry );
			
			return convertView;
		}
		

		/**
		 * Update a view for a collection
		 * @param collection the collection to display
		 * @param convertView the current view (will be reused sometimes)
		 * @param parent the parent view (of the list)
		 */
		public View getView( final FileCollection collection, View convertView, ViewGroup parent ) 
		{
            // the check for R.id.image is in the case that the same view was 
            // used for rendering a FileEntry in the past and now squeezed 
            // in for rendering a FileCollection
			if( (convertView == null) || (convertView.findViewById( R.id.image ) == null) ) 
			{
				convertView = LayoutInflater.from( ManageFilesActivity.this ).inflate( R.layout.file_collection_row, null );
			}
			
			TextView textView = (TextView)convertView.findViewById( R.id.text );				
			convertView.setOnClickListener( new OnClickListener() {			
				@Override
				public void onClick( View v ) {						
					// The collection is pushed before it is shown, so back and the header can
					// return to the current level.
					path.push( collection );
					fillFileList( collection );
				}
			});
			textView.setText( collection.stringId );
			
			// The context menu is rebound too, so a recycled row acts on the collection it now
			// shows.
			appendCollectionContextMenu( convertView, collection );
			updateStatus( convertView, collection );
			
			return convertView;
		}

	}
	
	/**
	 * compute the following tasks for a given node:
	 * 
	 * 1. calculate how many bytes are selected to load (the files)
	 * 2. calculate how many bytes would be loaded if everything would be selected
	 * 3. determine if something can be updated
	 *
	 * @param node the root node where to compute the numbers
	 * @param fullSize the returned number of full size downloading
	 * @param updateable flag is set to true if something can be updated
	 * @return the number of currently selected data 
	 */
	protected long getStatus( 
		FileNode node, 
		LongHolder fullSize, 
		BooleanHolder updateable ) 
	{
		long result = 0; 
        if( node instanceof FileEntry ) {
			// The full size is reported even when the entry is not selected, so the parent can
			// show what selecting everything would cost.
			fullSize.value = node.size;
			FileEntry entry = (FileEntry)node; 
			if( entry.selected ) {
				updateable.value = node.updateable;
				result += node.size;
			}
			else {
				updateable.value = false;
			}
		}
		else {
			FileCollection collection = (FileCollection)node;
			LongHolder subFullSize = new LongHolder();
			BooleanHolder subUpdateable = new BooleanHolder();
			
			// Each child call overwrites subFullSize and subUpdateable, so the same holders can be
			// reused across iterations.
			fullSize.value = node.size; // currentSize in this case is the size of the collections files
			updateable.value = false;
			for( int i = 0; i < collection.fileNodes.size(); ++i ) {
				FileNode subnode = collection.fileNodes.get( i );
				result += getStatus( subnode, subFullSize, subUpdateable );
				fullSize.value += subFullSize.value;
				if( subUpdateable.value ) {
					updateable.value = true;
				}
			}
			// A collection's own files count as selected only when at least one descendant is
			// selected. For example, a collection with its own files of 100 bytes and two children
			// of 400 and 500 bytes, with only the 400 one selected, returns 500 as selected and
			// 1000 as full size.
			if( result > 0 ) {
				result += node.size;
				if( node.updateable ) {
                    updateable.value = true;
                }
			}
		}
		return result;
	}
	
	/**
	 * Check if all selected resources are available in the local repository
	 * 
	 * @return true if everything is available locally
	 */
	protected boolean isConsistent() {
		// This is consistent when every file of the selected entries, including the own files of
		// their parent collections, is available locally.
		return fileRepository.isConsistent( resolveSelectedFiles( root ) );
	}
	
	/**
	 * Check if all files in the repository with the according filenames 
	 * are part of this activity.
	 * If not, its just output to the out stream. 
	 */
	protected void checkServerConsistency() {
		HashSet<String> files = new HashSet<String>();
		collectAllFiles( root, files );
		
		int count = 0, missing = 0;
		// This reports files the repository lists that no node in the tree refers to. It only
		// prints and changes nothing.
		Iterator<String> fileIter = fileRepository.getAvailableFiles().iterator();
		while( fileIter.hasNext() ) {
			String file = fileIter.next();
			if( !files.contains( file ) ) {
				System.out.println( "Missing file: " + file );
				++missing;
			}
			++count;
		}
		System.out.println( "checked " + count + " files, " + missing + " are missing" );
	}

	/**
	 * Add all file names in the given node and its subnodes to the given collection
	 * @param node the node 
	 * @param files the result, will contain all file names in the node
	 */
	protected void collectAllFiles( FileNode node, HashSet<String> files ) {
		for( int j = 0; j < node.files.size(); ++j ) {
			files.add( node.files.get( j ) );
		}
		if( node instanceof FileCollection ) {
            FileCollection collection = (FileCollection)node;
            for( int i = 0; i < collection.fileNodes.size(); ++i ) {
            	collectAllFiles( collection.fileNodes.get( i ), files );
            }
		}
	}
	
	/**
	 * Check all files of the file entries in the given node and its subtrees.
	 * Each file which can't be found on the server will be output to the out stream.
	 * 
	 * @param node the node 
	 * @return the number of missing files 
	 */
	protected int checkServerFiles( FileNode node ) {
		// Only the files of entries are checked. The own files of collections are not included in
		// the count.
		if( node instanceof FileEntry ) {
			int missing = 0;
			FileEntry entry = (FileEntry)node;
			for( int j = 0; j < entry.files.size(); ++j ) {
				if( !checkServerFile( entry.files.get( j ) ) ) {
					++missing;
				}
			}
			return missing; 
		}
		else {
            FileCollection collection = (FileCollection)node;
            int missing = 0;
            for( int i = 0; i < collection.fileNodes.size(); ++i ) {
            	missing += checkServerFiles( collection.fileNodes.get( i ) );
            }
            return missing;
		}		
	}

	/** 
	 * Check if the given filename can be found on the server
	 * 
	 * @param file the file to check
	 * @return true if found on the server
	 */
	protected boolean checkServerFile( String file ) {
		try {
			URL url = new URL( fileURL + "/" + file );
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// A HEAD request checks for existence without downloading the body.
			connection.setRequestMethod( "HEAD" );
            if( agent != null ) {
                connection.addRequestProperty( "User-Agent", agent );
            }
			connection.connect();
			// Only status 200 counts as present. Redirects, other codes and any exception all
			// count as missing.
			if( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				return true;
			}
		}
		catch( Exception e ) {
		}
		System.out.println( "Missing file: " + file );
		return false;
	}
	
	/**
	 * Update the resources below the given collection
	 * 
	 * @param collection the collection with all selected resources
	 * @param removeObsolete true if obsolete files should be removed
	 * @param finish true if the activity should be finished afterwards
	 */
	protected void update( 
            FileCollection collection, 
            boolean removeObsolete, 
            final boolean finish ) 
	{
		HashSet<String> selectedFiles = resolveSelectedFiles( collection );
		// The base flags are always set. Bit 2 is added when obsolete files should be removed, and
		// bit 1 when the activity stays open.
		int flags = FileUpdateTask.UPDATE_FLAG_UPDATE_MISSING | FileUpdateTask.UPDATE_FLAG_UPDATE_OUTDATED;  
        if( removeObsolete ) {
            flags |= FileUpdateTask.UPDATE_FLAG_REMOVE_OBSOLETE;
        }
        if( !finish ) {
            flags |= FileUpdateTask.UPDATE_FLAG_UPDATE_FILEINFOS;
        }
		updateFiles( 
		        selectedFiles, 
		        flags, new Runnable() {				
			@Override
			public void run() {
			    // When the activity stays open, the tree status is rebuilt from the refreshed
			    // repository.
			    if( finish ) {
			        finish();
			    }
			    else {
			        updateFileStatus();
			    }
			}
		});
	}

    /**
     * Update server information 
     */
    protected void updateFileInfos() {
        HashSet<String> selectedFiles = resolveSelectedFiles( root );
        // Only flag 1 is passed here, with no removal and no finishing. The callback refreshes the
        // view once the server info is in.
        updateFiles( selectedFiles, FileUpdateTask.UPDATE_FLAG_UPDATE_FILEINFOS, new Runnable() {                
            @Override
            public void run() {
                updateFileStatus();
            }
        });
    }

    /**
	 * Collect the files of all selected entries below the given collection and its sub collections.
	 * 
	 * @param collection the collection with all relevant resources 
	 * @return a list of all relevant file names
	 */
	protected HashSet<String> resolveSelectedFiles( FileCollection collection ) {
		HashSet<String> files = new HashSet<String>();
		resolveSelectedFiles( collection, files );
		return files;
	}
	
	
	/**
	 * Collect the files of all selected entries below the given node and its sub collections.
	 * 
	 * @param node the node to check
     * @param files the list of files to be extended by the files of the given node subtree
     *
	 * @return true if the node was selected
	 */
	protected boolean resolveSelectedFiles( FileNode node, HashSet<String> files ) {
        boolean selected = false;
		if( node instanceof FileEntry ) {
			FileEntry entry = (FileEntry)node;
			selected = entry.selected;
		}
		else {
			FileCollection collection = (FileCollection)node;
			for( int i = 0; i < collection.fileNodes.size(); ++i ) {
				// Every child is visited, not just up to the first selected one, so the files of
				// all selected descendants are collected.
				if( resolveSelectedFiles( collection.fileNodes.get( i ), files ) ) {
                    selected = true;
                }
			}
		}
        // A collection counts as selected when any descendant is, and then its own files are added
        // as well, which matches how getStatus counts them.
        if( selected ) {
            for( int j = 0; j < node.files.size(); ++j ) {
                files.add( node.files.get( j ) );
            }			
		}
        return selected;
	}

}
