/*
 * Puts the price text of the selected shop row into a label. Below expansion 426 it builds the
 * text from the legacy row fields; at 426 or above it takes it from the restricted row's field 7.
 */
package org.melvazo.client;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.melvazo.net.Wire;

final class ShopPrice223 {
  static void selected(JLabel price, List<Wire.Frame> legacy, List<Wire.Frame> restricted,
      int legacyIndex, int restrictedIndex, int expansion) {
    var rows = expansion < 426 ? legacy : restricted;
    int selected = expansion < 426 ? legacyIndex : restrictedIndex;
    // An index outside the chosen list leaves the label unchanged.
    if (selected < 0 || selected >= rows.size()) return;
    var row = rows.get(selected);
    String text;
    if (expansion >= 426) {
      // Field 7 is split on "; ", and the first part starting with "Shop pays:" or "Shop is not
      // buying" is kept.
      text = row.fields().size() > 7
          ? Arrays.stream(row.at(7).split("; "))
              .filter(part -> part.startsWith("Shop pays:")
                  || part.startsWith("Shop is not buying"))
              .findFirst().orElse("")
          : "";
    } else {
      // For example, fields 2 "40", 3 "-1" and 6 "PLATINUM" give "Shop sells: 40 Titanium each;
      // not buying this item".
      var currency = row.fields().size() > 6 && row.at(6).equals("PLATINUM") ? "Titanium" : "gold";
      text = "Shop sells: " + row.at(2) + " " + currency + " each; "
          + (Integer.parseInt(row.at(3)) < 0 ? "not buying this item"
              : "shop pays: " + row.at(3) + " " + currency + " each");
    }
    // Blank text, such as a missing field 7, leaves the label as it was.
    if (text.isBlank()) return;
    price.setBounds(12, 505, 825, 20);
    price.setText(text);
    price.setToolTipText(row.at(1) + ": " + text);
  }
}
