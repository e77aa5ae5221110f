/*
 * Shows one log record at a time from a ListHandler, with Prev and Next buttons to step through
 * the handler's list, a Clear button and a button that toggles a history window. The panel
 * registers itself as the handler's change listener, so the add and clear callbacks update the
 * shown record and the button states. It also registers as a locale listener, so tooltips are
 * reloaded when the language changes. Navigation state lives in the handler; the panel only copies
 * hasPrevious and hasNext into the buttons' enabled flags.
 */
package arto.guiutilities.log;

import arto.guiutilities.SmartButton;
import arto.locale.ChangeLocaleListener;
import arto.locale.LocalizedResourceSet;
import arto.locale.ResBundle;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.logging.LogRecord;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class LogPanel extends JPanel implements ListHandler.ChangeListener, ChangeLocaleListener {
  
  /**
   * Shared bundle for this class's base name, so every LogPanel reads its tooltips from the same
   * cached ResBundle.
   */
  private ResBundle localize;
  
  private ListHandler handler;    
  /**
   * Stays null when the one-argument constructor is used, and then the history button does
   * nothing.
   */
  private LogListViewer listViewer;
  private LogItemPanel logItemPanel;
  private JButton btnPrev;
  private JButton btnNext;
  private JButton btnClear;
  private JButton btnShowHistory;
  
  public LogPanel(ListHandler handler) {
    this.handler = handler;
    this.handler.addChangeListener(this);  
    // The bundle must be set before setComponents, because createControlBox calls setStrings,
    // which reads it.
    localize = LocalizedResourceSet.current().newBundle(this.getClass());    
    LocalizedResourceSet.current().addChangeLocaleListener(this);
    setComponents();
  }
    
  public LogPanel(ListHandler handler, JFrame owner) {
    this.handler = handler;
    this.handler.addChangeListener(this);  
    localize = LocalizedResourceSet.current().newBundle(this.getClass());    
    LocalizedResourceSet.current().addChangeLocaleListener(this);    
    listViewer = new LogListViewer(handler, owner);
    setComponents();
  }
  
  private void setComponents() {
    logItemPanel = new LogItemPanel();
    setLayout(new GridBagLayout());    
    // The record panel spans columns 0 to 6 and takes all spare width (weightx 100). The control
    // box in columns 7 to 8 has weight 0, so it keeps its preferred size.
    add(logItemPanel, new GridBagConstraints(0, 0, 7, 1, 100.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 0), 0, 0));
    add(createControlBox(), new GridBagConstraints(7, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));    
    setBorder(BorderFactory.createEtchedBorder());
  }
  
  private Box createControlBox() {
    
    btnPrev = new JButton();
      URL urlImgPrev = this.getClass().getResource("/arto/guiutilities/img/ic_triangle_up.png");
      SmartButton.setIconToBtn(urlImgPrev, btnPrev);
      btnPrev.setLayout(null);    
      btnPrev.setPreferredSize(new Dimension(15, 10));  
      btnPrev.setMinimumSize(btnPrev.getPreferredSize());
      btnPrev.setMaximumSize(new Dimension(15, 15));  
      // Both arrows start disabled and are enabled only by navigation clicks or by the add
      // callback.
      btnPrev.setEnabled(false);    
    
    btnNext = new JButton();
      URL urlImgNext = this.getClass().getResource("/arto/guiutilities/img/ic_triangle_down.png");    
      SmartButton.setIconToBtn(urlImgNext, btnNext);
      btnNext.setLayout(null);
      btnNext.setPreferredSize(new Dimension(15, 10));      
      btnNext.setMinimumSize(btnNext.getPreferredSize());
      btnNext.setMaximumSize(new Dimension(15, 15));
      btnNext.setEnabled(false);
      
    btnShowHistory = new JButton();
      URL urlImgShowHistory = this.getClass().getResource("/arto/guiutilities/img/ic_list.png");    
      // When setIconToBtn returns false, the button is fixed at 20 by 20 pixels; otherwise its
      // size is left to the layout.
      if( !SmartButton.setIconToBtn(urlImgShowHistory, btnShowHistory) ) {
        btnShowHistory.setPreferredSize(new Dimension(20, 20));  
        btnShowHistory.setMinimumSize(btnShowHistory.getPreferredSize());
        btnShowHistory.setMaximumSize(btnShowHistory.getPreferredSize());
      }
      
    btnClear = new JButton();
      URL urlImgClear = this.getClass().getResource("/arto/guiutilities/img/ic_clear.png");      
      if( !SmartButton.setIconToBtn(urlImgClear, btnClear) ) {
        btnClear.setPreferredSize(new Dimension(20, 20));      
        btnClear.setMinimumSize(btnClear.getPreferredSize());
        btnClear.setMaximumSize(btnClear.getPreferredSize());
      }
      
    setStrings();
    
    btnPrev.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Steps back, then keeps Prev enabled only while the handler reports an earlier record;
        // Next is re-enabled unconditionally.
        showRecord( handler.previous());
        btnPrev.setEnabled( handler.hasPrevious() );
        btnNext.setEnabled(true);
      }
    });
    
    btnNext.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Mirror of the Prev action: Next stays enabled only while hasNext holds, and Prev is
        // re-enabled unconditionally.
        showRecord( handler.next() );
        btnNext.setEnabled( handler.hasNext() );
        btnPrev.setEnabled(true);
      }
    });
    
    btnShowHistory.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Toggles the history window's visibility, and does nothing when no owner frame was given.
        if( listViewer != null ) listViewer.setVisible( !listViewer.isVisible() );
      }
    });
    
    btnClear.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // The panel's own reset happens in clear() below, which runs only when the handler calls
        // it as a change listener.
        handler.clear();
      }
    });
    
    // Prev is stacked over Next in a vertical box, followed by Clear and History with 2 and 1
    // pixel gaps.
    Box boxNavig = Box.createVerticalBox();
    boxNavig.add(btnPrev);
    boxNavig.add(btnNext);
    
    Box box = Box.createHorizontalBox();
    box.add(boxNavig);
    box.add(Box.createHorizontalStrut(2));
    box.add(btnClear);
    box.add(Box.createHorizontalStrut(1));
    box.add(btnShowHistory);
    
    return box;
    
  }//--createControlBox--
  
  /**
   * Can be run again because it only sets tooltip texts, so localeChanged calls it after the
   * shared bundle is reloaded. A missing key gives a single-space tooltip.
   */
  private void setStrings() {
    btnPrev.setToolTipText(localize.getRes("prev_tooltip"));
    btnNext.setToolTipText(localize.getRes("next_tooltip"));
    btnShowHistory.setToolTipText(localize.getRes("show_history_tooltip"));
    btnClear.setToolTipText(localize.getRes("clear_tooltip"));
  }
  
  private void showRecord(LogRecord record) {
    logItemPanel.showRecord(record);
  }
  
  
  
  /*implementation ListHandler change listener*/
  @Override
  public void add() {
    // For a new record, Prev turns on if the handler has an earlier one, the record returned by
    // next() is shown, and Next is disabled.
    if( handler.hasPrevious() ) btnPrev.setEnabled(true);
    showRecord( handler.next());
    btnNext.setEnabled(false);
  }
  
  @Override
  public void clear() {
    // A null record is passed to LogItemPanel, and both arrows are disabled.
    showRecord( null );
    btnPrev.setEnabled(false);
    btnNext.setEnabled(false);
  }
  
  @Override
  public void localeChanged() {
    setStrings();
  }
  
}//--class LogPanel--
