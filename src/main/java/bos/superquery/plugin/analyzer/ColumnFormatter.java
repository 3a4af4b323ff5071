/*
 * Turns a grid cell value into display text: null becomes an empty string, a BigDecimal is written
 * in plain notation with no exponent, and anything else uses toString.
 */
package bos.superquery.plugin.analyzer;

import java.math.BigDecimal;

public class ColumnFormatter {

  public static String format(Object value) {
    String ret = "";
    if (value == null) {
      ret = "";
    } else if (value instanceof BigDecimal) {
      ret = ((BigDecimal) value).toPlainString();
    } else {
      ret = value.toString();
    }
    return ret;
  }
}
