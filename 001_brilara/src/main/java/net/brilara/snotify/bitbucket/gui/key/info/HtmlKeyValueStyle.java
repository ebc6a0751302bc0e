/*
 * Renders one label/value pair as an HTML table row: a right-aligned header cell holding the label
 * and a colon, then a data cell holding the value. Label, value and id are all escaped with
 * escapeHtml4. A non-null id adds "<id>-key" and "<id>-value" ids to the two cells, so id "mail"
 * yields th id "mail-key" and td id "mail-value".
 */
package net.brilara.snotify.bitbucket.gui.key.info;

import net.brilara.snotify.atlassian.gui.key.info.IKeyValueStyle;

import org.apache.commons.text.StringEscapeUtils;

public class HtmlKeyValueStyle implements IKeyValueStyle {

    @Override
    public String build(String label, Object value, String id) {
        // 150 is only an initial capacity; longer rows simply grow the builder.
        StringBuilder builder = new StringBuilder(150);
        builder.append("<tr>");
        buildLabel(label, id, builder);
        buildValue(value, id, builder);
        builder.append("</tr>\n");
        return builder.toString();
    }

    private void buildLabel(String label, String id, StringBuilder builder) {
        if (id == null) {
            builder.append("<th align=\"right\">");
        } else {
            builder.append("<th align=\"right\" id=\"");
            builder.append(StringEscapeUtils.escapeHtml4(id));
            builder.append("-key\">");
        }

        // escapeHtml4 returns null for a null label, which StringBuilder appends as the text
        // "null".
        builder.append(StringEscapeUtils.escapeHtml4(label));
        builder.append(":</th>");
    }

    private void buildValue(Object value, String id, StringBuilder builder) {
        if (id == null) {
            builder.append("<td>");
        } else {
            builder.append("<td id=\"");
            builder.append(StringEscapeUtils.escapeHtml4(id));
            builder.append("-value\">");
        }

        // A null value prints "N/A"; any other value is rendered via its toString before escaping.
        if (value == null) {
            builder.append("N/A");
        } else {
            builder.append(StringEscapeUtils.escapeHtml4(value.toString()));
        }
        builder.append("</td>");
    }
}
