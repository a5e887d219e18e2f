/*
 * Stand-in for the race server, which is outside code that can't be had here.
 * It takes what FixAnalysis sends when a run is sent to the race's server: a POST of the run's
 * .fixrun file as the request body, with the server race id as the query parameter race_id.
 * It stores the body as FOLDER/<race_id>/<login code>.fixrun and answers 200 with a new random
 * login code. A request without race_id or with an empty body is refused with 400.
 *
 * Start: java stubs/race-server/RaceServer.java PORT FOLDER
 * Then give a race a server race id and the server URL http://localhost:PORT/
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;

public class RaceServer {
    private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> receiveRun(exchange, folder));
        server.start();
        System.out.println("Race server stand-in at http://localhost:" + port + "/, runs go to " + folder.toAbsolutePath());
    }

    private static void receiveRun(HttpExchange exchange, Path folder) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String raceId = queryParameter(exchange.getRequestURI().getRawQuery(), "race_id");

        if (!"POST".equals(exchange.getRequestMethod()) || raceId == null || !raceId.matches("[\\w-]+") || body.length == 0) {
            answer(exchange, 400, "POST a fixrun file with the query parameter race_id");
            return;
        }

        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
        }
        Path raceFolder = Files.createDirectories(folder.resolve(raceId));
        Files.write(raceFolder.resolve(code + ".fixrun"), body);
        System.out.println("Run for race " + raceId + " stored with login code " + code);
        answer(exchange, 200, code.toString());
    }

    private static String queryParameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String parameter : query.split("&")) {
            String[] pair = parameter.split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
