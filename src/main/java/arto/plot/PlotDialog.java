/*
 * Builds a non-modal Swing dialog that collects plot parameters and passes them to every
 * registered PlotDialogController when OK is pressed. The parameters are the X-axis domain type,
 * the X and Y source texts, a point count and a read period. The dialog Type decides which panels
 * exist: NEW has plot choice, axes, settings and buttons; ADD has only axes and buttons; SETTINGS
 * has only spinners and buttons. Fields of panels that were not built stay null, which is why
 * several methods test them first. Plot names returned by a controller's newPlot are kept with
 * their domain type, so choosing one of them later restores its X-axis type, and plotClosing drops
 * them again.
 */
package arto.plot;

import arto.guiutilities.RolloutDialog2;
import arto.guiutilities.SmartWindow;
import arto.locale.ChangeLocaleListener;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicSpinnerUI;

public class PlotDialog extends RolloutDialog2 implements ChangeLocaleListener, ClosePlotListener {

  /**
   * Minimum dialog size in pixels, applied in init.
   */
  protected final static int DEF_W = 380;
  protected final static int DEF_H = 350;
  /**
   * Starting values of the points spinner and the period spinner.
   */
  protected final static int DEF_SERIES_LEN = 500;
  protected final static int DEF_READ_PERIOD = 200;
  /**
   * Preferred size shared by combos, text fields, spinners and buttons.
   */
  protected final static int COMPONENT_H = 20;
  protected final static int COMPONENT_W = 100;

  /**
   * Plot name returned by newPlot mapped to the domain type it was created with; read when that
   * name is picked in comboPlots, emptied entry by entry in plotClosing.
   */
  private HashMap<String, PlotDomainType> mapPlotTypes;
  /**
   * Fetched once in init; every label, title and tooltip text is read through it.
   */
  private ResBundle localize;
  /**
   * Set before init and never changed; picks the panels built and the branch of actionOk that
   * runs.
   */
  protected final PlotDialog.Type dialogType;

  // label + spinner with change listener
  private JLabel lblPoints;
  /**
   * Exists only for NEW and SETTINGS, where createSettingsPanel runs.
   */
  protected JSpinner spinnerPoints;
  private JLabel lblPeriod;
  protected JSpinner spinnerPeriod;
  // label + combo box + text field with action listener
  private JLabel lblAxisX;
  /**
   * Exists only for NEW and ADD. Item order 0 date, 1 variable, 2 count must match
   * getDomainType(int), setDomainType and localeChanged.
   */
  protected JComboBox<String> comboAxisX;
  /**
   * Visible only while the VARIABLE item is selected in comboAxisX.
   */
  protected JTextField textAxisX;
  /**
   * Last non-null type chosen in comboAxisX; reapplied each time the dialog is shown.
   */
  private PlotDomainType lastDomainType;
  // label + text field with focus listener
  private JLabel lblAxisY;
  protected JTextField textAxisY;
  // two buttons
  protected JButton btnOk;
  protected JButton btnCancel;
  // radio buttons and combo box for active plots
  protected JRadioButton rbtnNewPlot;
  protected JRadioButton rbtnAddPlot;
  protected JComboBox<String> comboPlots;

  /**
   * Created on first addDialogController; while it is null, actionOk returns without hiding the
   * dialog.
   */
  protected List<PlotDialogController> dialogControllers;

  public enum Type { NEW, ADD, SETTINGS }

  /**
   * Each constructor calls a different RolloutDialog2 constructor, passing its size arguments
   * unchanged, then stores the type before init builds the UI.
   */
  public PlotDialog(JFrame owner, PlotDialog.Type type, int side1, int extraDim1, int side2, int extraDim2) {
    super(owner, side1, extraDim1, side2, extraDim2);
    this.dialogType = type;
    init(owner, type);
  }

  public PlotDialog(JFrame owner, PlotDialog.Type type, int side, int extraDim) {
    super(owner, side, extraDim);
    this.dialogType = type;
    init(owner, type);
  }

  public PlotDialog(JFrame owner, PlotDialog.Type type) {
    super(owner);
    this.dialogType = type;
    init(owner, type);
  }

  /**
   * Kept in insertion order; a controller added twice is called twice per OK.
   */
  public void addDialogController(PlotDialogController contr) {
    if (dialogControllers == null) {
      dialogControllers = new ArrayList<>();
    }
    dialogControllers.add(contr);
  }

  /**
   * Returns false if none was ever added; List.remove drops only the first matching entry.
   */
  public boolean removeDialogController(PlotDialogController contr) {
    if (dialogControllers == null) {
      return false;
    }
    return dialogControllers.remove(contr);
  }

  /**
   * Only for NEW and ADD dialogs; the text goes to controllers as the X source on OK.
   */
  public void setSrcX(String src) {
    textAxisX.setText(src);
  }

  public void setSrcY(String src) {
    textAxisY.setText(src);
  }

  /**
   * Only for NEW and SETTINGS dialogs; the int is boxed to Integer, which the getters cast back.
   */
  public void setPointCount(int count) {
    spinnerPoints.setValue(count);
  }

  /**
   * The cast holds because the model was seeded with Integer value and step, so stepping keeps
   * Integer values.
   */
  public int getPointsCount() {
    return (Integer) spinnerPoints.getValue();
  }

  public void setReadPeriod(int millis) {
    spinnerPeriod.setValue(millis);
  }

  public int getReadPeriod() {
    return (Integer) spinnerPeriod.getValue();
  }

  /**
   * localize must be set before setDialogTitle and setComponents, which read it, and setComponents
   * must run before btnOk is used at the end.
   */
  private void init(JFrame owner, PlotDialog.Type type) {
    setModal(false);
    localize = LocalizedResourceSet.current().newBundle(PlotDialog.class);
    mapPlotTypes = new HashMap<>();
    // Hiding keeps the instance, its controllers and its plot list for the next show; main
    // switches this to dispose.
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    setMinimumSize(new Dimension(DEF_W, DEF_H));
    setResizable(false);
    setDialogTitle(type);

    // Placement goes through SmartWindow, using the owner when one is given and the screen
    // otherwise.
    if (owner != null) {
      SmartWindow.toParentCenter(this, owner);
    } else {
      SmartWindow.toScreenCenter(this);
    }

    getCenter().setLayout(new GridBagLayout());
    setComponents(type);

    // Centres on the owner again at the first open; wasOpened keeps any later open event from
    // moving the dialog.
    addWindowListener(new WindowAdapter() {
      boolean wasOpened;
      @Override
      public void windowOpened(WindowEvent e) {
        if (!wasOpened && owner != null) {
          SmartWindow.toParentCenter(PlotDialog.this, owner);
        }
        wasOpened = true;
      }
    });

    // On every show, reselects lastDomainType in the X combo (absent in SETTINGS) and moves focus
    // to OK.
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        if (comboAxisX != null) {
          setDomainType(lastDomainType);
        }
        btnOk.requestFocus();
      }
    });

    // Enter presses OK through the default button; Escape anywhere in the focused window runs
    // actionCancel.
    btnOk.setDefaultCapable(true);
    getRootPane().setDefaultButton(btnOk);
    getRootPane().registerKeyboardAction(evt -> { actionCancel(); },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * Each case stacks its panels in one column, rows from 0 down, each filling the width. In ADD
   * the X combo is disabled, so the X type can change only through setDomainType. A null type
   * fails in the switch itself with NullPointerException.
   */
  protected void setComponents(PlotDialog.Type type) {
    switch(type) {
      case NEW:
        getCenter().add(createPlotsPanel(),
                new GridBagConstraints(0, 0, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        getCenter().add(createAxesPanel(),
                new GridBagConstraints(0, 1, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        getCenter().add(createSettingsPanel(),
                new GridBagConstraints(0, 2, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        getCenter().add(createControlBox(),
                new GridBagConstraints(0, 3, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        break;
      case ADD:
        getCenter().add(createAxesPanel(),
                new GridBagConstraints(0, 0, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        getCenter().add(createControlBox(),
                new GridBagConstraints(0, 1, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        comboAxisX.setEnabled(false);
        break;
      case SETTINGS:
        getCenter().add(createSettingsPanel(),
                new GridBagConstraints(0, 0, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        getCenter().add(createControlBox(),
                new GridBagConstraints(0, 1, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        break;

      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * One bundle key per type; localeChanged calls this again to refresh the title.
   */
  private void setDialogTitle(PlotDialog.Type type) {
    switch (type) {
      case NEW:
        setTitle(localize.getRes("dialog_title_new"));
        break;
      case ADD:
        setTitle(localize.getRes("dialog_title_add"));
        break;
      case SETTINGS:
        setTitle(localize.getRes("dialog_title_settings"));
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * comboAxisX is created later by createAxesPanel; the listeners here read the field only when
   * clicked, so this build order works.
   */
  protected JPanel createPlotsPanel() {

    rbtnNewPlot = new JRadioButton(localize.getRes("rbtn_new_plot"));
    rbtnNewPlot.setToolTipText(localize.getRes("rbtn_new_plot_tooltip"));
    rbtnNewPlot.setMargin(new Insets(0, 0, 0, 0));
    rbtnAddPlot = new JRadioButton(localize.getRes("rbtn_add_plot"));
    rbtnAddPlot.setToolTipText(localize.getRes("rbtn_add_plot_tooltip"));
    rbtnAddPlot.setMargin(new Insets(0, 0, 0, 0));
    ButtonGroup group = new ButtonGroup();
    group.add(rbtnNewPlot);
    group.add(rbtnAddPlot);
    // Starts in new-plot mode with the add option and plot list disabled; actionOk enables the add
    // option once a plot is created.
    rbtnNewPlot.setSelected(true);
    comboPlots = new JComboBox<>();
    comboPlots.setEnabled(false);
    comboPlots.setPreferredSize(new Dimension(COMPONENT_W, COMPONENT_H));
    comboPlots.setMinimumSize(comboPlots.getPreferredSize());
    // Picking a plot name looks up its stored type and selects it in comboAxisX, e.g. a plot made
    // with VARIABLE selects index 1 and shows textAxisX.
    comboPlots.addActionListener(evt -> setDomainType(mapPlotTypes.get((String)comboPlots.getSelectedItem())));
    comboPlots.setEnabled(false);
    rbtnAddPlot.setEnabled(false);

    // New plot: the X type is freely chosen again.
    rbtnNewPlot.addActionListener(evt -> {
      comboPlots.setEnabled(false);
      comboAxisX.setEnabled(true);
    });
    // Add to plot: the X type is set from the selected plot and locked; an empty list gives null,
    // which setDomainType ignores.
    rbtnAddPlot.addActionListener(evt -> {
      comboPlots.setEnabled(true);
      setDomainType(mapPlotTypes.get((String)comboPlots.getSelectedItem()));
      comboAxisX.setEnabled(false);
    });


    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createEtchedBorder());

    panel.add(rbtnNewPlot,
            new GridBagConstraints(0, 0, 2, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 5, 5), 0, 0));
    panel.add(rbtnAddPlot,
            new GridBagConstraints(0, 1, 1, 1, 30, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 5), 0, 0));
    panel.add(comboPlots,
            new GridBagConstraints(1, 1, 1, 1, 70, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 10), 0, 0));

    return panel;
  }

  /**
   * The OK listener reads dialogType when clicked.
   */
  protected JPanel createControlBox() {
    btnOk = new JButton(localize.getRes("ok"));
    btnOk.setPreferredSize(new Dimension(COMPONENT_W, COMPONENT_H));

    btnCancel = new JButton(localize.getRes("cancel"));
    btnCancel.addActionListener(evt -> { actionCancel(); });
    btnCancel.setPreferredSize(new Dimension(COMPONENT_W, COMPONENT_H));

    btnOk.addActionListener(evt -> { actionOk(dialogType); });

    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createEtchedBorder());

    panel.add(btnOk,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 5), 0, 0));
    panel.add(btnCancel,
            new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 10, 10), 0, 0));

    return panel;
  }

  /**
   * Null for a name never created or already closed.
   */
  public PlotDomainType getDomainType(String plot) {
    return mapPlotTypes.get(plot);
  }

  /**
   * Clears the axis texts when those fields exist so the next show starts blank; spinner values
   * and selections are kept.
   */
  protected void actionCancel() {
    if (textAxisX != null) {
      textAxisX.setText("");
    }
    if (textAxisY != null) {
      textAxisY.setText("");
    }
    setVisible(false);
  }

  /**
   * For NEW, each controller's newPlot gets the X type, both source texts and both spinner values,
   * and each non-null name it returns is recorded and offered in comboPlots. ADD passes a plot id
   * and both texts to addPlot; SETTINGS passes both spinner values to changePlot.
   */
  protected void actionOk(PlotDialog.Type dialogType) {
    if (dialogControllers == null) {
      return;
    }
    switch(dialogType) {
      case NEW:
        // With the add option chosen, a NEW dialog behaves as ADD, and the return skips the
        // new-plot loop.
        if (rbtnAddPlot.isSelected()) {
          actionOk(PlotDialog.Type.ADD);
          return;
        }
        for (PlotDialogController cr : dialogControllers) {
          // Index 0, 1 or 2 gives DATE, VARIABLE or COUNT; no selection (-1) gives null.
          PlotDomainType domainType = getDomainType(comboAxisX.getSelectedIndex());
          String newPlot = cr.newPlot(domainType,
                  textAxisX.getText(),
                  textAxisY.getText(),
                  (int)spinnerPoints.getValue(),
                  (int)spinnerPeriod.getValue());
          if (newPlot != null) {
            mapPlotTypes.put(newPlot, domainType);
            comboPlots.addItem(newPlot);
            rbtnAddPlot.setEnabled(true);
          }
        }
        break;
      case ADD:
        for (PlotDialogController cr : dialogControllers) {
          String plotId;
          if (comboPlots != null) {
            plotId = (String)comboPlots.getSelectedItem();
          } else {
            // ADD-type dialogs have no comboPlots, so the owner frame's title is used as the plot
            // id; constructors accept only JFrame owners.
            plotId = ((JFrame)getOwner()).getTitle();
          }
          cr.addPlot(plotId, textAxisX.getText(), textAxisY.getText());
        }
        break;
      case SETTINGS:
        for (PlotDialogController cr : dialogControllers) {
          cr.changePlot((int)spinnerPoints.getValue(),
                  (int)spinnerPeriod.getValue());
        }
        break;
      default:
        break;
    }
    // Reached for all types once controllers exist; ADD called from NEW also hides here before the
    // return.
    setVisible(false);
  }

  /**
   * Requires comboAxisX to exist, which componentShown checks. setSelectedIndex fires comboAxisX's
   * action listener, which shows or hides textAxisX and records lastDomainType.
   */
  public void setDomainType(PlotDomainType type) {
    if (type == null) {
      return;
    }
    switch(type) {
      case DATE:
        comboAxisX.setSelectedIndex(0);
        break;
      case VARIABLE:
        comboAxisX.setSelectedIndex(1);
        break;
      case COUNT:
        comboAxisX.setSelectedIndex(2);
        break;
      default: break;
    }
  }

  /**
   * Inverse of setDomainType's index choice.
   */
  public PlotDomainType getDomainType(int selectedIndex) {
      switch (selectedIndex) {
          case 0:
              return PlotDomainType.DATE;
          case 1:
              return PlotDomainType.VARIABLE;
          case 2:
              return PlotDomainType.COUNT;
          default:
              return null;
      }
  }

  /**
   * The text column has weight 100 and the combo 1, so the text field takes the spare width when
   * visible.
   */
  protected JPanel createAxisXPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    Dimension minDimension = new Dimension(COMPONENT_W, COMPONENT_H);

    lblAxisX = new JLabel(localize.getRes("lbl_axis_x"));

    comboAxisX = new JComboBox<>();
    comboAxisX.addItem(localize.getRes("axis_date"));
    comboAxisX.addItem(localize.getRes("axis_var"));
    comboAxisX.addItem(localize.getRes("axis_count"));
    comboAxisX.setSelectedIndex(0);
    // The listener is added after this selection, so the start state is set by hand: DATE recorded
    // and textAxisX hidden below.
    lastDomainType = getDomainType(0);
    comboAxisX.addActionListener(evt -> {
      PlotDomainType type = getDomainType(comboAxisX.getSelectedIndex());
      if (type == PlotDomainType.VARIABLE) {
        textAxisX.setVisible(true);
      } else {
        textAxisX.setVisible(false);
      }
      // Re-lays out the row after the text field appears or disappears.
      panel.revalidate();
      // removeAllItems in localeChanged fires this with no selection; the null check keeps
      // lastDomainType unchanged then.
      if (type != null) {
        lastDomainType = type;
      }
    });
    comboAxisX.setPreferredSize(minDimension);

    textAxisX = new JTextField();
    textAxisX.setHorizontalAlignment(SwingConstants.RIGHT);
    textAxisX.setVisible(false);
    textAxisX.setPreferredSize(minDimension);
    textAxisX.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // Selecting all on focus lets typing replace the old source text.
        textAxisX.selectAll();
      }
    });

    panel.add(lblAxisX,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
    panel.add(textAxisX,
            new GridBagConstraints(1, 0, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    panel.add(comboAxisX,
            new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));

    return panel;
  }

  protected JPanel createAxisYPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    Dimension minDimension = new Dimension(COMPONENT_W, COMPONENT_H);

    lblAxisY = new JLabel(localize.getRes("lbl_axis_y"));

    textAxisY = new JTextField();
    textAxisY.setHorizontalAlignment(SwingConstants.RIGHT);
    textAxisY.setPreferredSize(minDimension);
    textAxisY.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        textAxisY.selectAll();
      }
    });

    panel.add(lblAxisY,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
    // Spans two columns of this row's own grid.
    panel.add(textAxisY,
            new GridBagConstraints(1, 0, 2, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));

    return panel;
  }

  /**
   * X row above Y row in one bordered panel.
   */
  protected JPanel createAxesPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createEtchedBorder());

    panel.add(createAxisXPanel(),
            new GridBagConstraints(0, 0, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
    panel.add(createAxisYPanel(),
            new GridBagConstraints(0, 1, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

    return panel;
  }

  protected JPanel createSettingsPanel() {
    Dimension dim = new Dimension(COMPONENT_W, COMPONENT_H);
    lblPoints = new JLabel(localize.getRes("lbl_points"));
    // Both spinners: minimum 1, no maximum, step 1.
    SpinnerNumberModel modelPoints = new SpinnerNumberModel();
    modelPoints.setValue(DEF_SERIES_LEN);
    modelPoints.setMinimum(1);
    modelPoints.setStepSize(1);
    spinnerPoints = new JSpinner(modelPoints);
    spinnerPoints.setToolTipText(localize.getRes("spinner_points_tooltip"));
    spinnerPoints.setPreferredSize(dim);

    lblPeriod = new JLabel(localize.getRes("lbl_period"));
    SpinnerNumberModel modelPeriod = new SpinnerNumberModel();
    modelPeriod.setValue(DEF_READ_PERIOD);
    modelPeriod.setMinimum(1);
    modelPeriod.setStepSize(1);
    spinnerPeriod = new JSpinner(modelPeriod);
    // The current period is placed into the tooltip pattern; MessageFormat groups digits by
    // locale, so 1500 may appear as 1,500.
    spinnerPeriod.setToolTipText(MessageFormat.format(localize.getRes("spinner_period_tooltip"), (int)spinnerPeriod.getValue()));
    spinnerPeriod.setPreferredSize(dim);
    // Keeps the tooltip in step with every value change.
    spinnerPeriod.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        spinnerPeriod.setToolTipText(MessageFormat.format(localize.getRes("spinner_period_tooltip"), (int)spinnerPeriod.getValue()));
      }
    });

    // Etched arrow borders and a left-aligned editor; the casts rely on BasicSpinnerUI returning
    // BasicArrowButton and on a SpinnerNumberModel spinner having a NumberEditor.
    BasicSpinnerUI uiPeriod = new BasicSpinnerUI() {
      @Override
      protected Component createPreviousButton() {
        BasicArrowButton c = (BasicArrowButton)super.createPreviousButton();
        c.setBorder(BorderFactory.createEtchedBorder());
        return c;
      }
      @Override
      protected Component createNextButton() {
        BasicArrowButton c = (BasicArrowButton)super.createNextButton();
        c.setBorder(BorderFactory.createEtchedBorder());
        return c;
      }
      @Override
      protected JComponent createEditor() {
        JSpinner.NumberEditor ed = (JSpinner.NumberEditor)super.createEditor();
        JTextField text = ed.getTextField();
        text.setHorizontalAlignment(SwingConstants.LEFT);
        text.addFocusListener(new FocusAdapter() {
          @Override
          public void focusGained(FocusEvent e) {
            // select the editor text shortly after focus is gained
            new Thread(() -> {
              try {
                Thread.sleep(20);
              } catch (InterruptedException e1) {
              }
              // The selection is queued on the Swing event thread, since the wait runs on a
              // separate thread.
              SwingUtilities.invokeLater(text::selectAll);
            }).start();
          }
        });
        return ed;
      }
    };
    spinnerPeriod.setUI(uiPeriod);

    // Same look and focus handling as uiPeriod, installed on the points spinner.
    BasicSpinnerUI uiPoints = new BasicSpinnerUI() {
      @Override
      protected Component createPreviousButton() {
        BasicArrowButton c = (BasicArrowButton)super.createPreviousButton();
        c.setBorder(BorderFactory.createEtchedBorder());
        return c;
      }
      @Override
      protected Component createNextButton() {
        BasicArrowButton c = (BasicArrowButton)super.createNextButton();
        c.setBorder(BorderFactory.createEtchedBorder());
        return c;
      }
      @Override
      protected JComponent createEditor() {
        JSpinner.NumberEditor ed = (JSpinner.NumberEditor)super.createEditor();
        JTextField text = ed.getTextField();
        text.setHorizontalAlignment(SwingConstants.LEFT);
        text.addFocusListener(new FocusAdapter() {
          @Override
          public void focusGained(FocusEvent e) {
            // select the editor text shortly after focus is gained
            new Thread(() -> {
              try {
                Thread.sleep(20);
              } catch (InterruptedException e1) {
              }
              SwingUtilities.invokeLater(text::selectAll);
            }).start();
          }
        });
        return ed;
      }
    };
    spinnerPoints.setUI(uiPoints);

    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createEtchedBorder());

    panel.add(lblPoints,
            new GridBagConstraints(0, 0, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 5, 5), 0, 0));
    panel.add(spinnerPoints,
            new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 5, 5, 10), 0, 0));
    panel.add(lblPeriod,
            new GridBagConstraints(0, 1, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 5), 0, 0));
    panel.add(spinnerPeriod,
            new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 10, 10), 0, 0));

    return panel;
  }
  /**
   *
   * locale changed handler
   *
   */
  @Override
  public void localeChanged() {
     // Every control is null-checked because only the current Type's panels exist.
     setDialogTitle(dialogType);
     if (rbtnNewPlot != null) {
       rbtnNewPlot.setText(localize.getRes("rbtn_new_plot"));
       rbtnNewPlot.setToolTipText(localize.getRes("rbtn_new_plot_tooltip"));
     }
     if (rbtnAddPlot != null) {
       rbtnAddPlot.setText(localize.getRes("rbtn_add_plot"));
       rbtnAddPlot.setToolTipText(localize.getRes("rbtn_add_plot_tooltip"));
     }
     if (btnOk != null) {
       btnOk.setText(localize.getRes("ok"));
     }
     if (btnCancel != null) {
       btnCancel.setText(localize.getRes("cancel"));
     }
     if (lblAxisX != null) {
       lblAxisX.setText(localize.getRes("lbl_axis_x"));
     }
    if (comboAxisX != null) {
       // The selection is kept by index, e.g. 1 (variable) stays 1 after the items are rebuilt in
       // the new language.
       int selectedIndex = comboAxisX.getSelectedIndex();
       comboAxisX.removeAllItems();
       comboAxisX.addItem(localize.getRes("axis_date"));
       comboAxisX.addItem(localize.getRes("axis_var"));
       comboAxisX.addItem(localize.getRes("axis_count"));
       // Selecting again reruns the combo listener, so textAxisX reappears for VARIABLE after
       // removeAllItems hid it.
       comboAxisX.setSelectedIndex(selectedIndex);
    }
    if (lblAxisY != null) {
      lblAxisY.setText(localize.getRes("lbl_axis_y"));
    }
    if (lblPoints != null) {
      lblPoints.setText(localize.getRes("lbl_points"));
    }
    if (spinnerPoints != null) {
      spinnerPoints.setToolTipText(localize.getRes("spinner_points_tooltip"));
    }
    if (lblPeriod != null) {
      lblPeriod.setText(localize.getRes("lbl_period"));
    }
    if (spinnerPeriod != null) {
      spinnerPeriod.setToolTipText(MessageFormat.format(localize.getRes("spinner_period_tooltip"), (int)spinnerPeriod.getValue()));
    }
    // Texts changed width, so the layout is recomputed.
    revalidate();
  }
  /**
   *
   * close plot handler
   *
   */
  @Override
  public void plotClosing(String plot) {
    // The name leaves both the type map and the plot list.
    mapPlotTypes.remove(plot);
    comboPlots.removeItem(plot);
    if (comboPlots.getItemCount() == 0) {
      // a click, unlike setSelected, also runs the option's own listener
      rbtnNewPlot.doClick(0);
      // With no plots left, the add option is disabled again, as before the first plot was
      // created.
      rbtnAddPlot.setEnabled(false);
    }
  }
  /**
   *
   * test main
   *
   */
  public static void main(String[] args) {
    // No owner, so the dialog centres on the screen; with no controllers, OK does nothing and only
    // Cancel or Escape hides it.
    PlotDialog dialog = new PlotDialog(null, Type.NEW);
    // Overrides the HIDE_ON_CLOSE set in init so closing disposes this test window.
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    dialog.setVisible(true);
  }
}
