/*
 * Compares a local folder with a server file list stored in that same folder. update reads the
 * list into fileInfos, a map from name to FileInfo, and records the folder's plain files in
 * installedFiles. The query methods combine both tables with a caller's set of wanted names to
 * report missing, outdated or obsolete files and to sum sizes. Most queries see the disk as of the
 * last update, but getMissingFiles, isUpdateable and the size methods check the disk directly.
 */
package com.galrodor.android.filemgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class FileRepository {
	File baseFolder;
	static final String FILE_INFOS = "file_infos.txt";
	// Server file infos read from FILE_INFOS in the base folder
	Hashtable<String, FileInfo> fileInfos;
	/**
	 * Names of plain files found in baseFolder at the last update.
	 */
	HashSet<String> installedFiles;

	/**
	 * update runs here so both tables exist before any query, since the queries dereference them.
	 */
	public FileRepository(File fileFolder) {
		baseFolder = fileFolder;
		fileInfos = null;
		installedFiles = null;
		update();
	}

	public void update() {
		updateFileInfosFile();
		updateInstalledFiles();
	}

	protected void updateFileInfosFile() {
		// The table is replaced before the existence check, so a missing list file leaves it empty
		// and isValid false.
		fileInfos = new Hashtable<String, FileInfo>();
		File filesList = new File(baseFolder, FILE_INFOS);
		if (!filesList.exists())
			return;

		InputStream in = null;
		try {
			in = new FileInputStream(filesList);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			// The first line is a header and is never parsed as an entry.
			reader.readLine(); // Skip first line
			String str;
			int index = 0;

			while ((str = reader.readLine()) != null) {
				// Commas and spaces both separate tokens and empty tokens are dropped, so "a.bin,
				// 100.7, 42" yields three tokens.
				StringTokenizer strtk = new StringTokenizer(str, ", ");

				// Short lines are skipped and use up no index, so indexes count accepted entries
				// only.
				if (strtk.countTokens() < 3)
					continue;

				String name = strtk.nextToken();
				// The timestamp is cast from a double, so 100.7 becomes 100, and isUpdateable
				// compares it in seconds.
				FileInfo fileInfo = new FileInfo();

				// Index
				fileInfo.index = index++;

				// Read the timestamp
				fileInfo.timestamp = (long) Double.parseDouble(strtk.nextToken());

				// Read the file size
				fileInfo.size = Long.parseLong(strtk.nextToken());

				// Read the checksum in
				if (strtk.hasMoreTokens())
					fileInfo.checksum = strtk.nextToken();

				// Read the download URL
				if (strtk.hasMoreTokens())
					fileInfo.url = strtk.nextToken();

				// A repeated name replaces the earlier entry, but the earlier index has already
				// been consumed.
				fileInfos.put(name, fileInfo);
			}
		} catch (Exception e) {
		} finally {
			// Any read or parse error ends the loop, keeping the entries read so far, and the
			// stream is closed in every case.
			if (in != null)
				try { in.close(); } catch (Exception e) {}
		}
	}

	public void updateInstalledFiles() {
		installedFiles = new HashSet<String>();
		File[] dataFiles = baseFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// The list file itself and subfolders are left out.
				return pathname.isFile() && !pathname.getName().equals(FILE_INFOS);
			}
		});

		// listFiles returns null when the folder is missing or unreadable, and the set then stays
		// empty.
		if (dataFiles != null)
			for (int i = 0; i < dataFiles.length; i++)
				installedFiles.add(dataFiles[i].getName());
	}

	/**
	 * @return the baseFolder
	 */
	public File getBaseFolder() {
		return baseFolder;
	}

	public FileInfo getServerFileInfo(String file) {
		return fileInfos.get(file);
	}

	public File getLocalFile(String file) {
		File localFile = new File(baseFolder, file);
		// Returns null for a missing name or a directory.
		return localFile.exists() && localFile.isFile() ? localFile : null;
	}

	public HashSet<String> getInstalledFiles() {
		return installedFiles;
	}

	public HashSet<String> getObsoleteFiles(HashSet<String> files) {
		HashSet<String> result = new HashSet<String>();
		Iterator<String> fileIter = installedFiles.iterator();

		while (fileIter.hasNext()) {
			String file = fileIter.next();

			// An installed file is obsolete when the server list lacks it or the caller did not
			// ask for it.
			if ((!fileInfos.containsKey(file) || !files.contains(file)) && !file.equals(FILE_INFOS))
				result.add(file);
		}

		return result;
	}

	public boolean isValid() {
		// A missing list, or one with no parsable entries, counts as invalid.
		return fileInfos.size() > 0;
	}

	public HashSet<String> getAvailableFiles() {
		HashSet<String> result = new HashSet<String>();
		Enumeration<String> fileEnum = fileInfos.keys();

		while (fileEnum.hasMoreElements())
			result.add(fileEnum.nextElement());

		return result;
	}

	public HashSet<String> getMissingFiles(HashSet<String> files) {
		HashSet<String> result = new HashSet<String>();
		Iterator<String> fileIter = files.iterator();

		while (fileIter.hasNext()) {
			String file = fileIter.next();

			// Only names on the server list can be missing, and the disk is checked directly
			// rather than installedFiles.
			if (fileInfos.containsKey(file) && !new File(baseFolder, file).exists())
				result.add(file);
		}

		return result;
	}

	public HashSet<String> getUpdateableFiles(HashSet<String> files) {
		HashSet<String> result = new HashSet<String>();
		Iterator<String> fileIter = files.iterator();

		while (fileIter.hasNext()) {
			String file = fileIter.next();

			if (fileInfos.containsKey(file)) {
				FileInfo fileInfo = fileInfos.get(file);
				if (isUpdateable(file, fileInfo))
					result.add(file);
			}
		}

		return result;
	}

	protected boolean isUpdateable(String file, FileInfo fileInfo) {
		File f = new File(baseFolder, file);

		// A file last modified at 99500 ms gives 99 s, which is older than timestamp 100, so it is
		// updateable. A newer file is still updateable if its length differs from the listed size.
		if (!f.exists()) return true;
		else if ((f.lastModified() / 1000L) < fileInfo.timestamp) return true;
		else if (f.length() != fileInfo.size) return true;

		return false;
	}

	/**
	 * Checks presence only, while isUpToDate also checks age and size.
	 */
	public boolean isConsistent(HashSet<String> files) {
		if (!isValid())
			return false;
		else if (!getMissingFiles(files).isEmpty())
			return false;
		else if (!getObsoleteFiles(files).isEmpty())
			return false;

		return true;
	}

	public boolean isUpToDate(HashSet<String> files) {
		if (!isValid())
			return false;
		else if (!getUpdateableFiles(files).isEmpty())
			return false;
		else if (!getObsoleteFiles(files).isEmpty())
			return false;

		return true;
	}

	public long computeServerFileSize(HashSet<String> files) {
		Iterator<String> fileEnum = files.iterator();
		long size = 0;

		while (fileEnum.hasNext()) {
			FileInfo fileInfo = fileInfos.get(fileEnum.next());
			// Names absent from the server list add nothing.
			if (fileInfo != null)
				size += fileInfo.size;
		}

		return size;
	}

	public long computeLocalFileSize(HashSet<String> files) {
		Iterator<String> fileEnum = files.iterator();
		long size = 0;

		while (fileEnum.hasNext()) {
			File file = new File(baseFolder, fileEnum.next());

			// Missing names and directories add nothing.
			if (file.isFile())
				size += file.length();
		}

		return size;
	}
}
