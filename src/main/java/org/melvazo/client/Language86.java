/*
 * Machine-translates interface text and chat lines through an HTTP translation service whose base
 * address comes from a system property. text() returns a bundled dictionary entry or a cached
 * translation, and on a miss it returns the original and queues the string in pending. A single
 * daemon worker thread runs flush() every 250 ms to translate queued strings in batches, fill the
 * cache and repaint every window, so the next paint shows the translations. selector() loads the
 * saved preferences, builds the language chooser and chat checkbox, and schedules discover() once
 * a minute to refresh the language list. Any failed request sets retryAfter, which pauses queuing
 * and requests for 30 seconds.
 */
package org.melvazo.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LayerUI;

import org.melvazo.shared.Json;

public final class Language86 {
    /**
     * Guards against adding a second AWT listener, which would wrap each dialog twice.
     */
    private static boolean installed;
    static void installDialogs() {
        if (installed) return; installed = true;
        // Wrap every newly opened dialog so its painting goes through the translating graphics.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            // Only a window-opened event for a JDialog that is not a TitanDialog and has a
            // JComponent content pane gets wrapped.
            if (!(e instanceof WindowEvent w) || w.getID() != WindowEvent.WINDOW_OPENED
                    || !(w.getWindow() instanceof JDialog dialog) || dialog instanceof TitanDialog
                    || !(dialog.getContentPane() instanceof JComponent pane)) return;
            dialog.setContentPane(new JLayer<>(pane, new LayerUI<JComponent>() {
                @Override public void paint(Graphics g, JComponent c) { super.paint(TranslatedGraphics86.wrap(g, c), c); }
            }));
            // validate lays out the replacement content pane, because the dialog is already
            // showing when it is swapped in.
            dialog.validate();
        }, AWTEvent.WINDOW_EVENT_MASK);
    }
    static final Language86 INSTANCE = new Language86();
    record Language(String code, String name) {
        /**
         * Shows the language name in that language, e.g. "de" gives "Deutsch"; if the JDK has no
         * name for the code, the service's name is used.
         */
        @Override public String toString() { var loc = Locale.forLanguageTag(code); var n = loc.getDisplayName(loc); return n.isBlank() ? name : n; }
    }
    final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
    final URI endpoint = URI.create(System.getProperty("titan.translation.url", "https://translate.example/api/language/"));
    /**
     * Flushes, language discovery and chat translations all run in turn on this one thread, so a
     * slow request delays the others.
     */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> { var t = new Thread(r, "language-display"); t.setDaemon(true); return t; });
    /**
     * Holds per-language bundled dictionaries loaded lazily from /i18n/<code>.json; a missing or
     * unreadable file is stored as an empty map, so it is not read again.
     */
    final Map<String, Map<String, Object>> dictionaries = new ConcurrentHashMap<>();
    /**
     * Keys are language + "\n" + text, so translations into different languages never mix.
     */
    final Map<String, String> cache = new ConcurrentHashMap<>();
    final Set<String> pending = ConcurrentHashMap.newKeySet(), protectedNames = ConcurrentHashMap.newKeySet();
    /**
     * language is the one in effect; preferred is the user's choice, which is kept even when
     * discovery falls back to English.
     */
    volatile String language = "en";
    private String preferred = "en";
    /**
     * Allows at most 16 chat translations in flight; lines that arrive beyond that are not
     * translated.
     */
    private final Semaphore chatSlots = new Semaphore(16);
    volatile boolean chatTranslation; volatile long retryAfter; private Path preferences;
    /**
     * changing is set while discover() refills the chooser, so the selection events that causes do
     * not count as a user choice.
     */
    private JComboBox<Language> chooser; private JCheckBox chat; private boolean changing;

    private Language86() { worker.scheduleWithFixedDelay(this::flush, 200, 250, TimeUnit.MILLISECONDS); }
    /**
     * Resolves path against the endpoint; the connect timeout is 2 s and each request times out
     * after 18 s.
     */
    Object request(String path, Object body) throws Exception {
        var b = HttpRequest.newBuilder(endpoint.resolve(path)).timeout(Duration.ofSeconds(18));
        if (body == null) b.GET(); else b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(Json.write(body)));
        var r = http.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
        // Read one byte past the limit so oversized replies can be rejected.
        try (var in = r.body()) { var data = in.readNBytes(128 * 1024 + 1); if (r.statusCode() != 200 || data.length > 128 * 1024) throw new IOException("Translation unavailable"); return Json.parse(new String(data, StandardCharsets.UTF_8)); }
    }
    JPanel selector(Path install) {
        // Preferences go under ds.userhome when it is set, otherwise under the install directory;
        // if loading fails, the defaults "en" and chat off remain.
        preferences = Path.of(System.getProperty("ds.userhome", install.toString()), "runtime", "language.properties");
        try { var p = new Properties(); try (var in = Files.newBufferedReader(preferences)) { p.load(in); } language = p.getProperty("language", "en"); preferred = language; chatTranslation = Boolean.parseBoolean(p.getProperty("chat", "false")); } catch (Exception ignored) {}
        // The chooser offers only English until discover() replaces its items.
        chooser = new JComboBox<>(new Language[] {new Language("en", "English")});
        chooser.setPreferredSize(new Dimension(172, 27)); chooser.setFocusable(false); chooser.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
        chooser.setToolTipText("Language — machine translation; original game commands are preserved.");
        chooser.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
                super.getListCellRendererComponent(list, value, index, selected, focused);
                if (value instanceof Language item) { setText(item.toString()); var url = Language86.class.getResource("/flags/" + country(item.code) + ".png"); if (url != null) setIcon(new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(24, 18, Image.SCALE_SMOOTH))); }
                return this;
            }
        });
        chat = new JCheckBox("Chat", chatTranslation); chat.setOpaque(false); chat.setFocusable(false); chat.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
        chat.setToolTipText("Show a translated copy of incoming messages. Originals remain visible."); chat.addActionListener(e -> { chatTranslation = chat.isSelected(); save(); });
        // Changing the language discards queued and cached strings and saves the choice at once;
        // the repaint sends all visible text back through text() for the new language.
        chooser.addActionListener(e -> { if (changing || !(chooser.getSelectedItem() instanceof Language item)) return; language = item.code; preferred = language; pending.clear(); cache.clear(); save(); repaint(); });
        var panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 0)); panel.putClientProperty("titan.noTranslate", true); panel.setOpaque(false);
        // discover() runs once right away and then every 60 seconds on the worker thread.
        panel.add(chooser); panel.add(chat); worker.execute(this::discover); worker.scheduleWithFixedDelay(this::discover, 60, 60, TimeUnit.SECONDS); return panel;
    }
    /**
     * Builds the list off the event thread, then swaps the items on it. If the preferred code is
     * missing from the reply, English is used for now but preferred is kept, so a later discovery
     * can restore it. Any failure leaves the current items and only changes the tooltip.
     */
    void discover() { try { var values = Json.array(Json.object(request("languages", null)).get("languages")); var items = new ArrayList<Language>(); for (Object value : values) { var o = Json.object(value); items.add(new Language(Json.text(o, "code"), Json.text(o, "name"))); } SwingUtilities.invokeLater(() -> { if (chooser == null) return; changing = true; var wanted = preferred; chooser.removeAllItems(); for (var item : items) chooser.addItem(item); boolean found = false; for (var item : items) if (item.code.equals(wanted)) { chooser.setSelectedItem(item); language = item.code; found = true; } if (!found) { language = "en"; chooser.setSelectedIndex(0); } chooser.setToolTipText(items.size() > 1 ? "Machine translation. Select your language; use Chat for incoming messages." : "Translation service is not ready. English remains available; checking again in one minute."); changing = false; repaint(); }); } catch (Exception error) { if (chooser != null) SwingUtilities.invokeLater(() -> chooser.setToolTipText("Translation service unavailable; original text is retained. Checking again in one minute.")); } }
    /**
     * Write errors are ignored, so the choice lasts only for this session if the file cannot be
     * written.
     */
    void save() { try { Files.createDirectories(preferences.getParent()); var p = new Properties(); p.setProperty("language", language); p.setProperty("chat", String.valueOf(chatTranslation)); try (var out = Files.newBufferedWriter(preferences)) { p.store(out, "TitanSwords display language"); } } catch (Exception ignored) {} }

    String text(String value) {
        // English, blank, over-long, protected and command-like strings are returned unchanged and
        // never queued.
        if (value == null || language.equals("en") || value.isBlank() || value.length() > 3000 || protectedNames.contains(value)
                || value.startsWith("\\") || value.contains("https://") || value.contains("TitanSwords") || value.chars().noneMatch(Character::isLetter)) return value;
        var dictionary = dictionaries.computeIfAbsent(language, code -> { try (var in = Language86.class.getResourceAsStream("/i18n/" + code + ".json")) { return in == null ? Map.of() : Json.object(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))); } catch (Exception ignored) { return Map.of(); } });
        if (dictionary.containsKey(value)) return String.valueOf(dictionary.get(value));
        // Label-style strings translate only the prefix and keep the rest, e.g. "Gold: 120"
        // becomes text("Gold") + ": 120", and "Nearby:" inside the tail is also translated.
        for (var prefix : List.of("Ground", "Gold", "Titanium", "Location", "Nearby", "Inventory"))
            if (value.startsWith(prefix + " (") || value.startsWith(prefix + ": ")) { var tail = value.substring(prefix.length()); for (var word : List.of("Nearby")) tail = tail.replace(word + ":", text(word) + ":"); return text(prefix) + tail; }
        var key = language + "\n" + value; var cached = cache.get(key); if (cached != null) return cached;
        // A miss returns the original for now; the queue stops growing at 1000 strings and during
        // the retry pause.
        if (pending.size() < 1000 && System.currentTimeMillis() > retryAfter) pending.add(value); return value;
    }
    void flush() {
        // Reads language once into target, so a language switch while the request is running
        // cannot file results under the new language.
        if (language.equals("en") || pending.isEmpty() || System.currentTimeMillis() < retryAfter) return;
        var target = language; var batch = new ArrayList<String>(); int characters = 0;
        // A batch takes at most 24 strings and 8000 characters. Because text() never queues
        // strings over 3000 characters, the first string always fits. Pending is a concurrent set,
        // so batches do not follow arrival order.
        for (var value : pending) { if (batch.size() == 24 || characters + value.length() > 8000) break; batch.add(value); characters += value.length(); }
        if (batch.isEmpty()) return;
        // A reply whose length differs from the batch counts as a failure. The cache is emptied
        // once it passes 20000 entries. Strings stay queued if the language changed, and any
        // failure starts the 30-second pause.
        try { var values = Json.array(Json.object(request("translate", Map.of("source", "en", "target", target, "q", batch))).get("translatedText")); if (values.size() != batch.size()) throw new IllegalArgumentException(); if (cache.size() > 20000) cache.clear(); for (int i = 0; i < batch.size(); i++) cache.put(target + "\n" + batch.get(i), String.valueOf(values.get(i))); if (target.equals(language)) pending.removeAll(batch); repaint(); } catch (Exception error) { retryAfter = System.currentTimeMillis() + 30_000L; }
    }
    void incoming(String line, Consumer<String> display) {
        if (!chatTranslation || line.isBlank() || line.length() > 3000 || System.currentTimeMillis() < retryAfter || !chatSlots.tryAcquire()) return;
        // A ": " within the first 64 characters marks a speaker prefix; later ones count as part
        // of the message.
        var target = language; int split = line.indexOf(": "); if (split > 64) split = -1;
        // Falls back to a "[...] " prefix, so "Guard: hello" is split into "Guard: " and "hello",
        // and the result is shown as "Guard: [target] " followed by the translated text.
        var prefix = split >= 0 ? line.substring(0, split + 2) : line.startsWith("[") && line.contains("] ") ? line.substring(0, line.indexOf("] ") + 2) : "";
        var body = line.substring(prefix.length());
        // The source language is detected automatically. The copy is shown only if it differs from
        // the original and neither the language nor the chat setting changed meanwhile; the slot
        // is always released in finally.
        worker.execute(() -> { try { var values = Json.array(Json.object(request("translate", Map.of("source", "auto", "target", target, "q", List.of(body)))).get("translatedText")); var translated = String.valueOf(values.get(0)); if (!translated.equals(body) && target.equals(language) && chatTranslation) SwingUtilities.invokeLater(() -> display.accept(prefix + "[" + target + "] " + translated)); } catch (Exception error) { retryAfter = System.currentTimeMillis() + 30_000L; } finally { chatSlots.release(); } });
    }
    static void repaint() { SwingUtilities.invokeLater(() -> { for (Window w : Window.getWindows()) if (w.isShowing()) w.repaint(); }); }
    // Maps a language code to the name of its flag image.
    static String country(String code) { return switch (code) {
        case "en" -> "us"; case "ar" -> "sa"; case "zh", "zh-Hans" -> "cn"; case "zh-Hant" -> "tw"; case "pt-BR" -> "br"; case "ky" -> "kg"; case "cs" -> "cz"; case "da" -> "dk";
        case "el" -> "gr"; case "he" -> "il"; case "hi", "ta", "te", "mr", "kn", "ml" -> "in"; case "bn" -> "bd"; case "et" -> "ee"; case "ms" -> "my"; case "tl" -> "ph";
        case "ca", "eu", "gl" -> "es"; case "zt" -> "tw"; case "pb" -> "br"; case "bs" -> "ba"; case "kk" -> "kz"; case "hy" -> "am"; case "ka" -> "ge"; case "km" -> "kh";
        case "ne" -> "np"; case "sw" -> "tz"; case "vi" -> "vn"; case "ja" -> "jp"; case "ko" -> "kr"; case "uk" -> "ua"; case "fa" -> "ir"; case "sv" -> "se"; case "ur" -> "pk";
        case "sq" -> "al"; case "sl" -> "si"; case "ga" -> "ie"; case "nb" -> "no"; case "eo" -> "un";
        // Codes without a case use the code itself as the file name; the renderer leaves out the
        // icon when no such image exists.
        default -> code; }; }
}
