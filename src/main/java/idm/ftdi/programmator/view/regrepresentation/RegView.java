package idm.ftdi.programmator.view.regrepresentation;

import javax.swing.JComponent;

/**
 * The one component that shows a register in the table, as renderer and editor alike.
 */
public class RegView {
	
	private final String title;
	private final JComponent component;
	private final NumFormatEnum format;
	private boolean readonly;
	
	public RegView(String title, JComponent component, NumFormatEnum format) {
		this.title = title;
		this.component = component;
		this.format = format;
	}
	
	public JComponent getComponent() {
		return component;
	}
	
	public NumFormatEnum getFormat() {
		return format;
	}
	
	public String getTitle() {
		return title;
	}
	
	public boolean isReadonly() {
		return readonly;
	}
	
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}
}
