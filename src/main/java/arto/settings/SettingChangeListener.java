/*
 * Binds a callback to one setting name; AbstractSettings notifies it only when that name equals
 * the changed property.
 */
package arto.settings;

public abstract class SettingChangeListener {
  
  private String settingName;
  
  public SettingChangeListener(String settingName) {
    this.settingName = settingName;
  }
  
  public String getSettingName() {
    return settingName;
  }
  
  public abstract void settingChanged(Object value);
  
}
