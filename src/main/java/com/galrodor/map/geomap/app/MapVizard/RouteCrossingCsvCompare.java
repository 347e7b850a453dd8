package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.navigation.CrossingDescription;
import com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.feature.navigation.WayDescription;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionConfig;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.geo.DoublePoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a crossing CSV in the layout RouteCrossingCsvExport writes: a positions line, a serialized
 * NavigationConfig line, then crossing rows. It recalculates the route and writes the original and
 * calculated crossings side by side.
 */
public class RouteCrossingCsvCompare {

	private static final char CSV_SEPARATOR = ';';

	/**
	 * compare route crossings stored in a csv file with a newly calculated route and write the result to csv
	 * @param fileNameLoad csv file with the original route crossings
	 * @param fileNameSave export destination
	 * @param featureLoader using feature loader
	 */
	public static void exportRouteToCsvCompare(String fileNameLoad, String fileNameSave,
			EBMDNativeGuidanceFeatureLoader featureLoader) {
		// create default file name - if necessary
		if (fileNameSave == null) {
			// For example, "route.csv" becomes "route.csv.comp.csv".
			fileNameSave = fileNameLoad + ".comp.csv";
		}

		Vector originalPosList = new Vector();
		Vector calculatedPosList = new Vector();
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(fileNameLoad);
			InputStreamReader inReader = new InputStreamReader(fileIn);
			BufferedReader reader = new BufferedReader(inReader);

			// read route position string
			String line = reader.readLine();

			String routePosLine = line;
			String[] positions = Utils.getPositions(routePosLine);
			// The file stores latitude before longitude, while DoublePoint takes x = longitude and
			// y = latitude. This is why the order is swapped below.
			double posOriginLatitude = Double.parseDouble(positions[0]);
			double posOriginLongitude = Double.parseDouble(positions[1]);
			double posDestinationLatitude = Double.parseDouble(positions[2]);
			double posDestinationLongitude = Double.parseDouble(positions[3]);

			// set parameters to feature loader
			NavigationConfig navConfig = new NavigationConfig();
			String navConfigLine = reader.readLine();
			navConfig.setSerializedString(navConfigLine);
			
			// read and store every list item from the file
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}

				GuidanceCsvLine lineData = Utils.getCellsFromCsv(line);
				// Rows that fail isValid are dropped and take no part in the comparison.
				if (lineData.isValid()) {
					originalPosList.add(lineData);
				}
			}

			reader.close();
			fileIn.close();

			// feature loader task
			RoutingTask task = new RoutingTask();
			task.source = new DoublePoint(posOriginLongitude, posOriginLatitude);
			task.target = new DoublePoint(posDestinationLongitude, posDestinationLatitude);

			// start task
			featureLoader.setNavigationConfig(navConfig);
			RoutingTaskListenerCsv listener = new RoutingTaskListenerCsv();
			featureLoader.calculateRoute(task, listener);

			// The route is read as soon as calculateRoute returns. If finished has not been called
			// by then, route is null and the calculated list stays empty.
			RouteFeature route = listener.route;
			if (route != null) {
				// copy crossings and way description data to a collections list
				WayDescriptionConfig config = route.getWayDescriptionConfig();
				CrossingDescription crossings = route.getCrossingDescription();
				WayDescription wayDescription = route.getGuidanceWayDescription();

				int numberWayDescription = wayDescription.getNumOfItems();
				// Keyed by crossingCounter, so a later item with the same counter replaces an
				// earlier one. Crossings without an entry get an empty description.
				Hashtable wayDescriptionTable = new Hashtable();
				for (int i = 0; i < numberWayDescription; i++) {
					WayDescriptionItem item = wayDescription.getItem(i);

					wayDescriptionTable.put(item.crossing.crossingCounter, item);
				}

				int crossingCount = crossings.getNumOfItems();
				for (int i = 0; i < crossingCount; i++) {
					CrossingDescriptionItem item = crossings.getItem(i);

					WayDescriptionItem wayDescriptionItem = (WayDescriptionItem)wayDescriptionTable.get(item.crossingCounter);
					String wayDescriptionText = "";
					if (wayDescriptionItem != null) {
						wayDescriptionText = wayDescriptionItem.getText();
					}

					calculatedPosList.add(new GuidanceCsvLine(item, item.getPattern(config), wayDescriptionText));
				}
			}

			// compare, filter and write to csv file
			compareAndWriteCsvFiles(fileNameSave, routePosLine, navConfigLine, originalPosList, calculatedPosList);
		} catch (FileNotFoundException e) {
			// Errors are only printed, and no output file is written if reading or routing fails.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Aligns both lists so that index k of positionsOriginal and positionsCalculated refers to the
	 * same crossing. The side without a counterpart is padded with an empty GuidanceCsvLine.
	 * nextCalculatedIndex is the first calculated index not yet consumed.
	 */
	private static void compareAndWriteCsvFiles(String fileNameSave, String positionLine, String navConfigLine,
		Vector originalPosList, Vector calculatedPosList) {
		Vector positionsOriginal = new Vector();
		Vector positionsCalculated = new Vector();
		FileOutputStream fileOut = null;
		BufferedWriter writer = null;

		try {

			fileOut = new FileOutputStream(fileNameSave);
			OutputStreamWriter outWriter = new OutputStreamWriter(fileOut);
			writer = new BufferedWriter(outWriter);

			writer.write(positionLine);
			writer.write('\n');

			writer.write(navConfigLine);
			writer.write('\n');

			// first filter out all equal or singular crossing
			int originalCount = originalPosList.size();
			int calculatedCount = calculatedPosList.size();

			int nextCalculatedIndex = 0;
			for (int originalIndex = 0; originalIndex < originalCount; originalIndex++) {
				GuidanceCsvLine originalItem = (GuidanceCsvLine) originalPosList.get(originalIndex);

				// fill the same position in an other crossings list - for highlighting the difference between
				// the original and the calculated crossing. The distribution of crossing points in both cases
				// can be different. For example adding a crossing in an other case, so it is not undefined anymore.
				int calculatedIndexSearch = nextCalculatedIndex;
				while (calculatedIndexSearch < calculatedCount) {
					GuidanceCsvLine calculatedItem = (GuidanceCsvLine) calculatedPosList.get(calculatedIndexSearch);

					if (originalItem.equalsPosition(calculatedItem)) {
						// correct - equal position is found in both lists
						positionsOriginal.add(originalItem);
						positionsCalculated.add(calculatedItem);
						nextCalculatedIndex = calculatedIndexSearch + 1;
						break;
					} else {
						// Looks for the original item further ahead in the calculated list. If it
						// is found, the calculated items in between get empty partners.
						int positionOfOriginalItemInCalculatedList = calculatedPosList.indexOf(originalItem);

						if (positionOfOriginalItemInCalculatedList > calculatedIndexSearch) {
							// fill the calculated crossing list with undefined crossings until we reach next
							// safe position
							int newPosition = fillFirstListUntillItemFoundInSecondList(originalItem, positionsOriginal,
								calculatedPosList, positionsCalculated, calculatedIndexSearch,
								positionOfOriginalItemInCalculatedList);
							// The fill must move past the search start, or the scan would not
							// advance. The exception ends the whole comparison and is only printed
							// below.
							if (newPosition <= calculatedIndexSearch) {
								throw new Exception("newPosition("
									+ newPosition + ") <= calculatedIndexSearch("
									+ calculatedIndexSearch + ")");
							}

							nextCalculatedIndex = newPosition + 1;
							break;
						} else {
							int positionOfCalculatedItemInOriginalList = originalPosList.indexOf(calculatedItem);

							// -1 (not found) also satisfies this test, so a calculated item absent
							// from the original list gets an empty partner.
							if (positionOfCalculatedItemInOriginalList <= originalIndex) {
								// calculated crossing has no counterpart ahead in the original list
								positionsOriginal.add(new GuidanceCsvLine());
								positionsCalculated.add(calculatedItem);
								calculatedIndexSearch++;
							} else {
								// fill the original crossing list with undefined crossings until we reach next
								// safe position
								int newPosition = fillFirstListUntillItemFoundInSecondList(calculatedItem,
									positionsCalculated, originalPosList, positionsOriginal, originalIndex,
									positionOfCalculatedItemInOriginalList);
								if (newPosition <= originalIndex) {
									throw new Exception("newPosition("
										+ newPosition + ") <= originalIndex("
										+ originalIndex + ")");
								}
								// Jumps to the matched original index. The for loop's increment
								// then moves past it.
								originalIndex = newPosition;
								nextCalculatedIndex = calculatedIndexSearch + 1;
								break;
							}
						}
					}
				}
				if (calculatedIndexSearch >= calculatedCount) {
					// no counterpart left in the calculated list
					positionsOriginal.add(originalItem);
					positionsCalculated.add(new GuidanceCsvLine());
					nextCalculatedIndex = calculatedIndexSearch;
				}
			}

			// now we can write the result into file
			int numberCrossing = positionsOriginal.size();
			int startIndex = 0;
			for (int crossingIndex = startIndex; crossingIndex < numberCrossing; crossingIndex++) {

				GuidanceCsvLine ciOriginal = (GuidanceCsvLine)positionsOriginal.get(crossingIndex);
				GuidanceCsvLine ciCalculated = (GuidanceCsvLine)positionsCalculated.get(crossingIndex);

				String ruleIdOriginal = String.valueOf(ciOriginal.ruleId);
				String ruleIdCalculated = String.valueOf(ciCalculated.ruleId);
				// Integer.MAX_VALUE rule ids are written as -1, the same as in
				// RouteCrossingCsvExport.
				if (ciOriginal.ruleId == Integer.MAX_VALUE) {
					ruleIdOriginal = "-1";
				}
				if (ciCalculated.ruleId == Integer.MAX_VALUE) {
					ruleIdCalculated = "-1";
				}

				GuidanceCsvLine reference = ciOriginal;
				// use the calculated line as reference when the original one is undefined
				if (!ciOriginal.isValid()) {
					reference = ciCalculated;
				}

				// Row layout: number;lat;lon;original rule id;"original rule";calculated rule
				// id;"calculated rule";= or x;"original description";"calculated description".
				writer.write(String.valueOf(reference.number));
				writer.write(CSV_SEPARATOR);

				writer.write(Utils.format_6_us.format(reference.latitude));
				writer.write(CSV_SEPARATOR);
				writer.write(Utils.format_6_us.format(reference.longitude));
				writer.write(CSV_SEPARATOR);

				// original result part
				writer.write(ruleIdOriginal);
				writer.write(CSV_SEPARATOR);
				writer.write('\"');
				writer.write(ciOriginal.rule);
				writer.write('\"');
				writer.write(CSV_SEPARATOR);

				// calculated result part
				writer.write(ruleIdCalculated);
				writer.write(CSV_SEPARATOR);
				writer.write('\"');
				writer.write(ciCalculated.rule);
				writer.write('\"');
				writer.write(CSV_SEPARATOR);

				// comparison of original to calculated way description
				if (ciOriginal.equalsRule(ciCalculated)) {
					writer.write('=');
				} else {
					writer.write('x');
				}
				writer.write(CSV_SEPARATOR);

				writer.write('\"');
				if (ciOriginal.description != null) {
					writer.write(ciOriginal.description);
				}
				writer.write('\"');
				writer.write(CSV_SEPARATOR);

				writer.write('\"');
				if (ciCalculated.description != null) {
					writer.write(ciCalculated.description);
				}
				writer.write('\"');

				writer.write('\n');
			}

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
		} finally {
			try {
				if (writer != null) {
					writer.close();
				} else if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fill first list with undefined items to equalize it with second list. Both lists must contain the item of second
	 * list on certain position. It creates undefined in first list until it finds item of the second list on certain
	 * position in the second list. Returns value of -1 if second list does not contain item.
	 */
	private static int fillFirstListUntillItemFoundInSecondList(GuidanceCsvLine item, Vector firstListDestination,
		Vector secondListSource, Vector secondListDestination, int secondPositionStart, int secondPositionEnd) {
		// The end position is inclusive. If end < start, the scan runs to the end of the source
		// list. Every step adds one item to each destination, so both stay the same length. For
		// example, start 3 and end 5 with the match at 5 adds source items 3, 4, 5 against empty,
		// empty, item, and returns 5.
		int endPositionList = secondPositionEnd + 1;
		if (secondPositionEnd < secondPositionStart) {
			endPositionList = secondListSource.size();
		}

		int currentPositionList;
		for (currentPositionList = secondPositionStart; currentPositionList < endPositionList; currentPositionList++) {

			GuidanceCsvLine currentItem = (GuidanceCsvLine)secondListSource.get(currentPositionList);

			// both lists must be on equal index position
			secondListDestination.add(currentItem);
			if (currentItem.equalsPosition(item)) {
				firstListDestination.add(item);

				return currentPositionList;
			}

			// add invalid item
			firstListDestination.add(new GuidanceCsvLine());
		}

		// Callers treat -1 as a failure, because it is never past the start position.
		return -1;
	}
	
	/**
	 * Keeps only the route passed to the last finished call. Progress is ignored.
	 */
	static class RoutingTaskListenerCsv implements RoutingTaskListener {
		RouteFeature route = null;
		
		public RoutingTaskListenerCsv() {
		}

		public void progress(float progress) {
		}

		public void finished(RouteFeature route) {
			this.route = route;
		}
	}
}
