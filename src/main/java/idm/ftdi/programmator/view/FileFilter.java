package idm.ftdi.programmator.view;

import java.io.File;

/**
 * Shows folders and the files whose name ends in ext, in any case.
 */
public class FileFilter extends javax.swing.filechooser.FileFilter {
	
	public final String ext;
	private final String description;
	
	public FileFilter(String ext, String description) {
		this.ext = ext;
		this.description = description;
	}
	
	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(ext);
	}
	
	@Override
	public String getDescription() {
		return description;
	}
}
