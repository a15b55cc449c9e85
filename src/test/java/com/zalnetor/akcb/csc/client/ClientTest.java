package com.zalnetor.akcb.csc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import cardserver.CardServer;

/** Each job of Client, directly and through its T24 entry points, against the card server stand-in. */
public class ClientTest {

    private static final String CARD = "4000001234567890";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CardServer server;
    private String url;
    private Client client;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which start returns for the URL.
        server = new CardServer(0, Path.of("stubs", "card-server.json"));
        url = "http://127.0.0.1:" + server.start();
        // The empty fourth argument is the same slot that the log test fills with a folder path.
        client = new Client(url, "csc-client", "csc-secret", "");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A T24 request: server URL, client id and secret, then the given fields. */
    private String t24(String... fields) {
        // Every test here passes an empty first field, which is the slot where the
        // unreachable-server test puts its log file path.
        return String.format("%s~csc-client~csc-secret~%s", url, String.join("~", fields));
    }

    private static void assertAmount(String expected, JSONObject entry, String key) {
        // compareTo ignores scale, so an expected "1200.00" matches a stored 1200, where
        // BigDecimal.equals would fail; the entry's JSON is the failure message.
        assertEquals(entry.toString(), 0, new BigDecimal(expected).compareTo(entry.getBigDecimal(key)));
    }

    @Test
    public void accessTokenIsIssuedThenCached() throws Exception {
        String token = client.getAccessToken("t");
        assertNotNull(token);
        assertEquals(token, client.getAccessToken("t"));
    }

    @Test
    public void refreshGivesANewTokenThatTheServerAccepts() throws Exception {
        String first = client.getAccessToken("t");
        String refreshed = client.refreshAccessToken("t");
        assertNotNull(refreshed);
        assertNotEquals(first, refreshed);
        // Two cards listed after the refresh shows that the server accepts the new access token.
        assertEquals(2, client.getClientCards("001", "C0001").length());
        // the refresh token that came with the new pair is kept for the next refresh
        assertNotNull(client.refreshAccessToken("t"));
    }

    @Test
    public void wrongSecretGivesNoToken() throws Exception {
        assertNull(new Client(url, "csc-client", "wrong", "").getAccessToken("t"));
    }

    @Test
    public void selfSignedHttpsServerIsNotTrusted() throws Exception {
        File keys = new File(tmp.getRoot(), "self-signed.p12");
        // Runs the JDK's own keytool to make a self-signed key pair with CN=localhost in a
        // temporary PKCS12 store.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit").start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers are enough because only the server side of this context is used.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        CardServer selfSigned = new CardServer(https, Path.of("stubs", "card-server.json"));
        try {
            // The host is localhost to match the certificate's CN, so a rejection can only come
            // from the certificate not being trusted.
            assertNull(new Client("https://localhost:" + selfSigned.start(), "csc-client", "csc-secret", "").getAccessToken("t"));
        } finally {
            selfSigned.stop();
        }
    }

    @Test
    public void clientCardsAreListed() throws Exception {
        JSONArray cards = client.getClientCards("001", "C0001");
        Set<String> numbers = new HashSet<>();
        cards.forEach(c -> numbers.add(((JSONObject) c).getString("cardNumber")));
        assertEquals(Set.of(CARD, "4000001234560001"), numbers);
    }

    @Test
    public void amountDueInTheCurrencyAsked() throws Exception {
        assertAmount("400000", client.getCardAmountDue("001", CARD, "KHR"), "totalDue");
        // T24 fields after the secret: log slot, institution, card, currency.
        JSONObject due = new JSONObject(Client.getCardAmountDueT24(t24("", "001", CARD, "USD")));
        assertAmount("1200.00", due, "totalDue");
        assertAmount("60.00", due, "minimumDue");
    }

    @Test
    public void balanceIsTheBillingLevel001Entry() throws Exception {
        JSONObject balance = new JSONObject(Client.getCardBalanceT24(t24("", "001", CARD, "USD")));
        assertEquals("001", balance.getString("billingLevel"));
        assertAmount("1200.00", balance, "currentBalance");
        assertAmount("3800.00", balance, "availableBalance");
    }

    @Test
    public void activityBetweenTwoDatesReadsFields7And8() throws Exception {
        // Counting the request's fields from zero, the two dates sit at 7 and 8.
        JSONObject activity = new JSONObject(Client.getCardActivityT24(t24("", "001", CARD, "unread", "2026-11-01", "2026-11-30")));
        assertEquals(2, activity.getJSONArray("activity").length());
    }

    @Test
    public void activityOfTheLastDays() throws Exception {
        int days = (int) ChronoUnit.DAYS.between(LocalDate.parse("2026-12-05"), LocalDate.now());
        JSONArray entries = client.getCardActivity("001", CARD, days).getJSONArray("activity");
        assertEquals(1, entries.length());
        assertEquals("2026-12-05", entries.getJSONObject(0).getString("date"));
    }

    @Test
    public void approvedTransactionShowsInBalanceDueAndActivity() throws Exception {
        String resp = Client.transactionT24(t24("", "001", CARD, "2812", "200.00", "USD", "RRN000000001", "PAYMENT", "200000"));
        assertTrue(resp, resp.matches("00\\*Approved\\*\\d{6}\\*RRN000000001"));
        JSONObject balance = client.getCardBalance("001", CARD, "USD");
        // Worked numbers: current 1200.00 - 200.00 = 1000.00, available 3800.00 + 200.00 =
        // 4000.00, total due 1200.00 - 200.00 = 1000.00.
        assertAmount("1000.00", balance, "currentBalance");
        assertAmount("4000.00", balance, "availableBalance");
        assertAmount("1000.00", client.getCardAmountDue("001", CARD, "USD"), "totalDue");
        // Zero days limits the window to today, so the entry the payment just added is the one
        // read back.
        JSONArray today = client.getCardActivity("001", CARD, 0).getJSONArray("activity");
        assertEquals("RRN000000001", today.getJSONObject(0).getString("retrievalReference"));
    }

    @Test
    public void declinedTransactionGivesItsCodeAndNoAuthCode() throws Exception {
        String resp = Client.transactionT24(t24("", "001", "5100009876543210", "2903", "100.00", "USD", "RRN000000002", "PURCHASE", "000000"));
        // A decline keeps the server's code and description and puts -1 in the auth code slot.
        assertEquals("51*Insufficient funds*-1*RRN000000002", resp);
    }

    @Test
    public void transactionLogInAFolderIsNamedByReferenceAndMasksTheCard() throws Exception {
        File folder = tmp.newFolder();
        new Client(url, "csc-client", "csc-secret", folder.getPath()).transaction("001", CARD, "2812", "10.00", "USD", "RRN000000003", "PURCHASE", "000000");
        String log = Files.readString(new File(folder, "RRN000000003.txt").toPath());
        // The log shows the card as twelve asterisks and its last four digits.
        assertTrue(log, log.startsWith("REQUEST:") && log.contains("RESPONSE:") && log.contains("************7890"));
        assertFalse(log, log.contains(CARD));
    }

    @Test
    public void unreachableServerGivesMinusOneAndLogsTheErrorToANewFile() throws Exception {
        // Stopping the server first makes the call fail to connect.
        server.stop();
        // The file does not exist yet, so the test also checks that the client creates it.
        File logFile = new File(tmp.getRoot(), "transactions.log");
        String resp = Client.transactionT24(t24(logFile.getPath(), "001", CARD, "2812", "10.00", "USD", "RRN000000004", "PURCHASE", "000000"));
        // With no server reply the code and auth code slots both hold -1, while the retrieval
        // reference is still echoed.
        assertTrue(resp, resp.startsWith("-1*") && resp.endsWith("*-1*RRN000000004"));
        assertTrue(Files.readString(logFile.toPath()).contains("ERROR:"));
    }
}
