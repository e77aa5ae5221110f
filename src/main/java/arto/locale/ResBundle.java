/*
 * Wraps a ResourceBundle that can be reloaded for another locale under the same base name, and
 * reads strings without throwing when a key is missing.
 */
package arto.locale;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResBundle {
  
  private ResourceBundle bundle;
  
  public ResBundle(String baseName, Locale locale) {
    bundle = ResourceBundle.getBundle(baseName, locale);
  }
  
  public ResBundle(String baseName, ResourceBundle.Control control) {
    bundle = ResourceBundle.getBundle(baseName, control);
  }
  
  public void changeLocale(Locale locale) {
    bundle = ResourceBundle.getBundle( bundle.getBaseBundleName(), locale );
  }
  
  public String getRes(String key) {
    try {
      return bundle.getString(key);
    }
    catch(MissingResourceException e) {
      // A missing key gives a single space instead of an exception.
      return " ";
    }
  }
  
  public ResourceBundle getBundle() {
    return bundle;
  }
  
}
