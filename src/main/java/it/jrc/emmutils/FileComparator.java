package it.jrc.emmutils;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files: "date" by last-modified time, oldest first; anything else by name.
 */
public class FileComparator implements Comparator<File> {
	private boolean byDate;

	public FileComparator(String by) {
		byDate = "date".equals(by);
	}

	public int compare(File a, File b) {
		if (byDate) {
			return Long.compare(a.lastModified(), b.lastModified());
		}
		return a.getName().compareTo(b.getName());
	}
}
