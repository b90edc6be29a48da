/*
 * Stand-in for the app's account server, which can't be had here: an HTTPS server on this machine
 * (JDK's com.sun.net.httpserver) that answers the app's form posts to the url_* addresses. Accounts
 * live in memory; every answer is HTTP 200 with {"m":{"code":N},"c":{"message":...,"obj":{"url":...}}},
 * N being the success integer of res/values/integers.xml, or REFUSED with a message.
 * Run alone from the project root after `mvn test-compile`: java -cp target/classes server.AccountServer
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountServer {

    public static final int PORT = 18443;
    public static final int REFUSED = 400;
    /** clearToken posts its device under this email, which needs no account. */
    public static final String PUBLIC_EMAIL = "publico@mail.example";

    /** email -> {password, dashboard url} */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** email -> last registration_id posted to refresh_device */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** every post received, path first, in arrival order */
    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> success = new HashMap<>();
    private final String base;

    public AccountServer(int port) throws Exception {
        base = "https://localhost:" + port;
        String integers = new String(Files.readAllBytes(Paths.get("src/main/res/values/integers.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<integer name=\"success_(\\w+)\">(\\d+)</integer>").matcher(integers);
        while (m.find())
            success.put(m.group(1), Integer.valueOf(m.group(2)));

        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("target/server.jks"), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new AccountServer(PORT);
        System.out.println("Account server stand-in on https://localhost:" + PORT);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        posts.add(path + " " + form);

        String answer = answer(path, form);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> form) {
        String email = form.getOrDefault("email", "");
        if (!sha256(email + form.get("device_id")).equals(form.get("token")))
            return json(REFUSED, "Solicitud no autorizada", "");
        String[] account = accounts.get(email);
        switch (path) {
            case "/signup":
                if (accounts.putIfAbsent(email, new String[]{form.get("password"), base + "/dashboard/" + accounts.size()}) != null)
                    return json(REFUSED, "El correo electrónico ya está registrado", "");
                return json(success.get("signup"), "Cuenta creada", "");
            case "/login":
                if (account == null || !account[0].equals(form.get("password")))
                    return json(REFUSED, "Correo electrónico o contraseña incorrectos", "");
                return json(success.get("login"), "Bienvenido", account[1]);
            case "/recover":
                if (account == null)
                    return json(REFUSED, "No existe una cuenta con ese correo electrónico", "");
                return json(success.get("recover"), "Correo de recuperación enviado", "");
            case "/refresh_device":
                if (account == null && !email.equals(PUBLIC_EMAIL))
                    return json(REFUSED, "No existe una cuenta con ese correo electrónico", "");
                devices.put(email, form.get("registration_id"));
                return json(success.get("refresh"), "Dispositivo registrado", account == null ? "" : account[1]);
            default:
                return json(REFUSED, "Servicio no encontrado", "");
        }
    }

    /** Non-ASCII goes out as JSON \\u escapes, so the app reads it whatever its default charset. */
    private static String json(int code, String message, String url) {
        String text = "{\"m\":{\"code\":" + code + "},\"c\":{\"message\":\"" + message + "\",\"obj\":{\"url\":\"" + url + "\"}}}";
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray())
            out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return out.toString();
    }

    private static String sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
