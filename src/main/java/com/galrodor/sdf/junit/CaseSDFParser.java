/*
 * JUnit case that prints a sample SDF file as raw text and then as the tree SDFParser builds from
 * it, for inspection by eye; it makes no assertions. Resources resolve against test/sdf-files
 * through the FileStreamFactory set up in the constructor. testReferences goes only through
 * writeParsed; the timing, preprocessing and generator helpers are not called by it.
 */
package com.galrodor.sdf.junit;

import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.SDFPreprocess;
import com.galrodor.sdf.SDFWriter;
import com.galrodor.sdf.input.FileStreamFactory;
import com.galrodor.sdf.parser.SDFParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import junit.framework.TestCase;

public class CaseSDFParser extends TestCase {

	String base_path = "test/sdf-files";
	FileStreamFactory stream_factory = null;
	
	public CaseSDFParser() {
		stream_factory = new FileStreamFactory(base_path);
	}
	
	long timestamp = 0;

	void startTimer() {
		timestamp = System.currentTimeMillis();
	}

	void stopTimer() {
		long timediff = System.currentTimeMillis() - timestamp;
		// Splits milliseconds into seconds and a zero-padded remainder; for example, 1234 ms
		// prints "1.234s".
		System.out.println(String.format("%d.%03ds", timediff / 1000, timediff % 1000));
	}
	
	void printFile(String file) throws Exception {
		// Reads the file directly from base_path rather than through stream_factory.
		String file_name = base_path + File.separator + file;
		BufferedReader reader = new BufferedReader(new FileReader(file_name));
		try {
			while(true) {
				String line = reader.readLine();
				if(line == null) break;
				System.out.println(line);
			}
		} finally {
			reader.close();
		}
	}
	
	void printParsedFile(String file) throws Exception {
		SDFParser parser = new SDFParser();
		SDFNode node = parser.parseResource(file, stream_factory);
		SDFWriter.write(System.out, node);
	}

	void printPreprocessedFile(String file) throws Exception {
		SDFPreprocess preprocessor = new SDFPreprocess();
		preprocessor.preprocess(file, stream_factory, System.out);
	}
	
	void writeFile(SDFNode node, String file) throws Exception {
		// The path is used as given and is not joined with base_path.
		FileOutputStream out = new FileOutputStream(file);
		SDFWriter.write(out, node);
		out.close();
	}

	/**
	 * Builds size^depth leaves: for example, depth 2 and size 3 gives node0..node2, each holding
	 * "node0"="0" through "node2"="2". Any depth of 1 or below yields leaves.
	 */
	SDFNode createTestNode(int depth, int size) {
		SDFNode result = new SDFNode();
		for(int i = 0; i < size; i++) {
			String name = "node" + i;
			if(depth <= 1) result.put(name, Integer.toString(i));
			else result.put(name, createTestNode(depth - 1, size));
		}
		return result;
	}
	
	void createTestFile(String file, int depth, int size) throws Exception {
		SDFNode node = createTestNode(depth, size);
		writeFile(node, file);
	}
	
	void writeParsed(String file) throws Exception {
		System.out.println("**** File '" + file + "' ****");
		printFile(file);
		System.out.println("**** Parsed version of '" + file + "' ****");
		printParsedFile(file);
		System.out.println("**** End of '" + file + "' ****");
	}

	void writePreprocessed(String file) throws Exception {
		System.out.println("**** File '" + file + "' ****");
		printFile(file);
		System.out.println("**** Preprocessed version of '" + file + "' ****");
		printPreprocessedFile(file);
		System.out.println("**** End of '" + file + "' ****");
	}

	public void testReferences() throws Exception {
		writeParsed("reference.sdf");
	}
}
