/*
 * Reads an XML configuration from the classpath under res/ and builds two results: an EepromModel
 * holding commands and registers, and a RegViews holding on-screen controls for those registers,
 * grouped into pages. The constructor runs parse at once, so the getters can be used right after
 * construction. Parser and I/O errors are only printed, and then either result may be null.
 * Commands from each command_list are tagged with that list's hardware interface, while registers
 * and their views come from the first reg_list.
 */
package idm.ftdi.eeprom.controller;

import idm.ftdi.eeprom.model.Command;
import idm.ftdi.eeprom.model.EepromModel;
import idm.ftdi.eeprom.model.HardwareInterface;
import idm.ftdi.eeprom.model.Reg;
import idm.ftdi.programmator.view.regrepresentation.RegViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfXmlParser {
	
	private static final String TAG_COMMAND_LIST = "command_list";
	private static final String TAG_COMMAND      = "command";
	private static final String TAG_REG_LIST     = "reg_list";
	private static final String TAG_REG_PAGE     = "reg_page";
	private static final String TAG_REG          = "reg";
	private static final String TAG_ITEM         = "item";
	
	private static final String ATTR_ID           = "id";
	private static final String ATTR_HWINTERFACE  = "interface";
	private static final String ATTR_TITLE        = "title";
	private static final String ATTR_CMD          = "cmd";
	private static final String ATTR_DATA         = "data";
	private static final String ATTR_LENGTH       = "length";
	private static final String ATTR_ADDR         = "addr";
	private static final String ATTR_OFFSET       = "offset";
	private static final String ATTR_ERASE        = "erase";
	private static final String ATTR_VALUE        = "value";
	private static final String ATTR_TEXT         = "text";
	private static final String ATTR_FORMAT       = "format";
	private static final String ATTR_READONLY     = "readonly";
	private static final String ATTR_UNSEEN       = "unseen";
	
	private Pattern patternCommand;
	private String fileName;
	private EepromModel eepromModel;
	private RegViews representations;
	

	public ConfXmlParser (String fileName) {
		this.fileName = "res/" + fileName;
		// Matches a binary command with an embedded address field such as "110,ADDR[6],01": the
		// bits before, the address width in bits, and the bits after.
		patternCommand = Pattern.compile("(\\d*),ADDR\\[(\\d+)\\],(\\d*)");
		try {
			parse();
		} catch (IOException | ParserConfigurationException | SAXException e) {
			e.printStackTrace();
		}
	}
	
	public EepromModel getEepromModel () {
		return eepromModel;
	}
	
	public RegViews getRepresentations () {
		return representations;
	}
	
	private void parse() throws IOException, ParserConfigurationException,
	SAXException{
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		ClassLoader classLoader = getClass().getClassLoader();
		Document doc = builder.parse(classLoader.getResourceAsStream(fileName));
		
		Element root = doc.getDocumentElement();
		eepromModel = new EepromModel(root.getAttribute(ATTR_ID));
		representations = new RegViews();
		NodeList nodes = root.getElementsByTagName(TAG_COMMAND_LIST);
		
		//command_list parsing
		for ( int i=0; i<nodes.getLength(); ++i ) {
			Element elemCommandList = (Element) nodes.item(i);
			HardwareInterface hwInterface = HardwareInterface.get(
					elemCommandList.getAttribute(ATTR_HWINTERFACE));

			NodeList nodeCommands = elemCommandList.getElementsByTagName(TAG_COMMAND);
			
			for ( int j=0; j<nodeCommands.getLength(); ++j ) {
				eepromModel.addCommand(
						getCommand((Element) nodeCommands.item(j)),
						hwInterface);
			}
		}
		
		// reg_list parsing
		Element elemRegList = (Element) root.getElementsByTagName(TAG_REG_LIST).item(0);
		// Only the first reg_list is read, and getElementsByTagName searches all descendants, so
		// pages and regs at any depth below it are found.
		nodes = elemRegList.getElementsByTagName(TAG_REG_PAGE);
		
		for ( int i=0; i<nodes.getLength(); ++i ) {
			Element elemPage = (Element) nodes.item(i);
			String pageId;
			
			// Pages without an id share the name PAGE_DEF.
			if( elemPage.hasAttribute(ATTR_ID) )
				pageId = elemPage.getAttribute(ATTR_ID);
			else
				pageId = "PAGE_DEF";
			
			// addPage returns the page index that later views are filed under.
			int pageNum = representations.addPage(pageId);
			NodeList nodesRegs = elemPage.getElementsByTagName(TAG_REG);
					
			for ( int k=0; k<nodesRegs.getLength(); ++k ) {
				Element elemReg = (Element) nodesRegs.item(k);
				
				// Regs marked unseen are left out of the model as well as the views.
				if ( elemReg.hasAttribute(ATTR_UNSEEN) &&
						Boolean.parseBoolean(elemReg.getAttribute(ATTR_UNSEEN)) )
					continue;
				
				eepromModel.addReg(getReg(elemReg));
				
				// The view type comes from the reg's first element child. Whitespace text nodes
				// are skipped, and a reg with no element child gets no view.
				if( elemReg.hasChildNodes() ) {
					Element elemRepr = null;
					NodeList tmp = elemReg.getChildNodes();
					
					for ( int j=0; j<tmp.getLength(); ++j ) {
						if ( tmp.item(j).getNodeType() ==  Node.ELEMENT_NODE ) {
							elemRepr = (Element) tmp.item(j);
							break;
						}
					}
					RegViews.ViewTypeEnum type = elemRepr == null ? null : RegViews.ViewTypeEnum.get(
							elemRepr.getTagName());
					
					if ( type != null ) {

						switch ( type ) {
						case CHECK_BOX:
							representations.addCheckBox(elemReg.getAttribute(ATTR_TITLE), pageNum);
							break;
		
						case COMBO_BOX:
							// Items map value to text and are then read back by keys 0 to size-1,
							// so values should run 0..n-1. A repeated value overwrites the earlier
							// text and a gap leaves a null entry: values {0,2} give [text0, null].
							NodeList nodeComboItems = elemRepr.getElementsByTagName(TAG_ITEM);
							Map<Integer, String> mapComboItems = new HashMap<Integer, String>();
							
							for ( int j=0; j<nodeComboItems.getLength(); ++j ) {
								Element elemComboItem = (Element) nodeComboItems.item(j);
								mapComboItems.put(
										Integer.valueOf(elemComboItem.getAttribute(ATTR_VALUE)),
										elemComboItem.getAttribute(ATTR_TEXT) );
							}
							
							List<String> listComboItems = new ArrayList<String>(mapComboItems.size());
							for ( int j=0; j<mapComboItems.size(); ++j ) {
								listComboItems.add(mapComboItems.get(j));
							}
							
							representations.addComboBox(elemReg.getAttribute(ATTR_TITLE),
									listComboItems, pageNum);
							break;
	
						case TEXT:
							representations.addText(elemReg.getAttribute(ATTR_TITLE),
									elemRepr.getAttribute(ATTR_FORMAT), pageNum);
							break;
						default:
							break;
						}
						// readonly is applied to the most recently added view through getLast.
						if ( elemReg.hasAttribute(ATTR_READONLY) )
							representations.getLast().setReadonly(
									Boolean.parseBoolean(elemReg.getAttribute(ATTR_READONLY)));
					}
				}
			}
		}
	}
	
	/**
	 * length, addr and offset must be decimal integers, and a missing one parses as empty text and
	 * throws NumberFormatException. An absent erase or readonly reads as false.
	 */
	private Reg getReg( Element elem ) throws NumberFormatException {
		return new Reg(elem.getAttribute(ATTR_TITLE),
				Integer.parseInt(elem.getAttribute(ATTR_LENGTH)),
				Integer.parseInt(elem.getAttribute(ATTR_ADDR)),
				Integer.parseInt(elem.getAttribute(ATTR_OFFSET)),
				Boolean.parseBoolean(elem.getAttribute(ATTR_ERASE)),
				Boolean.parseBoolean(elem.getAttribute(ATTR_READONLY)));
	}
	
	/**
	 * cmd is binary text. When it has an address field, those bits are zeroed, so "110,ADDR[6],01"
	 * gives cmd 11000000001 in binary (1537), addrLen 6 and addrOffset 2, the number of bits below
	 * the address. Without the field, addrOffset stays -1. data is hex, or USER to flag
	 * user-supplied data, or NONE to leave it null.
	 */
	private Command getCommand( Element elem ) throws NumberFormatException {
		String title = elem.getAttribute(ATTR_TITLE),
				cmdS = elem.getAttribute(ATTR_CMD),
				dataS = elem.getAttribute(ATTR_DATA);
		int addrLen = 0,
			addrOffset = -1;
		boolean varAddress = false;
		
		Matcher matcher = patternCommand.matcher(cmdS);
		int cmd;
		
		if ( matcher.find() ) {
			addrLen = Integer.parseInt(matcher.group(2));
			addrOffset = matcher.group(3).length();
			varAddress = true;
			StringBuilder builder = new StringBuilder();
			builder.append(matcher.group(1));
			for ( int i=0; i<addrLen; ++i ) {
				builder.append("0");
			}
			builder.append(matcher.group(3));
			cmd = Integer.parseInt(builder.toString(), 2);
		} else cmd = Integer.parseInt(cmdS, 2);
		
		Integer data = null;
		boolean userData = false;
		
		if ( dataS.equals("USER") )
			userData = true;
		else if ( !dataS.equals("NONE") )
			data = Integer.parseInt(dataS, 16);

		return new Command(title, cmd, addrLen, addrOffset, data, userData, varAddress);
	}
}
