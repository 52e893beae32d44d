/*
 * Plain stand-in for the machine translation service the client's language controls call
 * (Language86, setting titan.translation.url), which is not part of this project. It answers
 * GET <any path>/languages with the languages of its word table, {"languages":[{"code","name"}]},
 * and POST <any path>/translate {"source","target","q":[...]} with {"translatedText":[...]}: each
 * text is translated word by word from the table (stubs/translation-words.tsv: a header line of
 * language codes, a line of their names, then one word a line in each language; English first).
 * Words the table does not hold stay as they are; it does no real translation.
 * Start: java -cp target/classes org.melvazo.stub.TranslationServer [--port 7779] [--words FILE]
 * and run the client with -Dtitan.translation.url=http://127.0.0.1:7779/
 */
package org.melvazo.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.melvazo.shared.Json;

public final class TranslationServer implements AutoCloseable {
  private static final Pattern WORD = Pattern.compile("\\p{L}+");
  private final List<String> codes, names;
  /** English word (lower case) → its words by language code. */
  private final Map<String, Map<String, String>> words = new HashMap<>();
  private final HttpServer server;

  public TranslationServer(int port, Path table) throws IOException {
    var lines = Files.readAllLines(table, StandardCharsets.UTF_8);
    codes = List.of(lines.get(0).split("\t"));
    names = List.of(lines.get(1).split("\t"));
    for (var line : lines.subList(2, lines.size())) {
      if (line.isBlank()) continue;
      var row = line.split("\t");
      var byCode = new HashMap<String, String>();
      for (int index = 0; index < row.length; index++) byCode.put(codes.get(index), row[index]);
      words.put(row[0].toLowerCase(Locale.ROOT), byCode);
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::answer);
  }

  public TranslationServer start() {
    server.start();
    return this;
  }

  /** The address to give the client as titan.translation.url. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  private void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath(), reply;
    int status = 200;
    try {
      if (exchange.getRequestMethod().equals("GET") && path.endsWith("/languages")) {
        var list = new ArrayList<Object>();
        for (int index = 0; index < codes.size(); index++) list.add(Map.of("code", codes.get(index), "name", names.get(index)));
        reply = Json.write(Map.of("languages", list));
      } else if (exchange.getRequestMethod().equals("POST") && path.endsWith("/translate")) {
        var request = Json.object(Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String target = Json.text(request, "target");
        var out = new ArrayList<Object>();
        for (var text : Json.array(request.get("q"))) out.add(translate(String.valueOf(text), target));
        reply = Json.write(Map.of("translatedText", out));
      } else {
        status = 404;
        reply = "{\"error\":\"not found\"}";
      }
    } catch (RuntimeException bad) {
      status = 400;
      reply = "{\"error\":\"bad request\"}";
    }
    var body = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (var out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Replaces each word the table holds by its word in the target language, keeping a capital. */
  String translate(String text, String target) {
    Matcher match = WORD.matcher(text);
    var out = new StringBuilder();
    while (match.find()) {
      var word = match.group();
      var row = words.get(word.toLowerCase(Locale.ROOT));
      var found = row == null ? null : row.get(target);
      if (found != null && Character.isUpperCase(word.charAt(0)))
        found = Character.toUpperCase(found.charAt(0)) + found.substring(1);
      match.appendReplacement(out, Matcher.quoteReplacement(found == null ? word : found));
    }
    match.appendTail(out);
    return out.toString();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    int port = 7779;
    var table = Path.of("stubs/translation-words.tsv");
    for (int index = 0; index < args.length; index += 2) {
      switch (args[index]) {
        case "--port" -> port = Integer.parseInt(args[index + 1]);
        case "--words" -> table = Path.of(args[index + 1]);
        default -> throw new IllegalArgumentException("Unknown option " + args[index]);
      }
    }
    System.out.println("titan.translation.url=" + new TranslationServer(port, table).start().url());
  }
}
