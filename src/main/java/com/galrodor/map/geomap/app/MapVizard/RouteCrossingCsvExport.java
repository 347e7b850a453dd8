/*
 * Writes one computed route to a semicolon-separated text file. The first line holds origin and
 * destination as latitude;longitude pairs, the second holds the serialized navigation config, and
 * each following line describes one crossing: counter, position, rule id, quoted pattern and
 * quoted way description text. Way description items are indexed by crossing counter so that each
 * crossing can find its text. Errors are printed, not thrown.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.navigation.CrossingDescription;
import com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.WayDescription;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionConfig;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.geo.DoublePoint;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;

/**
 * RouteCrossingCsvExport exports data of route crossings to csv file.
 */
public class RouteCrossingCsvExport {

	private static final char CSV_SEPARATOR = ';';
	/**
	 * Shared static formatter using the US locale (dot as decimal point) and at most six fraction
	 * digits, so 48.1234567 becomes "48.123457".
	 */
	public static NumberFormat format_6_us = null;
	static {
		format_6_us = NumberFormat.getInstance(Locale.US);
		format_6_us.setMaximumFractionDigits(6);
	}

	/** export calculated route crossings to csv file */
	public static void exportRouteToCsv(RouteFeature route, NavigationConfig navigationConfig, DoublePoint routeOrigin,
		DoublePoint routeDestination, String fileName) {
		// A null route creates no file at all.
		if (route != null) {
			try {
				FileOutputStream fileOut = new FileOutputStream(fileName);
				OutputStreamWriter outWriter = new OutputStreamWriter(fileOut);
				BufferedWriter writer = new BufferedWriter(outWriter);

				writeCrossingData(writer, route, navigationConfig, routeOrigin, routeDestination);

				// Flushing the buffered writer before closing makes sure every crossing line
				// reaches the file.
				writer.flush();
				fileOut.flush();

				writer.close();
				fileOut.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void writeCrossingData(Writer writer, RouteFeature route, NavigationConfig navigationConfig,
		DoublePoint routeOrigin, DoublePoint routeDestination) {
		try {
			WayDescriptionConfig wayDescriptionConfig = route.getWayDescriptionConfig();
			CrossingDescription crossing = route.getCrossingDescription();
			WayDescription wayDescription = route.getGuidanceWayDescription();

			int numberCrossing = crossing.getNumOfItems();
			int numberWayDescription = wayDescription.getNumOfItems();
			// Keyed by crossing counter; if two items share a counter, the later one replaces the
			// earlier.
			Hashtable wayDescriptionTable = new Hashtable();
			for (int i = 0; i < numberWayDescription; i++) {
				WayDescriptionItem item = wayDescription.getItem(i);

				wayDescriptionTable.put(item.crossing.crossingCounter, item);
			}

			// DoublePoint y is written first as latitude and x second as longitude, giving a
			// latitude;longitude order on the first line.
			writer.write(format_6_us.format(routeOrigin.y));
			writer.write(CSV_SEPARATOR);
			writer.write(format_6_us.format(routeOrigin.x));
			writer.write(CSV_SEPARATOR);

			writer.write(format_6_us.format(routeDestination.y));
			writer.write(CSV_SEPARATOR);
			writer.write(format_6_us.format(routeDestination.x));
			writer.write('\n');

			writer.write(navigationConfig.getSerializedString());
			writer.write('\n');

			for (int i = 0; i < numberCrossing; i++) {
				CrossingDescriptionItem crossingItem = crossing.getItem(i);
				WayDescriptionItem wayDescriptionItem = (WayDescriptionItem)wayDescriptionTable.get(
					crossingItem.crossingCounter);
				// Integer.MAX_VALUE appears in the file as "-1".
				String ruleId = String.valueOf(crossingItem.ruleId);
				if (crossingItem.ruleId == Integer.MAX_VALUE) {
					ruleId = "-1";
				}

				writer.write(String.valueOf(crossingItem.crossingCounter));
				writer.write(CSV_SEPARATOR);

				writer.write(format_6_us.format(crossingItem.latitude));
				writer.write(CSV_SEPARATOR);
				writer.write(format_6_us.format(crossingItem.longitude));
				writer.write(CSV_SEPARATOR);

				// way description
				writer.write(ruleId);
				writer.write(CSV_SEPARATOR);

				writer.write('\"');
				writer.write(crossingItem.getPattern(wayDescriptionConfig));
				writer.write('\"');
				writer.write(CSV_SEPARATOR);

				// A crossing without a matching way description item gets an empty quoted cell "".
				writer.write('\"');
				if (wayDescriptionItem != null) {
					writer.write(wayDescriptionItem.getText());
				}
				writer.write('\"');

				writer.write('\n');
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
