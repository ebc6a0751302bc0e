/*
 * Shows a string app property that holds one of two configured words as a checkbox value of true,
 * false or null. read maps the stored text to a boolean, store writes the matching word back or
 * clears the property for null, and receive takes the checkbox state from the request parameter
 * named by the handler id.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl.wrapper;

import javax.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.templates.handler.ICheckBoxHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.AAppPropValueHandler;

public class BooleanInputToStringWrapperHandler
    extends AAppPropValueHandler<Boolean> implements ICheckBoxHandler {


  private final String falseValue;
  private final String trueValue;

  public BooleanInputToStringWrapperHandler(final String id, final ISnotifyAppProperties appProps,
      final EProperty prop, final String falseValue, String trueValue) {
    super(id, appProps, prop);
    this.falseValue = falseValue;
    this.trueValue = trueValue;
    // Both words must be non-null, because read calls equalsIgnoreCase on them and store and
    // asString write them back.
    if (falseValue == null) {
      throw new IllegalArgumentException("False value must not be null.");
    }
    if (trueValue == null) {
      throw new IllegalArgumentException("True value must not be null.");
    }
    // The property must be declared with String type, since read and store go through getString
    // and setString.
    if (!String.class.equals(prop.getType())) {
      throw new IllegalArgumentException("Only a 'Boolean' property is allowed.");
    }
  }

  @Override
  public void read() {
    String string = getAppProps().getString(getProp());
    // Matching ignores case, and text that matches neither word, including a missing property,
    // reads as null; with words "no" and "yes", a stored "YES" reads as true and "maybe" as null.
    if (falseValue.equalsIgnoreCase(string)) {
      setValue(false);
    } else if (trueValue.equalsIgnoreCase(string)) {
      setValue(true);
    } else {
      setValue(null);
    }
  }

  @Override
  public void store() {
    // A null value removes the stored word instead of writing either configured word.
    if (getValue() != null) {
      getAppProps().setString(getProp(), getValue() ? trueValue : falseValue);
    } else {
      getAppProps().setString(getProp(), null);
    }
  }

  @Override
  public void receive(final HttpServletRequest request) {
    // Boolean.parseBoolean returns false for a missing parameter, so an unchecked box ends up as
    // false, never null, and store then writes the false word.
    setValue(Boolean.parseBoolean(request.getParameter(getId())));
  }

  @Override
  public boolean isSelected() {
    //value == null means that the checkbox is deselected
    return getValue() != null && getValue();
  }

  /**
   * Returns the value as its configured string representation.
   * 
   * @return the true or false string, or null if no value is set
   */
  public String asString() {
    if (getValue() == null) {
      return null;
    } else {
      return getValue() ? trueValue : falseValue;
    }
  }
}
