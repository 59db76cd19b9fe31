/*
 * Stand-in for the card-linking API server, which is not to be had here: a small HTTP server on
 * loopback that checks and stores the cards posted to one program, in memory.
 * Run it with: java stubs/CardApiStub.java PORT API_KEY PROGRAM_ID
 */
package com.sollania.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.YearMonth;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardApiStub {

    /** The cards stored, as answered, by id. */
    public final Map<String, String> cards = new ConcurrentHashMap<String, String>();
    public final HttpServer server;

    public static void main(String[] args) throws IOException {
        final CardApiStub stub = new CardApiStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Card API stub at http://127.0.0.1:" + stub.server.getAddress().getPort());
    }

    /** Starts the server on a loopback port; port 0 takes a free one. */
    public CardApiStub(int port, final String apiKey, final String programId) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/programs/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final String path = exchange.getRequestURI().getPath();

                if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Api-Key"))) {
                    answer(exchange, 401, error("Invalid API key."));
                } else if (!path.equals("/programs/" + programId + "/cards") || !exchange.getRequestMethod().equals("POST")) {
                    answer(exchange, 404, error("Program not found."));
                } else {
                    final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    final String number = field(body, "number");
                    final String countryCode = field(body, "countryCode");
                    final String problem = checkCard(number, field(body, "expMonth"), field(body, "expYear"), countryCode);

                    if (problem != null) {
                        answer(exchange, 422, error(problem));
                    } else {
                        final String id = UUID.randomUUID().toString();
                        final String card = "{\"id\":\"" + id + "\",\"scheme\":\"" + scheme(number)
                                + "\",\"lastNumbers\":\"" + number.substring(number.length() - 4)
                                + "\",\"countryCode\":\"" + countryCode + "\",\"created\":\"" + Instant.now() + "\"}";
                        cards.put(id, card);
                        answer(exchange, 201, card);
                    }
                }
            }


        });
        server.start();
    }

    /** What is wrong with the card, or null. */
    static String checkCard(String number, String month, String year, String countryCode) {
        if (number == null || !number.matches("\\d{12,19}") || !passesLuhn(number)) {
            return "Invalid card number.";
        }
        if (month == null || !month.matches("\\d{1,2}") || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12) {
            return "Invalid expiry month.";
        }
        if (year == null || !year.matches("\\d{2}|\\d{4}")) {
            return "Invalid expiry year.";
        }
        final int fullYear = Integer.parseInt(year) < 100 ? 2000 + Integer.parseInt(year) : Integer.parseInt(year);
        if (YearMonth.of(fullYear, Integer.parseInt(month)).isBefore(YearMonth.now())) {
            return "The card has expired.";
        }
        if (countryCode == null || !countryCode.matches("[A-Z]{3}")) {
            return "Invalid country code: an ISO 3166 alpha-3 code is expected.";
        }
        return null;
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String scheme(String number) {
        if (number.startsWith("4")) {
            return "visa";
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return "amex";
        }
        return number.startsWith("5") || number.startsWith("2") ? "mastercard" : "other";
    }

    /** A string or number member of a flat JSON object, or null. */
    private static String field(String json, String name) {
        final Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
        if (!value.find()) {
            return null;
        }
        return value.group(2) != null ? value.group(2) : value.group(3);
    }

    private static String error(String message) {
        return "{\"message\":\"" + message + "\"}";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
