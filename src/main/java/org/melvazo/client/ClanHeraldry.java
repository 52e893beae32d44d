/*
 * Paints a clan's shield or standard artwork as a child component of the clan view. update reads
 * the standard and shield art names from clan.info fields 11 and 12. It creates at most one
 * component of each kind, stores it as a client property on the clan and places it at fixed
 * coordinates. When painting, pre-rendered arms bundled for an uploaded image take priority.
 * Otherwise the celestial shield image or the GiftArt216 image is used, with uploaded images faded
 * through ink. Shields draw in a 122x150 design space and standards in a 165x298 one, scaled to
 * the component's real size.
 */
package org.melvazo.client;

final class ClanHeraldry extends javax.swing.JComponent {
  /**
   * Any exception while reading the bundled shield is turned into an initialisation error, so the
   * class cannot be used without it.
   */
  final static java.awt.image.BufferedImage CELESTIAL = load();

  static java.awt.image.BufferedImage load() {
    try (var image = ClanHeraldry.class.getResourceAsStream("/codex/celestial-shield.png")) {
      return javax.imageio.ImageIO.read(image);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Optional.empty records an absent or unreadable file, so a failed lookup is cached and not
   * retried.
   */
  final static java.util.Map<String, java.util.Optional<java.awt.image.BufferedImage>> paints
    = new java.util.HashMap<>();

  final ClassicClan clan;
  final boolean shield;

  // Pre-rendered arms for an uploaded clan image, if bundled.
  java.awt.image.BufferedImage painting() {
    // Only names of the form upload-clan- followed by 64 lowercase hex digits and .png qualify;
    // the cheap prefix test skips the regex for other names.
    if (!art.startsWith("upload-clan-") || !art.matches("upload-clan-[a-f0-9]{64}\\.png"))
      return null;
    // The cache key doubles as the file name, for example "shield-" plus the upload name under
    // /codex/arms/.
    return paints.computeIfAbsent((shield ? "shield-" : "standard-") + art, key -> {
      try (var in = ClanHeraldry.class.getResourceAsStream("/codex/arms/" + key)) {
        return java.util.Optional.ofNullable(in == null ? null : javax.imageio.ImageIO.read(in));
      } catch (java.io.IOException e) {
        return java.util.Optional.empty();
      }
    }).orElse(null);
  }
  /**
   * Starts empty so the first update with real art always counts as a change.
   */
  String art = "";
  /**
   * input is the last source image passed to ink and cutout is its result; ink reruns only when
   * GiftArt216 returns a different image instance.
   */
  java.awt.image.BufferedImage input;
  java.awt.image.BufferedImage cutout;

  ClanHeraldry(ClassicClan clan, boolean shield) {
    super();
    this.clan = clan;
    this.shield = shield;
  }

  static void update(ClassicClan clan) {
    // A clan with no info yields blank names, which creates nothing and hides existing components.
    String standard = clan.info == null ? "" : clan.info.at(11);
    String shield = clan.info == null ? "" : clan.info.at(12);
    // The true pass handles the shield and the false pass handles the standard.
    for (boolean strong : new boolean[] {true, false}) {
      String key = strong ? "clan-shield" : "clan-standard";
      var heraldry = (ClanHeraldry) clan.getClientProperty(key);
      // A blank shield field falls back to the standard art, so a clan with only a standard still
      // shows a shield.
      String art = strong && !shield.isBlank() ? shield : standard;
      // Components are created lazily only when there is art. Once created they are kept and
      // hidden when the art turns blank.
      if (heraldry == null && !art.isBlank()) {
        heraldry = new ClanHeraldry(clan, strong);
        clan.putClientProperty(key, heraldry);
        // These sizes, 122x150 and 165x298, match the design spaces the paint code scales from, so
        // at these sizes drawing runs at scale 1.
        if (strong) clan.place(heraldry, 707, 27, 122, 150);
        else clan.place(heraldry, 1356, 683, 165, 298);
        // Z-order 0 puts the heraldry in front of the clan's other children.
        clan.setComponentZOrder(heraldry, 0);
        clan.revalidate();
      }
      if (heraldry != null && !heraldry.art.equals(art)) {
        heraldry.art = art;
        heraldry.setVisible(!art.isBlank());
        heraldry.repaint();
      }
    }
  }

  @Override
  protected void paintComponent(java.awt.Graphics original) {
    var painted = painting();
    if (painted != null) {
      var g = (java.awt.Graphics2D) original.create();
      try {
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
          java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        if (shield) g.drawImage(painted, 0, 0, getWidth(), getHeight(), null);
        else {
          // A 320x400 painting gets min(160/320, 270/400) = 0.5, so it is drawn 160x200 starting
          // at x = 2.
          g.scale(getWidth() / 165D, getHeight() / 298D);
          var outline = new java.awt.geom.Path2D.Double();
          outline.moveTo(7, 0); outline.lineTo(161, 0); outline.lineTo(162, 77);
          outline.lineTo(143, 77); outline.lineTo(143, 184); outline.lineTo(94, 240);
          outline.lineTo(75, 240); outline.lineTo(31, 189); outline.lineTo(24, 78);
          outline.lineTo(6, 76); outline.closePath();
          var chamber = (java.awt.Graphics2D) g.create();
          chamber.clip(outline);
          // Stretches a 30x22 patch of ClassicClan.BOOK over the clipped chamber as the backdrop
          // behind the painting.
          chamber.drawImage(ClassicClan.BOOK, 4, 0, 164, 243, 1380, 926, 1410, 948, null);
          chamber.dispose();
          double scale = Math.min(160D / painted.getWidth(), 270D / painted.getHeight());
          int w = (int) Math.round(scale * painted.getWidth());
          int h = (int) Math.round(scale * painted.getHeight());
          g.drawImage(painted, (165 - w) / 2, 0, w, h, null);
        }
      } finally {
        g.dispose();
      }
      return;
    }
    // The celestial image is used only for the shield and only for this exact art name.
    boolean celestial = shield && art.equals("fx-pro176-banner-celestial.png");
    var source = celestial ? CELESTIAL : GiftArt216.image(clan.skin, art);
    if (source == null) return;
    // Uploaded images reach this point only when no pre-rendered arms exist, and they are drawn
    // through the faded cutout.
    if (art.startsWith("upload-clan")) {
      if (input != source) {
        input = source;
        cutout = ink(source);
      }
      source = cutout;
    }
    var g = (java.awt.Graphics2D) original.create();
    try {
      g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                         java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      if (!shield) {
        paintStandard(g, source);
        return;
      }
      g.scale(getWidth() / 122D, getHeight() / 150D);
      var outline = new java.awt.geom.Path2D.Double();
      outline.moveTo(1, 12); outline.quadTo(29, 13, 48, 1); outline.lineTo(61, 16);
      outline.lineTo(74, 1); outline.quadTo(96, 13, 121, 12); outline.lineTo(121, 71);
      outline.quadTo(119, 118, 61, 149); outline.quadTo(2, 118, 1, 72); outline.closePath();
      g.clip(outline);
      // The celestial image fills the whole clipped shield with no gradient backdrop.
      if (celestial) {
        g.drawImage(source, 0, 0, 122, 150, null);
        return;
      }
      g.setPaint(new java.awt.GradientPaint(25, 12, new java.awt.Color(67, 35, 78),
                                            94, 133, new java.awt.Color(27, 15, 35)));
      g.fill(outline);
      // The artwork is cropped to its opaque box and fitted inside a 90x97 inset of the shield.
      drawFit(g, source, 16, 23, 90, 97);
    } finally {
      g.dispose();
    }
  }

  void paintStandard(java.awt.Graphics2D g, java.awt.image.BufferedImage image) {
    g.scale(getWidth() / 165D, getHeight() / 298D);
    if (!art.startsWith("upload-clan")) {
      // Non-uploaded standards sit on a stretched book patch and fill the upper 165x272 of the
      // design space.
      g.drawImage(ClassicClan.BOOK, 8, 0, 164, 238, 1378, 925, 1401, 948, null);
      drawFit(g, image, 0, 0, 165, 272);
      return;
    }
    var shield = new java.awt.geom.Path2D.Double();
    shield.moveTo(40, 34); shield.lineTo(125, 34); shield.lineTo(125, 132);
    shield.lineTo(88, 173); shield.lineTo(39, 133); shield.closePath();
    var clip = (java.awt.Graphics2D) g.create();
    clip.clip(shield);
    // One-pixel vertical stripes are shaded by a cosine centred at x = 81. The middle gets (64,
    // 29, 71), and stripes shade toward (29, 13, 33) as the cosine nears its minimum.
    for (int x = 34; x < 130; x++) {
      double cycle = 0.5 + 0.5 * Math.cos((x - 81) * 0.065);
      clip.setColor(new java.awt.Color(
        (int) (29 + 35 * cycle), (int) (13 + 16 * cycle), (int) (33 + 38 * cycle)));
      clip.fillRect(x, 32, 1, 144);
    }
    clip.dispose();
    drawFit(g, image, 42, 46, 80, 91);
  }

  // Fades out dark pixels and the borders of an uploaded image.
  static java.awt.image.BufferedImage ink(java.awt.image.BufferedImage source) {
    int width = source.getWidth(), height = source.getHeight();
    var image = new java.awt.image.BufferedImage(width, height,
      java.awt.image.BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
      int pixel = source.getRGB(x, y);
      int red = pixel >> 16 & 255, green = pixel >> 8 & 255, blue = pixel & 255;
      // paper is the distance to the nearest edge as a fraction of that dimension: about 0 at the
      // border and 0.5 at the centre.
      double paper = Math.min(Math.min(x + .5, width - .5 - x) / width,
                              Math.min(y + .5, height - .5 - y) / height);
      // ink is 0 when the brightest channel is at most 10 and reaches 1 at 38, so only near-black
      // pixels fade.
      double ink = Math.max(0, Math.min(1, (Math.max(red, Math.max(green, blue)) - 10D) / 28D));
      // Pixels further than 27.5% from every edge keep full alpha. Bright pixels also stay via the
      // ink term. The last factor fades everything within about 5% of an edge: a bright pixel at
      // paper 0.02 keeps 0.38 of its alpha.
      double alpha = Math.max(Math.min(1, Math.max(0, (paper - .075D) * 5D)), ink)
        * Math.min(1, paper * 19D);
      // Colour channels are kept unchanged; only the original alpha is scaled.
      image.setRGB(x, y, ((int) Math.round((pixel >>> 24) * alpha) << 24) | (pixel & 0xffffff));
    }
    return image;
  }

  static void drawFit(java.awt.Graphics2D g, java.awt.image.BufferedImage image,
                      int x, int y, int width, int height) {
    // The fit uses the opaque box from ClanBanner226, so transparent margins do not shrink the
    // drawn art.
    var box = ClanBanner226.content(image);
    double scale = Math.min(width / (double) box.width, height / (double) box.height);
    int w = (int) Math.round(box.width * scale), h = (int) Math.round(box.height * scale);
    x += (width - w) / 2;
    y += (height - h) / 2;
    g.drawImage(image, x, y, x + w, y + h,
                box.x, box.y, box.x + box.width, box.y + box.height, null);
  }
}
