/*
 * Loads one preview card's artwork off the event thread by building a ClassicSkin rooted at the
 * ds.home system property (or the working directory) and looking up entry[2]. done runs on the
 * event thread and sets a 64×64 icon or "Image unavailable", but only while the editor's
 * previewGeneration still equals the generation given at construction.
 */
package org.melvazo.client;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

class PreviewImageWorker extends SwingWorker<BufferedImage, Void> {
  final String[] entry;
  final int generation;
  final JLabel picture;
  final EstateEditor171 editor;

  PreviewImageWorker(EstateEditor171 editor, String[] entry, int generation, JLabel picture) {
    this.editor = editor;
    this.entry = entry;
    this.generation = generation;
    this.picture = picture;
  }

  @Override
  protected BufferedImage doInBackground() {
    return new ClassicSkin(Path.of(System.getProperty("ds.home", "."))).image(entry[2]);
  }

  @Override
  protected void done() {
    if (generation != editor.previewGeneration) return;
    try {
      BufferedImage image = get();
      if (image != null) {
        picture.setIcon(new ImageIcon(image.getScaledInstance(64, 64, Image.SCALE_SMOOTH)));
        picture.setText("");
      } else picture.setText("Image unavailable");
    } catch (Exception error) {
      picture.setText("Image unavailable");
    }
  }
}
