/*
 * The program's start: Client.main against the stand-in server, sign-in through the email account
 * exchange up to WELCOME, then a command reaching the server; and the refusals the start rests on.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;
import org.junit.jupiter.api.Test;

class StartTest {
  @Test
  void signsInAndSendsCommands() throws Exception {
    // The try-with-resources closes the session even when an assertion inside it fails.
    try (var session = new Session("").start().signIn()) {
      // The send runs as an event-thread task, where Swing components are meant to be used; the
      // lambda returns null because edt hands back a value.
      Session.edt(() -> { session.panel.send("SAY", "\\look"); return null; });
      assertEquals("\\look", session.received("SAY").at(0));
    }
  }

  @Test
  void refusesWrongCertificateAndWrongPassword() throws Exception {
    try (var session = new Session("").start("00".repeat(32))) {
      session.typeLogin("hero@example.com", "secret");
      Session.until(() -> find(session).status.getText().startsWith("Unable to connect") ? true : null);
    }
    try (var session = new Session("").start()) {
      session.typeLogin("hero@example.com", "wrong");
      Session.until(() -> find(session).status.getText().equals("Wrong email or password.") ? true : null);
    }
  }

  @Test
  void aSecondSignInWhileConnectingOpensNoSecondConnection() throws Exception {
    try (var session = new Session("").start()) {
      Session.edt(() -> {
        var login = find(session);
        login.savedNames.getEditor().setItem("hero@example.com");
        login.password.setText("secret");
        // Both clicks run in one event-thread task, so the second click comes before that task can
        // handle any answer.
        login.sign.doClick();
        login.sign.doClick();
        return null;
      });
      session.received("EMAIL_LOGIN");
      // The first EMAIL_LOGIN was taken just above, so null here means no further login frame
      // arrived within one second.
      assertNull(session.server.await("EMAIL_LOGIN", Duration.ofSeconds(1)));
    }
  }

  private static ClassicLogin find(Session session) {
    return Session.find(session.panel, ClassicLogin.class, login -> true);
  }
}
