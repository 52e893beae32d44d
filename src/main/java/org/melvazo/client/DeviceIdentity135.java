/*
 * Builds a sorted list of hashed device fingerprints, one per qualifying network adapter. When no
 * adapter qualifies, it uses a random identifier stored in the user's home folder instead. Every
 * value passes through digest, so raw addresses and the stored identifier never appear in the
 * result.
 */
package org.melvazo.client;

import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

final class DeviceIdentity135 {
  /**
   * Prefixes a fixed namespace before SHA-256 and returns 64 lowercase hex characters, so equal
   * inputs always give equal fingerprints.
   */
  static String digest(String value) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(("TitanSwords/device/v1/" + value).getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  static synchronized String[] identifiers() throws IOException {
    // The TreeSet drops duplicate fingerprints and keeps the same order on every call.
    var prints = new TreeSet<String>();
    for (var iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      if (iface.isLoopback() || iface.isVirtual()) continue;
      var descriptor = (iface.getName() + " " + iface.getDisplayName()).toLowerCase(Locale.ROOT);
      if (descriptor.matches(".*(vpn|virtual|tunnel|wireguard|docker|veth|tailscale|tap|tun[0-9]).*")) continue;
      var address = iface.getHardwareAddress();
      if (address != null && address.length >= 6) {
        prints.add("mac:" + digest(HexFormat.of().formatHex(address)));
      }
    }
    if (prints.isEmpty()) {
      var directory = Path.of(System.getProperty("user.home"), ".titanswords");
      Files.createDirectories(directory);
      var identity = directory.resolve("device-id");
      if (!Files.exists(identity)) {
        try {
          // If another process creates the file between the check and this write, CREATE_NEW
          // fails, the exception is ignored, and both processes read the same stored value.
          Files.writeString(identity, UUID.randomUUID().toString(), StandardOpenOption.CREATE_NEW);
        } catch (FileAlreadyExistsException ignored) {
        }
      }
      var installation = Files.readString(identity).strip();
      try {
        UUID.fromString(installation);
      } catch (IllegalArgumentException error) {
        throw new IOException("Invalid local device identity; contact support.", error);
      }
      prints.add("installation:" + digest(installation));
    }
    return prints.stream().limit(8).toArray(String[]::new);
  }
}
