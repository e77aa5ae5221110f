package idm.ftdi.programmator.view;

import java.io.File;
import java.util.EventObject;

/**
 * A request to save the model's words to a file, or to open a file into the model.
 */
public class EepromFileEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	
	private final File file;
	private final String comment;
	private final boolean save;
	
	public EepromFileEvent(File file, String comment, boolean save, Object source) {
		super(source);
		this.file = file;
		this.comment = comment;
		this.save = save;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getComment() {
		return comment;
	}
	
	public boolean isSave() {
		return save;
	}
}
