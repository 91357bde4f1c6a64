// Stand-in for the app's web API, which can't be had here, on localhost:8080: java stubs/ApiServer.java
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class ApiServer {
    static final Map<String, String> names = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/profile", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes()).split("&")) {
                String[] kv = URLDecoder.decode(pair, "UTF-8").split("=", 2);
                if (kv.length == 2) form.put(kv[0], kv[1]);
            }
            names.put(form.get("mobile"), form.get("name"));
            send(ex, "{\"msg\":" + quote(form.get("name") + " saved for " + form.get("mobile")) + "}");
        });
        server.createContext("/wallet", ex -> {
            Properties settings = new Properties();
            try (Reader in = new FileReader("stubs/wallet.properties")) {
                settings.load(in);
            }
            StringJoiner data = new StringJoiner(", ", "{\"data\": {", "}}");
            settings.forEach((key, value) -> data.add(quote(key) + ": " + quote(value)));
            send(ex, data.toString());
        });
        server.createContext("/img/", ex -> send(ex, Files.readAllBytes(Path.of("stubs", Path.of(ex.getRequestURI().getPath()).getFileName().toString()))));
        server.start();
    }

    static String quote(Object text) {
        return "\"" + text.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, json.getBytes("UTF-8"));
    }

    static void send(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
