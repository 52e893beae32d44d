/*
 * Reads the stocking PNG from the classpath next to this class once, when the class initialises. A
 * missing resource throws IllegalStateException, and a read failure becomes
 * ExceptionInInitializerError, so either error surfaces on first use.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Christmas stocking artwork, loaded once at class initialization. */
final class Stocking233 {
  static final BufferedImage IMAGE=load();
  private static BufferedImage load(){
    try(InputStream in=Stocking233.class.getResourceAsStream("christmas189-stocking.png")){
      if (in==null) throw new IllegalStateException("Missing Christmas stocking artwork");
      return ImageIO.read(in);
    }catch(IOException error){throw new ExceptionInInitializerError(error);}
  }
}
