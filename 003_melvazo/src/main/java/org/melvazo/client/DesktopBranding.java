package org.melvazo.client;

import java.nio.file.Path;

/** Client artwork refresh hook. */
final class DesktopBranding {
  static void refresh(Path cacheRoot) { LegacyArtCleanup67.run(cacheRoot); }
}
