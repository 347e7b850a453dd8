/*
 * Holds a JDBC connection together with its prepared tile insert statement.
 */
package com.galrodor.map.geomap.app.GeoMapTiler;

import java.sql.Connection;
import java.sql.PreparedStatement;

class DatabaseInfo {
	public Connection connection = null;
	public PreparedStatement	tile_insert_statement = null;
}
