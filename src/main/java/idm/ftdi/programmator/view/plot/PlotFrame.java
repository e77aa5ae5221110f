/*
 * Shows the ANGLE_OUT register of an EepromModel as a plot, with a read-only numeric field below
 * it, and a toggle button that starts and stops registered TimerListeners. Every change event from
 * the model pushes ANGLE_OUT's current value into both the plot and the field. Pressing the button
 * in starts the listeners with the register list, and releasing it stops them. ErrorReg calls
 * colour the field orange for ANGLE_OUT only, and the title and button text follow locale changes.
 */
package idm.ftdi.programmator.view.plot;

import arto.guiutilities.SmartFrame;
import arto.locale.ChangeLocaleListener;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;

import idm.fonts.Fonts;
import idm.ftdi.eeprom.controller.TimerListener;
import idm.ftdi.eeprom.model.EepromModel;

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
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

public class PlotFrame extends JFrame implements ErrorReg, ChangeLocaleListener{

    private static final long serialVersionUID = 1L;

    private Plot plotPanel;
    private JToggleButton btnStart;
    private JLabel label;
    private JTextField textField;
    private ArrayList<TimerListener> timerListeners;

    private final int DEFAULT_WIDTH = 400;
    private final int DEFAULT_HEIGHT = 470;

    private ResBundle localize;

    /**
     * Register names given to each TimerListener on start; it holds only the main register.
     */
    private List<String> timerRegisters;

    public PlotFrame(EepromModel model, JFrame owner){
    	String mainRegister = "ANGLE_OUT";
    	timerRegisters = new ArrayList<String>();
    	timerRegisters.add(mainRegister);
        // The source of the event is not checked, so a change to any register redraws with
        // ANGLE_OUT's value.
        model.addChangeListener((ChangeEvent e)->setValue(model.getValue(mainRegister)));

        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the frame, e.g. on a 1920x1080 screen x = (1920-400)/2 = 760 and y =
        // (1080-470)/2 = 305.
        this.setBounds((scrSize.width - DEFAULT_WIDTH)/2, (scrSize.height - DEFAULT_HEIGHT)/2, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        this.setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        this.setResizable(false);

        localize = LocalizedResourceSet.current().newBundle(this.getClass());
        LocalizedResourceSet.current().addChangeLocaleListener(this);
        timerListeners = new ArrayList<>();

        // The components must exist before localeChanged and setValue(0), which both use them.
        createComp();
        setComp();

        localeChanged();

        setValue(0);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                btnStart.requestFocusInWindow();
            }
        });

        SmartFrame.glue(this, owner, SwingConstants.RIGHT);
    }

    @Override
    public void localeChanged() {
        setTitle(localize.getRes("title"));
        // Button text follows the toggle state, so a locale switch while polling still shows the
        // stop label.
        if (btnStart.isSelected()){
            btnStart.setText(localize.getRes("stop"));
        }
        else {
            btnStart.setText(localize.getRes("start"));
        }
    }

    private void createComp(){
       plotPanel = new Plot(0, 8191, 1023.875);
       label = new JLabel("Data");
       label.setFont(Fonts.TEXT_FONT.deriveFont(24.0F));
       textField = new JTextField();
       textField.setEditable(false);
       textField.setFont(Fonts.DIGIT_FONT.deriveFont(24.0F));
       textField.setHorizontalAlignment(JTextField.RIGHT);
       btnStart = new JToggleButton();
       btnStart.setFont(Fonts.TEXT_FONT);

       // Only listeners not yet running are started and only running ones are stopped, so no
       // listener is started twice.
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

    private void setComp() {
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.weightx = 10.0;
        constraints.weighty = 10.0;
        constraints.insets = new Insets(5,5,5,5);

        // The plot spans all three columns of row 0. With weighty 10 against 0 for row 1, it takes
        // all the extra vertical space.
        add(plotPanel.getChartPanel(), constraints, 0, 0, 3, 1);

        constraints.weightx = 10.0;
        constraints.weighty = 0.0;
        add(textField, constraints, 1, 1, 1, 1);

        // The label and the button keep their preferred widths, and the text field in the middle
        // column takes the horizontal slack.
        constraints.weightx = 0.0;
        add(label, constraints, 0, 1, 1, 1);
        add(btnStart, constraints, 2, 1, 1, 1);
        btnStart.setMinimumSize(new Dimension(75, 1));
    }

    /**
     * The field shows the full double text, e.g. 512 appears as 512.0.
     */
    public void setValue(double val){
        plotPanel.setValue(val);
        textField.setText(Double.toString(val));
    }

    public void setEnabledButton(boolean b){
        // Case by case: b true enables the button and, if it is pressed in, clicks it out, which
        // stops the running listeners. b false with the button released disables it. b false while
        // pressed in changes nothing.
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
     * GridBagLayout stores its own copy of the constraints when a component is added, so callers
     * can reuse and change one constraints object.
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
    	// Only ANGLE_OUT has a field here; any other name falls through the switch.
    	switch (regName) {
    	case "ANGLE_OUT":
    		textField.setBackground(Color.orange);
    		break;
    	}
    }

    @Override
    public void clearError(String regName) {
    	switch (regName) {
    	case "ANGLE_OUT":
    		// Restores the frame's background colour.
    		textField.setBackground(this.getBackground());
    		break;
    	}
    }

    @Override
    public void setError(ArrayList<String> regNames) {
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
