package idm.ftdi.programmator.view.regrepresentation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Register views by title, grouped into pages in the order they were added.
 */
public class RegViews {
	
	/**
	 * The view kinds, by the tag of a register's first child element in conf.xml.
	 */
	public enum ViewTypeEnum {
		TEXT("text"), COMBO_BOX("combo_box"), CHECK_BOX("check_box");
		
		private final String tag;
		
		ViewTypeEnum(String tag) {
			this.tag = tag;
		}
		
		/**
		 * An unknown tag gives null.
		 */
		public static ViewTypeEnum get(String tag) {
			for (ViewTypeEnum type : values()) {
				if (type.tag.equals(tag)) return type;
			}
			return null;
		}
	}
	
	/**
	 * One page: its id and the titles of its registers.
	 */
	public static class Page {
		private final String id;
		private final List<String> titles = new ArrayList<>();
		
		private Page(String id) {
			this.id = id;
		}
		
		public String[] getRegisterTitles() {
			return titles.toArray(new String[0]);
		}
	}
	
	private final List<Page> pages = new ArrayList<>();
	private final Map<String, RegView> views = new LinkedHashMap<>();
	private RegView last;
	
	/**
	 * Returns the index of the new page.
	 */
	public int addPage(String id) {
		pages.add(new Page(id));
		return pages.size() - 1;
	}
	
	public void addText(String title, String format, int page) {
		add(new RegView(title, new JTextField(), NumFormatEnum.get(format)), page);
	}
	
	public void addComboBox(String title, List<String> items, int page) {
		add(new RegView(title, new JComboBox<String>(items.toArray(new String[0])),
				NumFormatEnum.NOT_A_NUMBER), page);
	}
	
	public void addCheckBox(String title, int page) {
		add(new RegView(title, new JCheckBox(), NumFormatEnum.NOT_A_NUMBER), page);
	}
	
	private void add(RegView view, int page) {
		views.put(view.getTitle(), view);
		pages.get(page).titles.add(view.getTitle());
		last = view;
	}
	
	/**
	 * The view added last.
	 */
	public RegView getLast() {
		return last;
	}
	
	public RegView getView(String title) {
		return views.get(title);
	}
	
	public String[] getAllRegisterTitles() {
		return views.keySet().toArray(new String[0]);
	}
	
	public int getPagesNum() {
		return pages.size();
	}
	
	public String[] getPageIds() {
		return pages.stream().map(page -> page.id).toArray(String[]::new);
	}
	
	public Page getPage(int index) {
		return pages.get(index);
	}
}
