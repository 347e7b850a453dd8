/*
 * Stores user pins in a SQLite file and mirrors each one as a point feature in this loader's
 * feature collection. The constructor opens the file or creates it with pin and category tables.
 * initFeatures then rebuilds the collection from the pin rows. Pin changes go through modifyPin
 * and removePin, which write the database, update the collection and fire a modified event. If no
 * database could be opened, db stays null: the query methods return null or -1 and the modifying
 * ones do nothing.
 */
package com.galrodor.android.droyd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoaderEvent;
import com.galrodor.map.geomap.feature.loader.FeatureLoaderSimple;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;

import java.io.File;

public class PinDatabase extends FeatureLoaderSimple {
	
	public static final String FEATURE_TYPE = "pin";
	public static final String PROPERTY_LABEL = "label";

	private static final String LOGTAG = PinDatabase.class.getSimpleName();
	
	public static final String COL_ID = "ROWID";
	public static final String COL_LABEL = "label";
	public static final String COL_NOTE = "note";
	public static final String CATEGORY_DEFAULT = "default";
	
	SQLiteDatabase db = null;

	public PinDatabase(File basePath) {
		super(new FeatureCollection("pinDatabase"));
		if (!basePath.isDirectory() && !basePath.mkdirs())
			Log.i(LOGTAG,"unable to create pin database in folder "+basePath);
		else {
			File dbFile = new File(basePath,"pin.sqlite");
			String dbPath = dbFile.getPath();
			if (dbFile.exists()) {
				try {
					db = SQLiteDatabase.openDatabase(dbPath,null,SQLiteDatabase.OPEN_READWRITE);
					Log.i(LOGTAG,"opened pin database "+dbFile);
				}
				catch (Exception e) {
					Log.i(LOGTAG,"error when opening pin database "+dbFile,e);
				}
			}
			// When an existing file cannot be opened, it is renamed with its modification time in
			// the name, so a fresh database can be created at the same path without losing the old
			// data.
			if (db == null) {
				if (dbFile.exists()) {
					String bakPath = dbFile.getPath()+"."+dbFile.lastModified()+".bak";
					Log.i(LOGTAG,"saving pin database backup at "+dbFile);
					dbFile.renameTo(new File(bakPath));
				}
				
				try {
					db = SQLiteDatabase.openOrCreateDatabase(dbFile,null);
					db.execSQL("CREATE TABLE pin (label TEXT,note TEXT,cat INTEGER,icon TEXT,time DATE,lon REAL,lat REAL,scale REAL)");
					db.execSQL("CREATE TABLE category (name TEXT UNIQUE,icon TEXT)");
					Log.i(LOGTAG,"created new pin database "+dbFile);
				}
				catch (Exception e) {
					Log.i(LOGTAG,"unable to create pin database "+dbFile,e);
				}
			}
		}
		initFeatures();
	}

	public void initFeatures() {
		if (db != null) {
			// The collection is cleared first, so calling this again reloads the pins instead of
			// duplicating them.
			collection.clear();
			Cursor cursor = db.query("pin",new String[] {COL_ID,COL_LABEL,"lon","lat"}, null, null, null, null, null);
			try {
			while (cursor.moveToNext()) {
				Feature feature = new Feature();
				feature.type = FEATURE_TYPE;
				feature.id = cursor.getLong(0);
				feature.properties = new ArrayPropertySet(new String[] {PROPERTY_LABEL,cursor.getString(1)});
				feature.shape = new DoublePointShape(cursor.getDouble(2),cursor.getDouble(3));
				collection.addFeature(feature);
			}
			}
			finally {
				cursor.close();
			}
		}
	}
	
	public Cursor getCursor(boolean forAdapter, String... columns) {
		if (db == null)
			return null;
		else {
			if (forAdapter) {
				// Android's CursorAdapter needs a column named _id, so the row id is exposed under
				// that alias ahead of the requested columns.
				String columnsList = "SELECT ROWID AS _id";
				for (int i = 0; i < columns.length; i++)
					columnsList += ","+columns[i];
				columnsList += " FROM pin";
				return db.rawQuery(columnsList, null);
			}
			else
				return db.query("pin",columns,null,null,null,null,null);
		}
	}
	
	public Cursor getCursor(String... columns) {
		return getCursor(false,columns);
	}
	
	public SQLiteDatabase getSQLiteDatabase() {
		return db;
	}
	
	public String getCategoryString(long key) {
		if (db == null)
			return null;
		else {
			Cursor cursor = db.query("category",new String[] {"name"},COL_ID+"='"+key+"'",null,null,null,null);
			try {
			if (cursor.moveToFirst())
				return cursor.getString(0);
			else
				return null;
			}
			finally {
				cursor.close();
			}
		}
	}
	
	public long getCategoryKey(String name) {
		if (db == null)
			return -1L;
		else {
			// String.valueOf turns a null name into the text "null", so a null lookup searches for
			// that literal name.
			Cursor cursor = db.query("category",new String[] {COL_ID},"name=?",new String[] {String.valueOf(name)},null,null,null);
			try {
			if (cursor.moveToFirst())
				return cursor.getLong(0);
			else
				return -1L;
			}
			finally {
				cursor.close();
			}
		}
	}
	
	public long getCreateCategoryKey(String name) {
		if (db == null)
			return -1L;
		else {
			long key = getCategoryKey(name);
			if (key < 0) {
				// The category name column is UNIQUE. The key is read back by name after the
				// insert, because execSQL returns no row id.
				db.execSQL("INSERT INTO category VALUES (?,?)",new Object[] {String.valueOf(name),null});
				key = getCategoryKey(name);
			}
			return key;
		}
	}
	
	public PinRecord getPin(long pinId) {
		if (db == null)
			return null;
		else {
			// Selecting all columns returns them in table order (label, note, cat, icon, time,
			// lon, lat, scale), which the index-based reads below depend on. ROWID is not among
			// them, so the id is taken from the argument.
			Cursor cursor = db.query("pin",null,COL_ID+" = "+pinId,null,null,null,null);
			try {
			if (cursor.moveToFirst()) {
				PinRecord result = new PinRecord();
				result.id = pinId;
				result.label = cursor.getString(0);
				result.note = cursor.getString(1);
				result.category = getCategoryString(cursor.getLong(2));
				result.icon = cursor.getString(3);
				result.time = cursor.getLong(4);
				result.lon = cursor.getDouble(5);
				result.lat = cursor.getDouble(6);
				result.scale = cursor.getDouble(7);
				return result;
			}
			else
				return null;
			}
			finally {
				cursor.close();
			}
		}
	}
	
	public void modifyPin(PinRecord pin) {
		if (db != null) {
			// A pin without a category is filed under the default category, which is created on
			// first use.
			long catKey = getCreateCategoryKey(pin.category != null ? pin.category : CATEGORY_DEFAULT);
			
			ContentValues values = new ContentValues();
			values.put("label",pin.label);
			values.put("note",pin.note);
			values.put("cat",catKey);
			values.put("icon",pin.icon);
			values.put("time",pin.time);
			values.put("lon",pin.lon);
			values.put("lat",pin.lat);
			values.put("scale",pin.scale);
			// An id of -1 marks a new pin, and the id the insert returns is written back into the
			// record so the caller can refer to the new row.
			if (pin.id == -1)
				pin.id = db.insert("pin",null,values);
			else
				db.update("pin",values,COL_ID+" = "+pin.id,null);
			
			/* add pin to feature collection */
			Feature feature = new Feature();
			feature.type = FEATURE_TYPE;
			feature.id = pin.id;
			feature.properties = new ArrayPropertySet(new String[] {PROPERTY_LABEL,pin.label});
			feature.shape = new DoublePointShape(pin.lon,pin.lat);
			collection.addFeature(feature);
			fireFeatureLoaderEvent(new FeatureLoaderEvent(this,FeatureLoaderEvent.TYPE_MODIFIED));
		}
	}
	
	public void addPin(PinRecord pin) {
		// Forcing the id to -1 makes modifyPin insert a row even when the record already carries
		// an id.
		pin.id = -1;
		modifyPin(pin);
	}
	
	public void removePin(long pinId) {
		if (db != null) {
			db.delete("pin",COL_ID+" = "+pinId,null);
			collection.removeFeature(pinId);
			fireFeatureLoaderEvent(new FeatureLoaderEvent(this,FeatureLoaderEvent.TYPE_MODIFIED));
		}
	}
	
	@Override
	public void dispose() {
		if (db != null) {
			db.close();
			// Clearing the field turns later calls into no-ops, so calling dispose twice is
			// harmless.
			db = null;
		}
		super.dispose();
	}
}
