/*
 * Shows seven registers of an EepromModel in one window. OutY, OutX, Zout and ANGLE_OUT appear in
 * read-only text fields, and ELOAD_READY, OTR_Y and OTR_X appear as green or red icons. After
 * every model change, all seven are read again from the model. The toggle button starts registered
 * TimerListeners with the full register list when pressed in and stops them when released. Error
 * reports turn a field's background or an indicator icon orange, clearing restores the normal
 * look, and the title and button text follow locale changes.
 */
package idm.ftdi.programmator.view.plot;

import arto.guiutilities.SmartFrame;
import arto.locale.ChangeLocaleListener;
import arto.locale.ResBundle;

import idm.fonts.Fonts;
import idm.ftdi.eeprom.controller.TimerListener;
import idm.ftdi.eeprom.model.EepromModel;
import idm.ftdi.programmator.view.DataTypeConverter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;

public class AngleFrame extends JFrame  implements ErrorReg, ChangeLocaleListener {

    private static final long serialVersionUID = 1L;

    /**
     * Icons are read again from these classpath URLs with ImageIO on every indicator update rather
     * than kept in memory.
     */
    private final URL urlIconGreen = AngleFrame.class.getResource("/idm/ftdi/programmator/view/images/circle_green.png");
    private final URL urlIconRed = AngleFrame.class.getResource("/idm/ftdi/programmator/view/images/circle_red.png");
    private final URL urlIconOrange = AngleFrame.class.getResource("/idm/ftdi/programmator/view/images/circle_orange.png");

    private JToggleButton btnStart;
    private EepromModel model;
    private JLabel sinRegLabel, cosRegLabel, cordicOutLabel, angDigLabel, eloadLabel, otrYLabel, otrXLabel;
    private JTextField sinRegField, cosRegField, cordicOutField, angDigField;
    private JLabel eloadInd, otrYInd, otrXInd;
    private ArrayList<TimerListener> timerListeners;

    private final int DEFAULT_WIDTH = 400;
    private final int DEFAULT_HEIGHT = 470;

    private ResBundle localize;

    /**
     * Same order as the rows of the layout; the whole list goes to each TimerListener on start.
     */
    private final List<String> timerRegisters = Stream.of(
    		"OutY", 
    	    "OutX", 
    	    "Zout",
    	    "ANGLE_OUT", 
    	    "ELOAD_READY",
    	    "OTR_Y",
    	    "OTR_X"
    	).collect(Collectors.toList());
    
    /**
     * createComp must run before the change listener and the first setValue, which both write into
     * its fields and indicators. setComp then lays them out, and localeChanged sets the title and
     * button text.
     */
    public AngleFrame(EepromModel model, JFrame owner) {
    	Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the frame on screen: half the leftover width and height on each side.
        this.setBounds((scrSize.width - DEFAULT_WIDTH)/2, (scrSize.height - DEFAULT_HEIGHT)/2, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        this.setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        localize = arto.locale.LocalizedResourceSet.current().newBundle(this.getClass());
        arto.locale.LocalizedResourceSet.current().addChangeLocaleListener(this);

        timerListeners = new ArrayList<TimerListener>();
        this.model = model;

        this.setResizable(false);

        createComp();

        model.addChangeListener((ChangeEvent e) ->{
        	setValue();
        });
        
        setComp();
        localeChanged();

        // Fills every field and indicator from the model's current values, because the listener
        // only reacts to later changes.
        setValue();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                btnStart.requestFocusInWindow();
            }
        });

        SmartFrame.glue(this, owner, 2);
    }

    @Override
    public void localeChanged() {
        setTitle(localize.getRes("title"));
        if (btnStart.isSelected()){
            btnStart.setText(localize.getRes("stop"));
        }
        else {
            btnStart.setText(localize.getRes("start"));
        }
    }

    private void createComp(){
        // Labels show the raw register names, not text from the resource bundle.
        sinRegLabel = createLabel("OutY");
        cosRegLabel = createLabel("OutX");
        cordicOutLabel = createLabel("Zout");
        angDigLabel = createLabel("ANGLE_OUT");
        eloadLabel = createLabel("ELOAD_READY");
        otrYLabel = createLabel("OTR_Y");
        otrXLabel = createLabel("OTR_X");

        sinRegField = createField();
        cosRegField = createField();
        cordicOutField = createField();
        angDigField = createField();

        // All three indicators start with the green icon until the first setValue redraws them
        // from the model.
        try {
			eloadInd = new JLabel(new ImageIcon(ImageIO.read(urlIconGreen)));
			otrYInd = new JLabel(new ImageIcon(ImageIO.read(urlIconGreen)));
			otrXInd = new JLabel(new ImageIcon(ImageIO.read(urlIconGreen)));
		} catch (IOException e1) {}

        btnStart = new JToggleButton();
        btnStart.setFont(Fonts.TEXT_FONT);

        // Starts only the listeners not yet running and stops only the running ones, and passes
        // all seven register names on start.
        btnStart.addActionListener((ActionEvent e) -> {
            if (btnStart.isSelected()){
                btnStart.setText(localize.getRes("stop"));
                for (TimerListener tl: timerListeners){
                    if (!tl.isStarted()){
                        tl.start(timerRegisters);
                    }
                }
            }
            else {
                btnStart.setText(localize.getRes("start"));
                for (TimerListener tl: timerListeners){
                    if (tl.isStarted()){
                        tl.stop();
                    }
                }
            }
        });
    }

    private JLabel createLabel(String text){
        JLabel label = new JLabel(text);
        return label;
    }

    /**
     * Fields are for display only and aligned right for numbers.
     */
    private JTextField createField(){
        JTextField field = new JTextField();
        field.setEditable(false);
        field.setHorizontalAlignment(JTextField.RIGHT);
        return field;
    }

    // a set ELOAD_READY flag is the good state, so the indicator is inverted
    private void setEloadInd(boolean b){
        setInd(eloadInd, !b);
    }

    private void setOtrYInd(boolean b){
        setInd(otrYInd, b);
    }

    private void setOtrXInd(boolean b){
        setInd(otrXInd,b);
    }

    /**
     * true picks the red icon and false the green one, e.g. OTR_Y = 1 gives red, while ELOAD_READY
     * = 1 gives green after the inversion in setEloadInd. On an IOException the label keeps its
     * previous icon.
     */
    private void setInd(JLabel label, boolean b){
        URL iconUrl = b ? urlIconRed : urlIconGreen;
        try {
			label.setIcon(new ImageIcon(ImageIO.read(iconUrl)));
		} catch (IOException e) {}
    }

    /**
     * The orange icon stays until clearError redraws the indicator from the model's value.
     */
    private void setEloadError(){
        try {
			eloadInd.setIcon(new ImageIcon(ImageIO.read(urlIconOrange)));
		} catch (IOException e) {}
    }

    private void setOtrYError(){
        try {
			otrYInd.setIcon(new ImageIcon(ImageIO.read(urlIconOrange)));
		} catch (IOException e) {}
    }

    private void setOtrXError(){
        try {
			otrXInd.setIcon(new ImageIcon(ImageIO.read(urlIconOrange)));
		} catch (IOException e) {}
    }

    private void setComp(){
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        // One constraints object serves every component, so each setting below carries over to all
        // later add calls until it is changed again.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.weightx = 10.0;
        constraints.weighty = 10.0;
        constraints.insets = new Insets(5,5,5,5);

        // Column 0 holds the register name labels in rows 0 to 6, each filling its cell.
        add(sinRegLabel, constraints, 0, 0, 1, 1);
        add(cosRegLabel, constraints, 0, 1, 1, 1);
        add(cordicOutLabel, constraints, 0, 2, 1, 1);
        add(angDigLabel, constraints, 0, 3, 1, 1);
        add(eloadLabel, constraints, 0, 4, 1, 1);
        add(otrYLabel, constraints, 0, 5, 1, 1);
        add(otrXLabel, constraints, 0, 6, 1, 1);

        // Column 1 holds the values and indicators. Weighty 0 and horizontal fill keep their
        // height at the preferred size.
        constraints.weightx = 10.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        add(sinRegField, constraints, 1, 0, 1, 1);
        add(cosRegField, constraints, 1, 1, 1, 1);
        add(cordicOutField, constraints, 1, 2, 1, 1);
        add(angDigField, constraints, 1, 3, 1, 1);
        add(eloadInd, constraints, 1, 4, 1, 1);
        add(otrYInd, constraints, 1, 5, 1, 1);
        add(otrXInd, constraints, 1, 6, 1, 1);

        // The button sits alone in row 7 under the values, aligned right at its preferred size.
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.EAST;

        add(btnStart, constraints, 1, 7, 1, 1);
    }

    /**
     * Reads all seven registers on each call, whatever register changed. OutY and OutX go to
     * DataTypeConverter.intToStringDecSign together with the register length from getReg, while
     * Zout and ANGLE_OUT are printed with Integer.toString. A flag counts as set only when it
     * equals 1, so 0 and 2 both count as clear.
     */
    private void setValue(){
        sinRegField.setText(DataTypeConverter.intToStringDecSign(model.getValue("OutY"), model.getReg("OutY").getLength()));
        cosRegField.setText(DataTypeConverter.intToStringDecSign(model.getValue("OutX"), model.getReg("OutX").getLength()));
        cordicOutField.setText(Integer.toString(model.getValue("Zout")));
        angDigField.setText(Integer.toString(model.getValue("ANGLE_OUT")));
        setEloadInd(model.getValue("ELOAD_READY") == 1);
        setOtrYInd(model.getValue("OTR_Y") == 1);
        setOtrXInd(model.getValue("OTR_X") == 1);
    }

    /**
     * Case by case: b true enables the button and, if it is pressed in, clicks it out, which stops
     * the running listeners. b false with the button released disables it. b false while pressed
     * in leaves the button and the polling unchanged.
     */
    public void setEnabledButton(boolean b){
        if (!(btnStart.isSelected() && !b)){
            btnStart.setEnabled(b);
            if (btnStart.isSelected()){
                btnStart.doClick();
            }
        }
    }

    public void addListener(TimerListener listener){
        timerListeners.add(listener);
    }

    public void removeListener(TimerListener listener){
        timerListeners.remove(listener);
    }

    /**
     * GridBagLayout stores its own copy of the constraints on add, so setComp can keep changing
     * the same object between calls.
     */
    private void add(Component c, GridBagConstraints constraints, int x, int y, int w, int h){
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridheight = h;
        constraints.gridwidth = w;
        getContentPane().add(c, constraints);
    }

    @Override
    public void setError(String regName) {
    	// Text fields turn orange, while the three flag registers switch to the orange icon. Names
    	// not listed are ignored.
    	switch (regName) {
    	case "OutY":
    		sinRegField.setBackground(Color.orange);
    		break;	
    	case "OutX":
    		cosRegField.setBackground(Color.orange);
    		break;
    	case "Zout":
    		cordicOutField.setBackground(Color.orange);
    		break;
    	case "ANGLE_OUT":
    		angDigField.setBackground(Color.orange);
    		break;
    	case "ELOAD_READY":
    		setEloadError();
    		break;	
    	case "OTR_Y":
    		setOtrYError();
    		break;
    	case "OTR_X":
    		setOtrXError();
    		break;
    	}
    }

    @Override
    public void clearError(String regName) {
    	// Text fields get the frame background back. Indicators are redrawn from the register's
    	// value in the model.
    	switch (regName) {
    	case "OutY":
    		sinRegField.setBackground(this.getBackground());
    		break;	
    	case "OutX":
    		cosRegField.setBackground(this.getBackground());
    		break;
    	case "Zout":
    		cordicOutField.setBackground(this.getBackground());
    		break;
    	case "ANGLE_OUT":
    		angDigField.setBackground(this.getBackground());
    		break;
    	case "ELOAD_READY":
    		// Same comparison to 1 as setValue, so the redrawn icon matches what the next refresh
    		// shows.
    		setEloadInd(model.getValue("ELOAD_READY") == 1);
    		break;	
    	case "OTR_Y":
    		setOtrYInd(model.getValue("OTR_Y") == 1);
    		break;
    	case "OTR_X":
    		setOtrXInd(model.getValue("OTR_X") == 1);
    		break;
    	}
    }

    @Override
    public void setError(ArrayList<String> regNames) {
        // Marks each name in list order; names with no matching widget fall through the switch.
        for (String s: regNames){
            setError(s);
        }
    }

    @Override
    public void clearError(ArrayList<String> regNames) {
    	for (String s: regNames){
            clearError(s);
        }
    }
}
