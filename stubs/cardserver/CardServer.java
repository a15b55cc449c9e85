/*
 * Stand-in for the bank's card services server, which can't be had here. It serves, over plain HTTP on a
 * loopback port, only the endpoints that com.zalnetor.akcb.csc.client.Client calls, from the data file
 * stubs/card-server.json, and keeps its state (tokens, balances, amounts due, activity) in memory.
 *
 * Start: java -cp "$(cat target/classpath.txt)" stubs/cardserver/CardServer.java PORT stubs/card-server.json
 */
package cardserver;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardServer {

    private static final int TOKEN_SECONDS = 3600;

    private final JSONObject data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();

    public CardServer(int port, Path dataFile) throws IOException {
        this(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), dataFile);
    }

    /** Serves on the given server, which may be an HttpsServer. */
    public CardServer(HttpServer server, Path dataFile) throws IOException {
        data = new JSONObject(Files.readString(dataFile));
        this.server = server;
        server.createContext("/", this::handle);
    }

    /** Starts serving and returns the port, which is a free one when the port given was 0. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new CardServer(Integer.parseInt(args[0]), Path.of(args[1])).start();
        System.out.println("Card server stand-in on http://127.0.0.1:" + port);
    }

    private record Reply(int status, Object body) {
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            if (path.equals("/oauth2/token")) {
                reply = token(ex.getRequestHeaders().getFirst("Authorization"), form(body));
            } else if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply = error(401, "invalid_token", "The access token is missing, unknown or expired");
            } else if (path.equals("/clients/cards")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                reply = new Reply(200, clientCards(q.get("institutionNumber"), q.get("clientNumber")));
            } else if (path.equals("/cards/amount/due")) {
                reply = new Reply(200, inCurrency(new JSONObject(body), "amountDue"));
            } else if (path.equals("/cards/balance")) {
                reply = new Reply(200, inCurrency(new JSONObject(body), "balances"));
            } else if (path.equals("/cards/activity")) {
                reply = new Reply(200, activity(new JSONObject(body)));
            } else if (path.equals("/transactions")) {
                reply = transaction(new JSONObject(body));
            } else {
                reply = error(404, "not_found", path);
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply = error(400, "invalid_request", e.getMessage());
        }
        byte[] out = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply token(String authorization, Map<String, String> params) {
        String expected = data.getString("clientId") + ":" + data.getString("clientSecret");
        String given = authorization != null && authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8) : null;
        if (!expected.equals(given)) {
            return error(401, "invalid_client", "Client authentication failed");
        }
        String grant = String.valueOf(params.get("grant_type"));
        if (grant.equals("refresh_token") && !refreshTokens.remove(String.valueOf(params.get("refresh_token")))) {
            return error(400, "invalid_grant", "The refresh token is unknown or was used already");
        } else if (!grant.equals("refresh_token") && !grant.equals("client_credentials")) {
            return error(400, "unsupported_grant_type", grant);
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        refreshTokens.add(refresh);
        return new Reply(200, new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS));
    }

    private boolean authorized(String authorization) {
        Long expiry = authorization != null && authorization.startsWith("Bearer ") ? accessTokens.get(authorization.substring(7)) : null;
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private JSONArray clientCards(String institutionNumber, String clientNumber) {
        JSONArray result = new JSONArray();
        JSONObject cards = cards(institutionNumber);
        for (String cardNumber : cards.keySet()) {
            JSONObject card = cards.getJSONObject(cardNumber);
            if (card.getString("clientNumber").equals(clientNumber)) {
                Set<String> currencies = new HashSet<>();
                card.getJSONArray("balances").forEach(b -> currencies.add(((JSONObject) b).getString("currency")));
                result.put(new JSONObject().put("cardNumber", cardNumber).put("expiryDate", card.getString("expiryDate"))
                        .put("currencies", new JSONArray(currencies)));
            }
        }
        return result;
    }

    /** The institution's cards by number, none for an unknown institution. */
    private JSONObject cards(String institutionNumber) {
        JSONObject institution = data.getJSONObject("institutions").optJSONObject(String.valueOf(institutionNumber));
        return institution == null ? new JSONObject() : institution.getJSONObject("cards");
    }

    private JSONObject card(String institutionNumber, String cardNumber) {
        return cards(institutionNumber).optJSONObject(String.valueOf(cardNumber));
    }

    /** The entries of one list ("balances", "amountDue" or "activity") of the request's card that keep selects. */
    private JSONArray entries(JSONObject req, String list, Predicate<JSONObject> keep) {
        JSONObject card = card(req.optString("institutionNumber"), req.optString("cardNumber"));
        JSONArray result = new JSONArray();
        if (card != null) {
            card.getJSONArray(list).forEach(e -> {
                if (keep.test((JSONObject) e)) {
                    result.put(e);
                }
            });
        }
        return result;
    }

    private JSONArray inCurrency(JSONObject req, String list) {
        return entries(req, list, e -> e.getString("currency").equals(req.optString("currency")));
    }

    private JSONObject activity(JSONObject req) {
        LocalDate from;
        LocalDate to;
        if (req.has("days")) {
            to = LocalDate.now();
            from = to.minusDays(req.getInt("days"));
        } else {
            from = LocalDate.parse(req.getString("dateFrom"));
            to = LocalDate.parse(req.getString("dateTo"));
        }
        JSONArray entries = entries(req, "activity", e -> {
            LocalDate date = LocalDate.parse(e.getString("date"));
            return !date.isBefore(from) && !date.isAfter(to);
        });
        return new JSONObject().put("dateFrom", from.toString()).put("dateTo", to.toString()).put("activity", entries);
    }

    private Reply transaction(JSONObject req) {
        String reference = req.optString("retrievalReference");
        JSONObject card = card(req.optString("institutionNumber"), req.optString("cardNumber"));
        if (card == null || !card.getString("expiryDate").equals(req.optString("expiryDate"))) {
            return declined("14", "Invalid card number", reference);
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(req.optString("amount"));
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() <= 0) {
            return declined("13", "Invalid amount", reference);
        }
        String currency = req.optString("currency");
        JSONArray level001 = entries(req, "balances",
                e -> e.getString("currency").equals(currency) && e.getString("billingLevel").equals("001"));
        if (level001.isEmpty()) {
            return declined("12", "Invalid transaction", reference);
        }
        JSONObject balance = level001.getJSONObject(0);
        String procCode = req.optString("procCode");
        int kind = procCode.length() >= 2 && procCode.substring(0, 2).chars().allMatch(Character::isDigit)
                ? Integer.parseInt(procCode.substring(0, 2)) : -1;
        if (kind >= 20 && kind <= 29) {
            balance.put("currentBalance", balance.getBigDecimal("currentBalance").subtract(amount).max(BigDecimal.ZERO));
            balance.put("availableBalance", balance.getBigDecimal("availableBalance").add(amount));
            for (Object d : inCurrency(req, "amountDue")) {
                JSONObject due = (JSONObject) d;
                due.put("totalDue", due.getBigDecimal("totalDue").subtract(amount).max(BigDecimal.ZERO));
                due.put("minimumDue", due.getBigDecimal("minimumDue").subtract(amount).max(BigDecimal.ZERO));
            }
        } else if (amount.compareTo(balance.getBigDecimal("availableBalance")) > 0) {
            return declined("51", "Insufficient funds", reference);
        } else {
            balance.put("currentBalance", balance.getBigDecimal("currentBalance").add(amount));
            balance.put("availableBalance", balance.getBigDecimal("availableBalance").subtract(amount));
        }
        card.getJSONArray("activity").put(new JSONObject().put("date", LocalDate.now().toString()).put("amount", amount)
                .put("currency", currency).put("transactionType", req.optString("transactionType"))
                .put("retrievalReference", reference));
        return new Reply(200, new JSONObject().put("responseCode", "00").put("responseDescription", "Approved")
                .put("authCode", String.format("%06d", random.nextInt(1000000))).put("retrievalReference", reference));
    }

    private static Reply declined(String code, String description, String reference) {
        return new Reply(400, new JSONObject().put("responseCode", code).put("responseDescription", description)
                .put("retrievalReference", reference));
    }

    private static Reply error(int status, String error, String description) {
        return new Reply(status, new JSONObject().put("error", error).put("error_description", description));
    }

    /** Parses a form body or query string. */
    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }
}
