/*
 * Opens the socket for the game connection. With a certificate fingerprint it is a TLS socket whose
 * handshake accepts only a server certificate whose SHA-256 fingerprint (of the DER-encoded leaf)
 * equals the given one, compared case-insensitively with colons and spaces ignored; the handshake
 * is finished before the socket is returned. An empty fingerprint gives a plain TCP socket.
 */
package org.melvazo.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TransportSecurity {
  private static final int TIMEOUT_MILLIS = 10_000;

  public static Socket connect(String host, int port, String certificateSha256) throws IOException {
    var expected = certificateSha256.replaceAll("[:\\s]", "").toLowerCase(Locale.ROOT);
    var socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
      if (expected.isEmpty()) return socket;
      var context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] {pinned(expected)}, null);
      var tls = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
      // The read timeout bounds the handshake only; the session itself may stay silent for long.
      tls.setSoTimeout(TIMEOUT_MILLIS);
      tls.startHandshake();
      tls.setSoTimeout(0);
      return tls;
    } catch (GeneralSecurityException error) {
      socket.close();
      throw new IOException("TLS is unavailable", error);
    } catch (IOException error) {
      socket.close();
      throw error;
    }
  }

  private static X509TrustManager pinned(String expected) {
    return new X509TrustManager() {
      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
          var actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
          if (!actual.equals(expected)) {
            throw new CertificateException("Server certificate fingerprint does not match");
          }
        } catch (NoSuchAlgorithmException impossible) {
          throw new CertificateException(impossible);
        }
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not checked here");
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
  }

  private TransportSecurity() {
  }
}
