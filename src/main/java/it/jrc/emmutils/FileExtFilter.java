package it.jrc.emmutils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends with the given extension, e.g. ".xml".
 */
public class FileExtFilter implements FileFilter {
	private String ext;

	public FileExtFilter(String ext) {
		this.ext = ext;
	}

	public boolean accept(File f) {
		return f.getName().endsWith(ext);
	}
}
