/*
 * True only when the default locale's language code is "ru".
 */
package ru.telvevan.androidclient.maps.util;

import java.util.Locale;

public class LocaleUtils {

  public static boolean isRussianLocale() {
    return "ru".equals(Locale.getDefault().getLanguage());
  }
}
