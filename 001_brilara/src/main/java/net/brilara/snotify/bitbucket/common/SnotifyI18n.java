package net.brilara.snotify.bitbucket.common;

import com.atlassian.sal.api.message.I18nResolver;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;

/**
 * Resolves texts and formats dates for one fixed locale.
 */
public class SnotifyI18n implements ISnotifyI18n {

  private final I18nResolver i18n;
  private final Locale locale;

  public SnotifyI18n(final I18nResolver i18n, final Locale locale) {
    this.i18n = i18n;
    this.locale = locale;
    if (i18n == null) {
      throw new IllegalArgumentException("I18n must not be null.");
    }
    if (locale == null) {
      throw new IllegalArgumentException("Locale must not be null.");
    }
  }

  public String getText(String key) {
    return i18n.getText(locale, key);
  }

  /**
   * Placeholders are filled with MessageFormat, so a single quote in a raw text must be doubled to
   * appear literally.
   */
  public String getText(String key, Object value) {
    String rawText = i18n.getRawText(locale, key);
    return MessageFormat.format(rawText, value);
  }

  public String getText(String key, Object value1, Object value2) {
    String rawText = i18n.getRawText(locale, key);
    return MessageFormat.format(rawText, value1, value2);
  }

  /**
   * The one and two argument forms give the same result as this one.
   */
  public String getText(String key, Object... values) {
    String rawText = i18n.getRawText(locale, key);
    return MessageFormat.format(rawText, values);
  }

  /**
   * Formats a date according to locale.
   * 
   * @param date to format
   * @param style of formatting
   * @return formatted date
   */
  public String formatDate(LocalDate date, FormatStyle style) {
    // A FormatStyle of LONG or FULL may need zone data that a LocalDate or LocalTime lacks and
    // then fails at format time.
    final DateTimeFormatter formatter = DateTimeFormatter//
        .ofLocalizedDate(style)//
        .withLocale(locale);

    return formatter.format(date);
  }

  /**
   * Formats a date and time according to locale.
   * 
   * @param date to format
   * @param style of formatting
   * @return formatted date and time
   */
  public String formatDateTime(LocalDateTime date, FormatStyle style) {
    final DateTimeFormatter formatter = DateTimeFormatter//
        .ofLocalizedDateTime(style)//
        .withLocale(locale);

    return formatter.format(date);
  }

  /**
   * Formats a time according to locale.
   * 
   * @param time to format
   * @param style of formatting
   * @return formatted time
   */
  public String formatTime(LocalTime time, FormatStyle style) {
    final DateTimeFormatter formatter = DateTimeFormatter//
        .ofLocalizedTime(style)//
        .withLocale(locale);

    return formatter.format(time);
  }
}
