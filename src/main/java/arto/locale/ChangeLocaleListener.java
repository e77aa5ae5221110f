/*
 * Callback run by LocalizedResourceSet.setLocale after cached bundles are reloaded.
 */
package arto.locale;

public interface ChangeLocaleListener {
  void localeChanged();
}
