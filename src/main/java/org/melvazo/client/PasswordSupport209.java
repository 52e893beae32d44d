/*
 * Limits password saving to systems whose os.name starts with Windows. On other systems, configure
 * disables and relabels the remember box, and skipPasswordLoad clears the password field and tells
 * the caller to skip loading.
 */
package org.melvazo.client;

final class PasswordSupport209 {
    static boolean supported() {
        // A missing property reads as empty, which counts as not Windows.
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    static void configure(ClassicLogin login) {
        if (supported()) {
            return;
        }
        login.remember.setSelected(false);
        login.remember.setEnabled(false);
        login.remember.setText("Save unavailable");
        String message = "Secure password saving is currently available on Windows only. Your login name can still be remembered.";
        login.remember.setToolTipText(message);
        login.remember.getAccessibleContext().setAccessibleDescription(message);
    }

    static boolean skipPasswordLoad(ClassicLogin login) {
        if (supported()) {
            return false;
        }
        login.password.setText("");
        login.remember.setSelected(false);
        return true;
    }
}
