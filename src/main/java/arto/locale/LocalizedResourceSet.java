/*
 * Holds the application-wide locale, a cache of ResBundles keyed by base name and a list of locale
 * listeners, reached through the single instance from current(). Components get their bundles from
 * newBundle. setLocale swaps the locale, reloads every cached bundle in place and then notifies
 * the listeners, so a listener that reads its bundle again sees the new strings.
 */
package arto.locale;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Class represents a localized resource set.
 */
public class LocalizedResourceSet {  
  
  private HashMap<String, ResBundle> bundles;
  private List<ChangeLocaleListener> listeners;
  private Locale currentLocale;
  /**
   * Created eagerly when the class loads; the constructor is private, so this is the only
   * instance.
   */
  private static LocalizedResourceSet set = new LocalizedResourceSet();
  
  public static LocalizedResourceSet current() {
    return set;
  }
  
  private LocalizedResourceSet() {
    bundles = new HashMap<>();
    listeners = new LinkedList<>();
    currentLocale = Locale.getDefault();
  }
  
  public void addChangeLocaleListener(ChangeLocaleListener listener) {
   listeners.add(listener);
  }
  
  /**
   * A base name already in use gives the bundle made for it before, so every component of a class
   * shares one bundle, which setLocale reloads.
   */
  public ResBundle newBundle(String baseName) {
    return bundles.computeIfAbsent(baseName, name -> new ResBundle(name, currentLocale));
  }
  
  public ResBundle newBundle(String baseName, ResourceBundle.Control control) {
    return bundles.computeIfAbsent(baseName, name -> new ResBundle(name, control));
  }
  
  public ResBundle newBundle(Class cl) {
    // For LogPanel this gives the base name arto.guiutilities.log.res.LogPanel.
    String baseName = cl.getPackage().getName() + ".res." + cl.getSimpleName();
    return newBundle(baseName);
  }
  
  public ResBundle newBundle(Class cl, ResourceBundle.Control control) {
    String baseName = cl.getPackage().getName() + ".res." + cl.getSimpleName();
    return newBundle(baseName, control);
  }
    
  public Locale currentLocale() {
    return currentLocale;
  }
  
  /**
   * Bundles are reloaded before listeners run; swapping the two loops would let listeners read
   * strings from the old locale.
   */
  public void setLocale(String name) {  
    currentLocale = new Locale( name );
    for(String key : bundles.keySet() ) {
      bundles.get(key).changeLocale( currentLocale );
    }
    for(ChangeLocaleListener l : listeners) {
      l.localeChanged();
    }
  }
  
  public void setEnglish() {
    setLocale("en");
  }
  
  public void setRussian() {
    setLocale("ru");
  }
      
}
