/*
 * Edits a Long app property through a text input by keeping the value as the text the user typed.
 * read turns the stored number into text, receive takes the trimmed request parameter or falls
 * back to the property's default, and store parses the text back into a Long before writing it.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl.wrapper;

import javax.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.templates.handler.IInputHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.AAppPropValueHandler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringInputToLongWrapperHandler
    extends AAppPropValueHandler<String> implements IInputHandler {

  private static final Logger log = LoggerFactory.getLogger(StringInputToLongWrapperHandler.class);

  public StringInputToLongWrapperHandler(final String id, final ISnotifyAppProperties appProps,
      final EProperty prop) {
    super(id, appProps, prop);
    if (!Long.class.equals(prop.getType())) {
      throw new IllegalArgumentException("Only a 'Long' property is allowed.");
    }
  }

  @Override
  public void read() {
    Long number = getAppProps().getLong(getProp());
    setValue(number != null ? number.toString() : null);
  }

  @Override
  public void store() {
    Long asLong = asLong();
    // Writes only when the text parses or there is no text at all; input such as "12a" leaves the
    // stored number unchanged, while a null value clears it with setLong(prop, null).
    if (asLong != null || getValue() == null) {
      getAppProps().setLong(getProp(), asLong);
    }
  }

  @Override
  public void receive(final HttpServletRequest request) {
    // stripToNull trims the input and turns blank input into null, so "  42 " is kept as "42" and
    // "   " falls back to the default.
    final String input = StringUtils.stripToNull(request.getParameter(getId()));
    if (input != null) {
      setValue(input);
    } else {
      // The default is cast to Long to match the Long type required by the constructor; a null
      // default leaves the value null.
      Long defVal = (Long) getProp().getDefaultValue();
      setValue((defVal != null ? defVal.toString() : null));
    }
  }

  @Override
  public String getInput() {
    String input = getValue();
    // An empty string keeps the input field blank when no value is set.
    return (input != null ? input : "");
  }

  /**
   * Converts the value into a number.
   * 
   * @return the number, or null if no value is set or it is not a number
   */
  public Long asLong() {
    final String value = getValue();
    Long asLong = null;
    if (value != null) {
      try {
        asLong = Long.parseLong(value);
      } catch (NumberFormatException e) {
        // The parse failure is only logged, so callers get null both for a missing value and for
        // text that is not a number.
        log.warn("Could not convert value '{}' into a number for field with ID: {}", value, getId());
      }
    }
    return asLong;
  }
}
