/*
 * Turns artwork names into BufferedImages for the client and remembers each result in a
 * per-instance map. image() sends "prolook176_" names to ProCosmeticArt176 and all other names to
 * ordinaryImage176. That method tries, in order, fixed name tables (forged icons, Symbols68
 * images, emblem and familiar sheet crops), uploaded images, remote assets, generated control art,
 * and finally files under assets/classic. item() adds tier stars or a glyph badge on top of item
 * art. button() and stateIcon() build Swing button icons from the ".Normal", ".Highlight",
 * ".Downed" and ".Disabled" variants of a name.
 */
package org.melvazo.client;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

final class ClassicSkin {
	final ForgedIcons forged;
	final Path root;
	/**
	 * Keys are raw image names plus built keys such as "emblem56:<n>", "tier:…" and "decorated:…".
	 * A null value records a failed file read, so later lookups of that name return null from the
	 * containsKey check without reading the file again.
	 */
	private final Map<String, BufferedImage> cache = new HashMap<>();

	/**
	 * TitanTheme is installed before any artwork is touched. root is projectRoot/assets/classic,
	 * and construction fails unless either assets/core.tsp or the MainImage1L picture exists.
	 */
	ClassicSkin(Path projectRoot) {
		TitanTheme.install(projectRoot);
		forged = new ForgedIcons(projectRoot);
		root = projectRoot.resolve("assets/classic");
		if (!java.nio.file.Files.isRegularFile(projectRoot.resolve("assets/core.tsp"))
				&& !java.nio.file.Files.isRegularFile(root.resolve("MainImage1L.Picture.png"))) {
			throw new IllegalStateException(
					"Missing classic artwork in " + root.toAbsolutePath());
		}
	}

	final java.util.Set<String> portraits = new java.util.LinkedHashSet<>();
	/**
	 * Starts as a no-op. It receives "upload-" names that are neither in the cache nor readable
	 * through UploadedImageCache104.
	 */
	java.util.function.Consumer<String> missing = image -> {};

	/**
	 * An image stored here under an "upload-" name skips the UploadedImageCache104 lookup later,
	 * because that branch only runs for names not yet in the cache.
	 */
	void upload(String image, BufferedImage picture) { cache.put(image, picture); }
	/**
	 * Empties only the portraits set; images stored by upload() stay in the cache.
	 */
	void clearUploads() { portraits.clear(); }

	/** Resolves artwork outside the pro cosmetic set. */
	BufferedImage ordinaryImage176(String image) {
		// The four icon names map to forged entries, e.g. "MoonIcon.Picture" returns
		// forged.get("forged-moon"). These results are not put in this cache.
		String folder = switch (image) {
			case "SunIcon.Picture" -> "sun";
			case "MoonIcon.Picture" -> "moon";
			case "OrderIcon.Picture" -> "order";
			case "ChaosIcon.Picture" -> "chaos";
			default -> "";
		};
		if (!folder.isEmpty()) return forged.get("forged-" + folder);
		int god = List.of("LeaderIcon.Picture", "UserAffect.Picture").indexOf(image);
		if (god >= 0) return Symbols68.image(god);
		// The nine names index a 3×3 emblem sheet in row-major order, with "forged-lab" as cell 0.
		// If the sheet cannot be loaded, the name goes on to the later lookups.
		int cellIndex = List.of("forged-lab", "ClanLeader.Picture", "ClanConsule2.Picture",
				"ClanConsule.Picture", "ClanStudent.Picture", "UserSun.Picture",
				"UserMoon.Picture", "UserOrder.Picture", "UserChaos.Picture").indexOf(image);
		if (cellIndex >= 0) {
			String cellKey = "emblem56:" + cellIndex;
			if (cache.containsKey(cellKey)) return cache.get(cellKey);
			BufferedImage sheet = image("emblems56.png");
			if (sheet != null) {
				// Each cell spans from its own start to the next cell's start, so rounding never
				// leaves gaps. For example, cellIndex 5 ("UserSun.Picture") is column 2, row 1; on
				// a 100-px-wide sheet the column starts are 0, 33 and 66, so this cell is 34 px
				// wide.
				int x = cellIndex % 3 * sheet.getWidth() / 3;
				int y = cellIndex / 3 * sheet.getHeight() / 3;
				BufferedImage book = sheet.getSubimage(x, y,
						(cellIndex % 3 + 1) * sheet.getWidth() / 3 - x,
						(cellIndex / 3 + 1) * sheet.getHeight() / 3 - y);
				cache.put(cellKey, book);
				return book;
			}
		}
		if (image.equals("titanium-exchange55")) {
			// Painted from the theme's navigation icon on every call and not cached.
			BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = icon.createGraphics();
			TitanTheme.navigation("Exchange", 64).paintIcon(null, g, 0, 0);
			g.dispose();
			return icon;
		}
		if (image.startsWith("forged-")) return forged.get(image);
		// Uploaded images not yet cached are read from the upload cache or
		// reported as missing.
		if (image.startsWith("upload-") && !cache.containsKey(image)) {
			BufferedImage shared = UploadedImageCache104.read(this, image);
			if (shared != null) {
				cache.put(image, shared);
				return shared;
			}
			missing.accept(image);
			return null;
		}
		// Also returns a cached null for names whose earlier file read failed.
		if (cache.containsKey(image)) return cache.get(image);
		String direct = "assets/classic/" + (image.matches(".*\\.(png|jpg|gif|bmp)$") ? image : image + ".png");
		// root is projectRoot/assets/classic, so its grandparent is the project root and the
		// "assets/classic/…" path resolves against it. Remote assets are returned as AssetStore101
		// gives them, without being stored here. The callback repaints every displayable window.
		AssetStore101 assets = AssetStore101.at(root.getParent().getParent());
		if (assets.remote(direct)) {
			return assets.image(direct, () -> {
				for (Window window : Window.getWindows())
					if (window.isDisplayable()) window.repaint();
			});
		}
		int familiar = List.of("familiar-wolf.jpg", "familiar-polar-fox.jpg", "familiar-manul.jpg").indexOf(image);
		if (familiar >= 0) {
			BufferedImage sheet = image("familiars55.png");
			if (sheet != null) {
				// The familiars sheet is split into three equal columns. For a 200-px sheet, the
				// manul (index 2) spans x 133 to 200.
				int x = sheet.getWidth() * familiar / 3;
				int end = sheet.getWidth() * (familiar + 1) / 3;
				BufferedImage crop = sheet.getSubimage(x, 0, end - x, sheet.getHeight());
				cache.put(image, crop);
				return crop;
			}
		}
		BufferedImage generated = ControlArtwork67.image(image);
		if (generated != null) {
			cache.put(image, generated);
			return generated;
		}
		try {
			// Names without a png, jpg, gif or bmp extension get ".png" appended. The normalized
			// path must stay inside root; a name that climbs out with ".." returns null and is not
			// cached.
			Path file = root.resolve(image.contains(".") && image.matches(".*\\.(png|jpg|gif|bmp)$") ? image : image + ".png").normalize();
			if (!file.startsWith(root.normalize())) return null;
			BufferedImage loaded = readRaster90(file, image);
			// For backdrops and the lab cell, the file only supplies the size; its pixels are
			// replaced by a themed panel of the same dimensions.
			if (TitanTheme.backdrop(image) || image.equals("LabCell.Picture"))
				loaded = TitanTheme.panel(loaded.getWidth(), loaded.getHeight());
			// These backdrops are rebuilt as a themed panel with inset slot cells.
			if (image.equals("ShopsBg.Picture") || image.equals("InventoryBar.Picture")
					|| image.equals("EquipBarM.Picture")) {
				loaded = TitanTheme.panel(loaded.getWidth(), loaded.getHeight());
				Graphics2D g = loaded.createGraphics();
				if (image.equals("EquipBarM.Picture")) {
					for (Rectangle b : EquipmentSlots.CELLS.values())
						TitanTheme.inset(g, b.x, b.y, b.width, b.height);
				} else {
					// Both grids are 5×5 cells of 77 px on an 81-px pitch starting at x 10. With
					// the shop top of 32, the last cell ends at x 411 and y 433.
					int top = image.equals("ShopsBg.Picture") ? 32 : 23;
					for (int row = 0; row < 5; row++)
						for (int column = 0; column < 5; column++)
							TitanTheme.inset(g, 10 + column * 81, top + row * 81,
									77, 77);
				}
				g.dispose();
			}
			cache.put(image, loaded);
			return loaded;
		} catch (IOException | java.nio.file.InvalidPathException e) {
			// The null entry is what makes later requests for the same name skip the disk.
			cache.put(image, null);
			return null;
		}
	}

	/**
	 * Reads an image from disk and fits the shattered136 artwork and
	 * oversized item or brew90 rasters to fixed bounds.
	 */
	static BufferedImage readRaster90(Path file, String image) throws IOException {
		BufferedImage source = AssetStore101.readNow(file);
		// A file the reader cannot decode becomes an IOException, which ordinaryImage176 turns
		// into a cached null.
		if (source == null) throw new IOException("Unsupported artwork");
		// The mob prefix is tested before the general shattered136 prefix so mobs get 384×512
		// bounds. Floor art passes through at its own size.
		if (image.startsWith("shattered136-mob-"))
			return SharpImages100.fit(source, 384, 512);
		if (image.startsWith("shattered136-") && !image.startsWith("shattered136-floor-"))
			return SharpImages100.fit(source, 256, 256);
		// Item and brew90 rasters larger than 512 px are scaled down.
		if ((image.startsWith("item-") || image.startsWith("brew90_"))
				&& Math.max(source.getWidth(), source.getHeight()) > 512)
			return SharpImages100.fit(source, 512, 512);
		return source;
	}

	void draw(Graphics graphics, String image, int x, int y) {
		BufferedImage picture = image(image);
		// A missing image is skipped without drawing anything.
		if (picture != null) graphics.drawImage(picture, x, y, null);
	}

	/** Item artwork, decorated with tier marks or type glyphs where the item kind calls for it. */
	BufferedImage item(String image, String stagingCode, String name) {
		BufferedImage source = image(image);
		// Recipe artwork is returned as is.
		if (source != null && (image.startsWith("item-recipe91_")
				|| image.startsWith("item-recipe101-")))
			return source;
		// Titanium essences get one mark per level named in the item name.
		if (source != null && (image.startsWith("item-titan40-")
				|| image.startsWith("item-titan41-"))) {
			if (!stagingCode.equals("ESSENCE")) return source;
			String[] levels = {"Miraculous", "Condescend", "Fabulous", "Attentive", "Reign"};
			int level = 0;
			// The loop keeps the last matching level. A name containing "(Fabulous)" gives level
			// 3, which fills stars 0–2.
			for (int i = 0; i < levels.length; i++)
				if (name.contains("(" + levels[i] + ")")) level = i + 1;
			if (level == 0) return source;
			String levelKey = "tier:" + image + ":" + level;
			if (cache.containsKey(levelKey)) return cache.get(levelKey);
			// The source is drawn unscaled at the origin of a 75×75 canvas. The five diamond stars
			// are centred at x 19, 28, 37, 46 and 55 along y 70.
			BufferedImage leveled = new BufferedImage(
					75, 75, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = leveled.createGraphics();
			g.drawImage(source, 0, 0, null);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			for (int i = 0; i < 5; i++) {
				int x = 19 + i * 9;
				java.awt.Polygon star = new java.awt.Polygon(new int[]{x, x + 3, x, x - 3},
						new int[]{66, 70, 74, 70}, 4);
				g.setColor(i < level ? new Color(212, 163, 255) : new Color(39, 31, 49));
				g.fill(star);
				g.setColor(new Color(137, 114, 160));
				g.draw(star);
			}
			g.dispose();
			cache.put(levelKey, leveled);
			return leveled;
		}
		// Recipes, runes and essences get a colored glyph chosen from the item name.
		if (source != null && java.util.Set.of("RECIPE", "RUNE", "ESSENCE").contains(stagingCode)) {
			// The name is part of the key because the glyph and colour depend on it.
			String decorated = "decorated:" + image + ":" + stagingCode + ":" + name;
			if (cache.containsKey(decorated)) return cache.get(decorated);
			String fact = name.toLowerCase(Locale.ROOT);
			Color accent = new Color(187, 159, 84);
			String mark = "S";
			// The first matching keyword wins, so "Ice Flame Rune" becomes "I" in blue. Names
			// matching no keyword keep the gold accent and "S".
			if (fact.contains("cold") || fact.contains("ice")) { accent = new Color(77, 202, 242); mark = "I"; }
			else if (fact.contains("fire") || fact.contains("flame")) { accent = new Color(237, 111, 48); mark = "F"; }
			else if (fact.contains("lightning") || fact.contains("lighting")) { accent = new Color(231, 205, 57); mark = "L"; }
			else if (fact.contains("mana")) { accent = new Color(75, 126, 244); mark = "M"; }
			else if (fact.contains("life") || fact.contains("health")) { accent = new Color(224, 69, 79); mark = "H"; }
			else if (fact.contains("herb") || fact.contains("tea") || fact.contains("soup")
					|| fact.contains("broth")) { accent = new Color(101, 194, 97); mark = "H"; }
			else if (fact.contains("key")) { accent = new Color(212, 162, 70); mark = "K"; }
			// Essences override the keyword choice. Their hue comes from the hash of the first
			// word after "Essence of ", so it is stable across calls, and the mark is that word's
			// first two characters. For example, "Essence of Wind" gives the mark "Wi".
			if (stagingCode.equals("ESSENCE")) {
				String subject = name.replace("Essence of ", "").split(" ")[0];
				accent = Color.getHSBColor(Math.floorMod(subject.hashCode(), 360) / 360f, .65f, 1f);
				mark = subject.substring(0, Math.min(2, subject.length()));
			}
			BufferedImage icon = new BufferedImage(75, 75, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = icon.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.drawImage(source, 0, 0, 75, 75, null);
			g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 110));
			g.fillRoundRect(7, 8, 60, 7, 4, 4);
			g.setColor(new Color(10, 20, 18, 225));
			g.fillRoundRect(45, 32, 29, 26, 7, 7);
			g.setColor(accent);
			// Potion recipes get a drawn bottle shape instead of a letter.
			if (stagingCode.equals("RECIPE") && fact.contains("potion")) {
				g.fillRect(55, 35, 8, 5);
				g.fillRoundRect(51, 42, 16, 13, 5, 5);
				g.setColor(new Color(235, 240, 215));
				g.drawLine(54, 45, 54, 49);
			} else {
				// Two-character essence marks use a 13-pt font so they fit the 29-px badge; single
				// letters use 19 pt.
				g.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, mark.length() > 1 ? 13 : 19));
				g.drawString(mark, 50, 52);
			}
			g.dispose();
			cache.put(decorated, icon);
			return icon;
		}
		return source;
	}

	void stateIcon(JButton button, String prefix) {
		BufferedImage normal = image(prefix + ".Normal");
		// The normal icon is set first so the getIcon() fallbacks below pick it up. A missing
		// ".Normal" leaves the button's existing icon in place.
		if (normal != null) button.setIcon(TitanTheme.purple(new ImageIcon(normal)));
		BufferedImage rollover = image(prefix + ".Highlight");
		BufferedImage pressed = image(prefix + ".Downed");
		button.setRolloverIcon(rollover == null ? button.getIcon() : TitanTheme.purple(new ImageIcon(rollover)));
		button.setPressedIcon(pressed == null ? button.getIcon() : TitanTheme.purple(new ImageIcon(pressed)));
	}

	JButton button(String prefix, String name, Runnable action) {
		BufferedImage normal = image(prefix + ".Normal");
		// Unlike stateIcon, a missing ".Normal" variant is fatal here, because it also sets the
		// icon size and the button size.
		if (normal == null) throw new IllegalStateException("Missing button " + prefix);
		Icon referenced = TitanTheme.referenceIcon(null, prefix, normal.getWidth(), normal.getHeight());
		JButton control = new JButton(referenced == null ? TitanTheme.purple(new ImageIcon(normal)) : referenced);
		control.setName(name);
		control.setToolTipText(name);
		control.setBorder(null);
		control.setBorderPainted(false);
		control.setContentAreaFilled(false);
		control.setFocusPainted(false);
		control.setOpaque(false);
		BufferedImage rollover = image(prefix + ".Highlight");
		BufferedImage pressed = image(prefix + ".Downed");
		BufferedImage disabled = image(prefix + ".Disabled");
		// A theme reference icon replaces the normal, rollover and pressed art. Only the disabled
		// state still comes from the variants.
		if (referenced != null) {
			control.setRolloverIcon(referenced);
			control.setPressedIcon(referenced);
		}
		if (referenced == null && rollover != null) control.setRolloverIcon(TitanTheme.purple(new ImageIcon(rollover)));
		if (referenced == null && pressed != null) control.setPressedIcon(TitanTheme.purple(new ImageIcon(pressed)));
		if (disabled != null) {
			control.setDisabledIcon(new ImageIcon(disabled));
		} else {
			// Without ".Disabled" art, the disabled look is the normal image drawn at 38% opacity,
			// at the same size.
			control.setDisabledIcon(new Icon() {
				public int getIconWidth() { return normal.getWidth(); }
				public int getIconHeight() { return normal.getHeight(); }
				public void paintIcon(Component source, Graphics graphics, int x, int y) {
					Graphics2D g = (Graphics2D) graphics.create();
					g.setComposite(AlphaComposite.SrcOver.derive(.38f));
					g.drawImage(normal, x, y, null);
					g.dispose();
				}
			});
		}
		control.addActionListener(event -> action.run());
		control.setSize(normal.getWidth(), normal.getHeight());
		return control;
	}

	/**
	 * Every lookup in this class, including the sheet and variant loads, goes through this
	 * dispatch, so cosmetic names can appear anywhere a name is accepted.
	 */
	BufferedImage image(String image) {
		if (image.startsWith("prolook176_"))
			return ProCosmeticArt176.image(this, image);
		return ordinaryImage176(image);
	}
}
