// Stand-in for the monitoring server, which can't be had here: a small HTTP server that answers
// GET ?name=..&code=..&pass=.. with the account's terminals, read anew at each request from a data
// file. Run: java stubs/MonitorServer.java PORT [DATA_FILE] (default stubs/terminals.txt)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class MonitorServer {

  public static void main(String[] args) throws IOException {
    Path data = Path.of(args.length > 1 ? args[1] : "stubs/terminals.txt");
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> answer(exchange, data));
    server.start();
    System.out.println("stand-in monitoring server on port " + args[0] + ", data " + data);
  }

  // Data lines: name;code;password;terminal;point;status;blocked;address; other lines ('#' notes)
  // match no account.
  // The answer: the account's terminals as terminal;point;status;blocked;address, each followed by
  // '|'; empty when no line matches the name, code and password.
  static void answer(HttpExchange exchange, Path data) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    String account = query.get("name") + ";" + query.get("code") + ";" + query.get("pass") + ";";
    StringBuilder body = new StringBuilder();
    for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
      if (line.startsWith(account)) body.append(line.substring(account.length())).append('|');
    }
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
