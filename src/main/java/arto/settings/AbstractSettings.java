/*
 * Base for settings classes that keep current values in one Properties object and fall back to a
 * second one holding defaults. Each typed setter stores the new value and returns the value it
 * replaced, or the default when there was none. It passes that same returned value to every
 * listener registered under the property's name. Subclasses must assign settings and
 * defaultSettings before any method here runs, since each method dereferences them.
 */
package arto.settings;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class AbstractSettings {
  
  protected Properties settings;
  protected Properties defaultSettings;
  protected List<SettingChangeListener> listeners;
  
  public void addSettingChangeListener(SettingChangeListener listener) {
    // The listener list is created lazily, so the setters check it for null before notifying.
    if( listeners == null ) listeners = new LinkedList<>();
    listeners.add(listener);
  }
  
  protected String setPropertyByDefault(String propertyName) {
    String prev, result;
    prev = (String) settings.setProperty(propertyName, defaultSettings.getProperty(propertyName) );
    if( prev != null ) result = prev;
    else result = defaultSettings.getProperty(propertyName);
    if( listeners != null ) {
      for(SettingChangeListener listener : listeners) {
        if( listener.getSettingName().equals(propertyName) ) {          
          listener.settingChanged(result);
        }
      }
    } 
    return result;
  }
  
  /**
   * Example: with x holding "false", setBooleanProperty("x", true) stores "true" and returns
   * false, and matching listeners also receive false.
   */
  protected boolean setBooleanProperty(String propertyName, boolean value) {
    String prev;
    Boolean result;
    prev = (String) settings.setProperty(propertyName, Boolean.toString(value));
    if( prev != null ) result = Boolean.parseBoolean(prev);
    else result = Boolean.parseBoolean( defaultSettings.getProperty(propertyName) );
    if( listeners != null ) {
      for(SettingChangeListener listener : listeners) {
        if( listener.getSettingName().equals(propertyName) ) {
          listener.settingChanged(result);
        }
      }
    }
    return result;
  }
  
  protected int setIntegerProperty(String propertyName, int value) {
    String prev;
    int result;
    prev = (String) settings.setProperty(propertyName, Integer.toString(value));
    if( prev != null ) result = Integer.parseInt(prev);
    else result = Integer.parseInt( defaultSettings.getProperty(propertyName) );
    if( listeners != null ) {
      for(SettingChangeListener listener : listeners) {
        if( listener.getSettingName().equals(propertyName) ) {          
          listener.settingChanged(result);
        }
      }
    }
    return result;
  }
  
  protected String setStringProperty(String propertyName, String value) {
    String prev, result;
    prev = (String) settings.setProperty(propertyName, value);
    if( prev != null ) result = prev;
    else result = defaultSettings.getProperty(propertyName);
    if( listeners != null ) {
      for(SettingChangeListener listener : listeners) {
        if( listener.getSettingName().equals(propertyName) ) {          
          listener.settingChanged(result);
        }
      }
    }
    return result;
  }
  
  /**
   * A missing value, or any text other than "true" in any letter case, parses as false.
   */
  protected boolean getBooleanProperty(String propertyName) {
    return Boolean.parseBoolean( settings.getProperty(propertyName) );
  }
  
  /**
   * A missing value also lands in the catch, since Integer.parseInt(null) throws
   * NumberFormatException. For example, a stored "abc" is overwritten by the default, and the
   * default's parsed value is returned.
   */
  protected int getIntegerProperty(String propertyName) {
    try {
      return Integer.parseInt( settings.getProperty(propertyName) );
    }
    //if incorrect data, set the default value of this property
    catch (NumberFormatException e) {
      settings.setProperty(propertyName, defaultSettings.getProperty(propertyName) );
      return Integer.parseInt( defaultSettings.getProperty(propertyName) );
    }
  }
  
}//--class AbstractSettings--
