/*
 * Adds an itemised base-plus-service quote to ArtifactShop's preview and to an optional quote
 * label. install and attach set the personalQuote209 flag that refresh checks, and attach also
 * stores the label under quoteLabel209. ArtifactShop.refresh calls refresh here after every
 * rebuild. It sets a lazily painted icon and rewrites the preview's price section.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.melvazo.shared.ArtifactArtwork;
import org.melvazo.shared.ArtifactFormula;

/** Itemised price quotes for the artifact shop. */
final class ArtifactQuote209 {
    static int fee(ArtifactFormula.Spec formula) {
        // Fee by type index: 200 for index 10 and above, 100 for 1 and 9, and 150 otherwise; type
        // 4 costs 150.
        return formula.type() >= 10 ? 200 : formula.type() == 1 || formula.type() == 9 ? 100 : 150;
    }

    static void install(ArtifactShop shop) {
        // The quote switches on once the buy button's text becomes "USE CONFIGURATION". The shop
        // is then refreshed so the preview changes at once.
        shop.buy.addPropertyChangeListener("text", event -> {
            if ("USE CONFIGURATION".equals(event.getNewValue())) {
                shop.putClientProperty("personalQuote209", Boolean.TRUE);
                shop.refresh();
            }
        });
    }

    /** Enables the itemised quote and shows it in the panel's quote label. */
    static void attach(EmporiumArtifacts178 panel) {
        panel.shop.putClientProperty("personalQuote209", Boolean.TRUE);
        panel.shop.putClientProperty("quoteLabel209", panel.quote);
        panel.price();
    }

    static void refresh(ArtifactShop shop) {
        Object quoteComponent = shop.getClientProperty("quoteLabel209");
        // With no valid spec only the label changes; the preview keeps the error text ArtifactShop
        // wrote.
        if (shop.selected == null) {
            if (quoteComponent instanceof JLabel label) label.setText("Choose a valid configuration.");
            return;
        }
        // Replaces the icon ArtifactShop just set with one that loads the image only when painted.
        shop.artwork.setIcon(new DeferredIcon(shop.skin, ArtifactArtwork.image(shop.selected)));
        // When an original item is set (upgrade or refund mode), the preview and label stay as
        // ArtifactShop wrote them.
        if (shop.original != null) return;
        String description = shop.preview.getText();
        int base = ArtifactFormula.calculate(shop.selected).price();
        int service = fee(shop.selected);
        if (!Boolean.TRUE.equals(shop.getClientProperty("personalQuote209"))) return;
        // Cuts off the "Price:" section ArtifactShop appends so the itemised quote replaces it. If
        // that section is missing, the whole text is kept.
        int workshop = description.indexOf("\n\nPrice:");
        if (workshop >= 0) description = description.substring(0, workshop);
        // Base 1000 on type 10 gives a service fee of 200 and a total of 1200 per piece.
        shop.preview.setText(description + "\n\nBase item: " + base + " Titanium\nCustom service fee: "
                + service + " Titanium\nTotal: " + (base + service)
                + " Titanium per piece. Paid on dealer approval.");
        if (quoteComponent instanceof JLabel label) {
            label.setFont(label.getFont().deriveFont(16f));
            label.setText("<html>Base " + base + " + service " + service + " Titanium<br>Total: "
                    + (base + service) + " Titanium per piece</html>");
        }
    }

    static void price(EmporiumArtifacts178 panel) { panel.shop.refresh(); }

    /** Loads the skin image when painted, scaled down to fit 128 by 128 pixels. */
    static final class DeferredIcon implements Icon {
        final ClassicSkin skin;
        final String image;

        DeferredIcon(ClassicSkin skin, String image) { this.skin = skin; this.image = image; }
        @Override public int getIconWidth() { return 128; }
        @Override public int getIconHeight() { return 128; }
        @Override public void paintIcon(Component owner, Graphics graphics, int x, int y) {
            BufferedImage source = skin.image(image);
            if (source == null) return;
            // Scale is capped at 1, so small images are never enlarged. A 256x128 image scales by
            // 0.5 to 128x64 and is drawn 32 px down.
            double scale = Math.min(1d, Math.min(128d / source.getWidth(), 128d / source.getHeight()));
            int width = (int) Math.round(source.getWidth() * scale);
            int height = (int) Math.round(source.getHeight() * scale);
            graphics.drawImage(source, x + (128 - width) / 2, y + (128 - height) / 2, width, height, null);
        }
    }
}
