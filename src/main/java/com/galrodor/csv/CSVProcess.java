/*
 * Copies rows from "winaries.csv", which has a header row, into "Weingut.csv" without a header.
 * Each output row holds lat, lon and "name>phone", and reading stops when nextRecord returns -1.
 */
package com.galrodor.csv;

public class CSVProcess {

	public static void main(String[] args) throws Exception {
		CSVReader reader = new CSVReader("winaries.csv", true);
		CSVWriter writer = new CSVWriter("Weingut.csv");
		
		while (true) {
			int size = reader.nextRecord();
			if (size < 0)
				break;
			String lon = reader.getData("lon");
			String lat = reader.getData("lat");
			String name = reader.getData("name");
			// A missing column makes getData return null, which appears as the text "null".
			String info = name + ">" + reader.getData("phone") ;
			
			writer.setData(0, lat);
			writer.setData(1, lon);
			writer.setData(2, info);
			writer.nextDataset();
		}
		
		reader.close();
		writer.close();
	}

}
