/*
 * Wraps an HTTP card-services API that is secured by OAuth2 client credentials. Each instance
 * holds a bearer token and its expiry, and every request method gets or reuses that token through
 * getAccessToken before it sends its own call. Each call builds a fresh TLS HttpClient, sends a
 * form, query or JSON request, and logs its lines under a random five-character id. A 200 body
 * becomes org.json objects, while other statuses and I/O or parse errors yield null, except in
 * transaction, which maps failures into a response object and can mirror the exchange into a file.
 * The static T24 methods take one tilde-separated string, build a throwaway Client and return
 * plain text.
 */
package com.zalnetor.akcb.csc.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The token cache lives only as long as its instance, and each static T24 call constructs a new
 * one, so those calls never reuse a token from an earlier call.
 */
public class Client {

    /**
     * getClass() is used rather than a class literal, so a subclass logs under its own name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final String serverBaseUrl;
    private final String clientId;
    private final String clientSecret;
    /**
     * A blank value turns off file logging in transaction. A directory gets one file per retrieval
     * reference, and any other path is used as a single file that is appended to.
     */
    private final String logPath;
    /**
     * Token state is written by getAccessToken and refreshAccessToken and read by every request
     * method on the instance. accessTokenValidity is an epoch-millisecond deadline that starts at
     * zero, so the first call always fetches a token.
     */
    private String accessToken;
    private String refreshToken;
    private long accessTokenValidity;

    /**
     * Only stores the settings; no network traffic happens until the first request method runs.
     */
    public Client(String serverBaseUrl, String clientId, String clientSecret, String logPath) {
        this.serverBaseUrl = serverBaseUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.logPath = logPath;
    }

    /**
     * Returns the cached token while the current time is before the stored deadline. Otherwise it
     * posts a client_credentials grant to serverBaseUrl + /oauth2/token and caches the new access
     * token, refresh token and deadline. On a non-200 status or an I/O or JSON error it logs and
     * returns null instead of throwing; SSL setup errors still propagate.
     */
    public final String getAccessToken(final String logId) throws Exception {
        if (accessTokenValidity > System.currentTimeMillis()) {
            return accessToken;
        }
        logger.info(String.format("[%s] Getting access token ...", logId));
        logger.info(String.format("[%s] Param serverBaseUrl=%s", logId, serverBaseUrl));
        logger.info(String.format("[%s] Param clientId=%s", logId, clientId));
        // The path is appended to serverBaseUrl as given, so a base URL ending in a slash produces
        // a double slash.
        HttpPost req = new HttpPost(String.format("%s%s", serverBaseUrl, "/oauth2/token"));
        logger.info(String.format("[%s] Request URL=%s", logId, req.getURI()));
        // HTTP Basic credentials: "clientId:clientSecret" is turned into bytes with the platform
        // default charset, then Base64-encoded.
        req.setHeader("Authorization", String.format("Basic %s", Base64.encodeBase64String(String.format("%s:%s", clientId, clientSecret).getBytes())));
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("grant_type", "client_credentials"));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        req.setEntity(entity);
        // An SSLContextBuilder with nothing loaded builds a context that uses the JVM's default
        // trust material, and DefaultHostnameVerifier requires the certificate to match the host.
        SSLContextBuilder builder = new SSLContextBuilder();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), new DefaultHostnameVerifier());
        CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
        logger.info(String.format("[%s] Sending request now ...", logId));
        // The client and the response are both try-with-resources, so both close on every exit,
        // including the return from inside the switch.
        try (client; CloseableHttpResponse resp = client.execute(req)) {
            StatusLine status = resp.getStatusLine();
            logger.info(String.format("[%s] Got status code=%s", logId, status.getStatusCode()));
            switch (status.getStatusCode()) {
                case HttpStatus.SC_OK: {
                    String respTxt = IOUtils.toString(resp.getEntity().getContent());
                    JSONObject obj = new JSONObject(respTxt);
                    resp.close();
                    // The keys are read one at a time, so a body missing refresh_token or
                    // expires_in throws JSONException after accessToken has already been replaced,
                    // and the deadline then keeps its old value.
                    accessToken = obj.getString("access_token");
                    refreshToken = obj.getString("refresh_token");
                    // expires_in is in seconds. For example, 3600 sets the deadline to now plus
                    // 3,600,000 milliseconds.
                    accessTokenValidity = System.currentTimeMillis() + (obj.getInt("expires_in") * 1000);
                    return accessToken;
                }
                // Any non-200 status just closes the response and falls through to return null.
                default: {
                    resp.close();
                }
            }
        } catch (IOException | UnsupportedOperationException | JSONException e) {
            logger.info(String.format("[%s] Exception=%s", logId, ExceptionUtils.getStackTrace(e)));
        }
        return null;
    }

    /**
     * Performs the same exchange as getAccessToken but with the refresh_token grant. It has no
     * cache check, so it always contacts the server, and it needs refreshToken to have been set by
     * an earlier successful token call.
     */
    public String refreshAccessToken(final String logId) throws Exception {
        logger.info(String.format("[%s] Refreshing access token ...", logId));
        logger.info(String.format("[%s] Param serverBaseUrl=%s", logId, serverBaseUrl));
        logger.info(String.format("[%s] Param clientId=%s", logId, clientId));
        HttpPost req = new HttpPost(String.format("%s%s", serverBaseUrl, "/oauth2/token"));
        logger.info(String.format("[%s] Request URL=%s", logId, req.getURI()));
        req.setHeader("Authorization", String.format("Basic %s", Base64.encodeBase64String(String.format("%s:%s", clientId, clientSecret).getBytes())));
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("grant_type", "refresh_token"));
        // Sends the refresh token stored by the last successful token response. The new response
        // below replaces it.
        params.add(new BasicNameValuePair("refresh_token", this.refreshToken));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        req.setEntity(entity);
        SSLContextBuilder builder = new SSLContextBuilder();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), new DefaultHostnameVerifier());
        CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
        logger.info(String.format("[%s] Sending request now ...", logId));
        try (client; CloseableHttpResponse resp = client.execute(req)) {
            StatusLine status = resp.getStatusLine();
            logger.info(String.format("[%s] Got status code=%s", logId, status.getStatusCode()));
            switch (status.getStatusCode()) {
                case HttpStatus.SC_OK: {
                    String respTxt = IOUtils.toString(resp.getEntity().getContent());
                    JSONObject obj = new JSONObject(respTxt);
                    resp.close();
                    accessToken = obj.getString("access_token");
                    refreshToken = obj.getString("refresh_token");
                    // The deadline is recomputed from the new expires_in in the same way as in
                    // getAccessToken.
                    accessTokenValidity = System.currentTimeMillis() + (obj.getInt("expires_in") * 1000);
                    return accessToken;
                }
                default: {
                    resp.close();
                }
            }
        } catch (IOException | UnsupportedOperationException | JSONException e) {
            logger.info(String.format("[%s] Exception=%s", logId, ExceptionUtils.getStackTrace(e)));
        }
        return null;
    }

    /**
     * Sends a GET to /clients/cards with both numbers as query parameters. Returns the 200 body
     * parsed as a JSON array, or null for any other status or error.
     */
    public JSONArray getClientCards(final String institutionNumber, final String clientNumber) throws Exception {
        // Five random alphanumeric characters tag every log line of this call, so concurrent calls
        // can be told apart in the log.
        final String logId = RandomStringUtils.randomAlphanumeric(5);
        logger.info(String.format("[%s] Creating get client cards request ...", logId));
        logger.info(String.format("[%s] Param serverBaseUrl=%s", logId, serverBaseUrl));
        logger.info(String.format("[%s] Param institutionNumber=%s", logId, institutionNumber));
        logger.info(String.format("[%s] Param clientNumber=%s", logId, clientNumber));
        HttpGet req = new HttpGet(String.format("%s%s", serverBaseUrl, "/clients/cards"));
        logger.info(String.format("[%s] Request URL=%s", logId, req.getURI()));
        // getAccessToken gets the same logId, so any token fetch it triggers is logged under this
        // request's tag.
        req.setHeader("Authorization", String.format("Bearer %s", getAccessToken(logId)));
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("institutionNumber", institutionNumber));
        params.add(new BasicNameValuePair("clientNumber", clientNumber));
        // URIBuilder percent-encodes and appends the pairs, giving for example
        // base/clients/cards?institutionNumber=A&clientNumber=B.
        URI uri = new URIBuilder(req.getURI()).addParameters(params).build();
        req.setURI(uri);
        SSLContextBuilder builder = new SSLContextBuilder();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), new DefaultHostnameVerifier());
        CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
        logger.info(String.format("[%s] Sending request now ...", logId));
        try (client; CloseableHttpResponse resp = client.execute(req)) {
            StatusLine status = resp.getStatusLine();
            logger.info(String.format("[%s] Got status code=%s", logId, status.getStatusCode()));
            switch (status.getStatusCode()) {
                case HttpStatus.SC_OK: {
                    String respTxt = IOUtils.toString(resp.getEntity().getContent());
                    // The body must be a top-level JSON array. An object body throws
                    // JSONException, which is caught below and ends in null.
                    JSONArray cards = new JSONArray(respTxt);
                    resp.close();
                    return cards;
                }
                default: {
                    resp.close();
                }
            }
        } catch (IOException | UnsupportedOperationException | JSONException e) {
            logger.info(String.format("[%s] Exception=%s", logId, ExceptionUtils.getStackTrace(e)));
        }
        return null;
    }

    /**
     * Posts the card, institution and currency as JSON to /cards/amount/due and returns the first
     * element of the returned array. It returns null for an empty array, a non-200 status or a
     * caught error.
     */
    public JSONObject getCardAmountDue(final String institutionNumber, final String cardNumber, final String currency) throws Exception {
        final String logId = RandomStringUtils.randomAlphanumeric(5);
        logger.info(String.format("[%s] Creating get amount due request ...", logId));
        logger.info(String.format("[%s] Param serverBaseUrl=%s", logId, serverBaseUrl));
        logger.info(String.format("[%s] Param institutionNumber=%s", logId, institutionNumber));
        // Replaces all but the last four characters with asterisks, so a 16-digit number logs as
        // twelve asterisks followed by its last four digits. A null cardNumber throws
        // NullPointerException here, before any request is made.
        logger.info(String.format("[%s] Param cardNumber=%s", logId, StringUtils.overlay(cardNumber, StringUtils.repeat("*", cardNumber.length() - 4), 0, cardNumber.length() - 4)));
        logger.info(String.format("[%s] Param currency=%s", logId, currency));
        HttpPost req = new HttpPost(String.format("%s%s", serverBaseUrl, "/cards/amount/due"));
        logger.info(String.format("[%s] Request URL=%s", logId, req.getURI()));
        req.setHeader("Authorization", String.format("Bearer %s", getAccessToken(logId)));
        JSONObject reqObj = new JSONObject();
        reqObj.put("institutionNumber", institutionNumber);
        reqObj.put("cardNumber", cardNumber);
        reqObj.put("currency", currency);
        // StringEntity(String) encodes with ISO-8859-1. The header set next only names the media
        // type and does not change that encoding.
        StringEntity params = new StringEntity(reqObj.toString());
        params.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        req.setEntity(params);
        SSLContextBuilder builder = new SSLContextBuilder();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), new DefaultHostnameVerifier());
        CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
        logger.info(String.format("[%s] Sending request now ...", logId));
        try (client; CloseableHttpResponse resp = client.execute(req)) {
            StatusLine status = resp.getStatusLine();
            logger.info(String.format("[%s] Got status code=%s", logId, status.getStatusCode()));
            switch (status.getStatusCode()) {
                case HttpStatus.SC_OK: {
                    String respTxt = IOUtils.toString(resp.getEntity().getContent());
                    JSONArray dues = new JSONArray(respTxt);
                    // Only index 0 is used; any further entries in the array are ignored.
                    JSONObject due = dues.length() == 0 ? null : dues.getJSONObject(0);
                    resp.close();
                    return due;
                }
                default: {
                    resp.close();
                }
            }
        } catch (IOException | UnsupportedOperationException | JSONException e) {
            logger.info(String.format("[%s] Exception=%s", logId, ExceptionUtils.getStackTrace(e)));
        }
        return null;
    }

    /**
     * Posts to /cards/balance and returns the balance entry whose billingLevel is "001". Returns
     * null when no entry matches, on a non-200 status or on a caught error.
     */
    public JSONObject getCardBalance(final String institutionNumber, final String cardNumber, final String currency) throws Exception {
        final String logId = RandomStringUtils.randomAlphanumeric(5);
        logger.info(String.format("[%s] Creating get card balance request ...", logId));
        logger.info(String.format("[%s] Param serverBaseUrl=%s", logId, serverBaseUrl));
        logger.info(String.format("[%s] Param institutionNumber=%s", logId, institutionNumber));
        logger.info(String.format("[%s] Param cardNumber=%s", logId, StringUtils.overlay(cardNumber, StringUtils.repeat("*", cardNumber.length() - 4), 0, cardNumber.length() - 4)));
        logger.info(String.format("[%s] Param currency=%s", logId, currency));
        HttpPost req = new HttpPost(String.format("%s%s", serverBaseUrl, "/cards/balance"));
        logger.info(String.format("[%s] Request URL=%s", logId, req.getURI()));
        req.setHeader("Authorization", String.format("Bearer %s", getAccessToken(logId)));
        JSONObject reqObj = new JSONObject();
        reqObj.put("institutionNumber", institutionNumber);
        reqObj.put("cardNumber", cardNumber);
        reqObj.put("currency", currency);
        StringEntity params = new StringEntity(reqObj.toString());
        params.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        req.setEntity(params);
        SSLContextBuilder builder = new SSLContextBuilder();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), new DefaultHostnameVerifier());
        CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
        logger.info(String.format("[%s] Sending request now ...", logId));
        try (client; CloseableHttpResponse resp = client.execute(req)) {
            StatusLine status = resp.getStatusLine();
            logger.info(String.format("[%s] Got status code=%s", logId, status.getStatusCode()));
            switch (status.getStatusCode()) {
                case HttpStatus.SC_OK: {
                    String respTxt = IOUtils.toString(resp.getEntity().getContent());
                    JSONArray balances = new JSONArray(respTxt);
                    JSONObject balance = null;
                    if (balances.length() > 0) {
                        for (int i = 0; i < balances.length(); i++) {
                            // optString yields an empty string for a missing key, so entries
                            // without billingLevel never match. The first match wins and the loop
                            // stops there.
                            if (StringUtils.equals(balances.getJSONObject(i).optString("billingLevel"), "001")) {
                                balance = balances.getJSONObject(i);
                                break;
                            }
                        }
                    }
                    resp.close();
                    return balance;
                }
                default: {
                    resp.close();
                }
            }
        } catch (IOException | UnsupportedOperationException | JSONException e) {
            logger.info(String.format("[%s] Exception=%s", logId, ExceptionUtils.getStackTrace(e)));
        }
        return null;
    }

    /**
     * Posts a date-bounded activity query to /cards/activity, sending the dates under the keys
     * dateFrom and dateTo. The dates go out as the caller's strings, without parsing. The 200 body
     * must be a JSON object.
     */
    public JSONObject getCardActivity(final String institutionNumber, final String cardNumber, final String fromDate, final String toDate) throws Exception {
        final String logId = RandomStringUtils.randomAlphanumeric(5);
        logger.info(String.format("[%s] Creating get card activity request ...", logId));
        logger.info(String.format("[%s] Param serverBaseUrl=%s", logId, serverBaseUrl));
        logger.info(String.format("[%s] Param institutionNumber=%s", logId, institutionNumber));
        logger.info(String.format("[%s] Param cardNumber=%s", logId, StringUtils.overlay(cardNumber, StringUtils.repeat("*", cardNumber.length() - 4), 0, cardNumber.length() - 4)));
        logger.info(String.format("[%s] Param fromDate=%s", logId, fromDate));
        logger.info(String.format("[%s] Param toDate=%s", logId, toDate));
        HttpPost req = new HttpPost(String.format("%s%s", serverBaseUrl, "/cards/activity"));
        logger.info(String.format("[%s] Request URL=%s", logId, req.getURI()));
        req.setHeader("Authorization", String.format("Bearer %s", getAccessToken(logId)));
        JSONObject reqObj = new JSONObject();
        reqObj.put("institutionNumber", institutionNumber);
        reqObj.put("cardNumber", cardNumber);
        reqObj.put("dateFrom", fromDate);
        reqObj.put("dateTo", toDate);
        StringEntity params = new StringEntity(reqObj.toString());
        params.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        req.setEntity(params);
        SSLContextBuilder builder = new SSLContextBuilder();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), new DefaultHostnameVerifier());
        CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
        logger.info(String.format("[%s] Sending request now ...", logId));
        try (client; CloseableHttpResponse resp = client.execute(req)) {
            StatusLine status = resp.getStatusLine();
            logger.info(String.format("[%s] Got status code=%s", logId, status.getStatusCode()));
            switch (status.getStatusCode()) {
                case HttpStatus.SC_OK: {
                    String respTxt = IOUtils.toString(resp.getEntity().getContent());
                    JSONObject activity = new JSONObject(respTxt);
                    resp.close();
                    return activity;
                }
                default: {
                    resp.close();
                }
            }
        } catch (IOException | UnsupportedOperationException | JSONException e) {
            logger.info(String.format("[%s] Exception=%s", logId, ExceptionUtils.getStackTrace(e)));
        }
        return null;
    }

    /**
     * Overload that asks the same /cards/activity endpoint for a trailing number of days instead
     * of a date range. days is sent as a JSON number, not a string.
     */
    public JSONObject getCardActivity(final String institutionNumber, final String cardNumber, final int days) throws Exception {
        final String logId = RandomStringUtils.randomAlphanumeric(5);
        logger.info(String.format("[%s] Creating get card activity request ...", logId));
        logger.info(String.format("[%s] Param serverBaseUrl=%s", logId, serverBaseUrl));
        logger.info(String.format("[%s] Param institutionNumber=%s", logId, institutionNumber));
        logger.info(String.format("[%s] Param cardNumber=%s", logId, StringUtils.overlay(cardNumber, StringUtils.repeat("*", cardNumber.length() - 4), 0, cardNumber.length() - 4)));
        logger.info(String.format("[%s] Param days=%s", logId, days));
        HttpPost req = new HttpPost(String.format("%s%s", serverBaseUrl, "/cards/activity"));
        logger.info(String.format("[%s] Request URL=%s", logId, req.getURI()));
        req.setHeader("Authorization", String.format("Bearer %s", getAccessToken(logId)));
        JSONObject reqObj = new JSONObject();
        reqObj.put("institutionNumber", institutionNumber);
        reqObj.put("cardNumber", cardNumber);
        reqObj.put("days", days);
        StringEntity params = new StringEntity(reqObj.toString());
        params.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        req.setEntity(params);
        SSLContextBuilder builder = new SSLContextBuilder();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), new DefaultHostnameVerifier());
        CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
        logger.info(String.format("[%s] Sending request now ...", logId));
        try (client; CloseableHttpResponse resp = client.execute(req)) {
            StatusLine status = resp.getStatusLine();
            logger.info(String.format("[%s] Got status code=%s", logId, status.getStatusCode()));
            switch (status.getStatusCode()) {
                case HttpStatus.SC_OK: {
                    String respTxt = IOUtils.toString(resp.getEntity().getContent());
                    JSONObject activity = new JSONObject(respTxt);
                    resp.close();
                    return activity;
                }
                default: {
                    resp.close();
                }
            }
        } catch (IOException | UnsupportedOperationException | JSONException e) {
            logger.info(String.format("[%s] Exception=%s", logId, ExceptionUtils.getStackTrace(e)));
        }
        return null;
    }

    /**
     * Posts a transaction to /transactions. Whenever the server answers, it returns an object with
     * responseCode, responseDescription, authCode and retrievalReference, building one from the
     * error body on a non-200 status. On I/O or JSON errors it records an error object in the
     * optional file log and rethrows.
     */
    public JSONObject transaction(final String institutionNumber, final String cardNumber, final String expiryDate, final String amount, final String currency, final String retrievalReference, final String transactionType, final String procCode) throws Exception {
        final String logId = RandomStringUtils.randomAlphanumeric(5);
        logger.info(String.format("[%s] Creating get transaction request ...", logId));
        logger.info(String.format("[%s] Param serverBaseUrl=%s", logId, serverBaseUrl));
        logger.info(String.format("[%s] Param institutionNumber=%s", logId, institutionNumber));
        logger.info(String.format("[%s] Param cardNumber=%s", logId, StringUtils.overlay(cardNumber, StringUtils.repeat("*", cardNumber.length() - 4), 0, cardNumber.length() - 4)));
        logger.info(String.format("[%s] Param expiryDate=%s", logId, expiryDate));
        logger.info(String.format("[%s] Param amount=%s", logId, amount));
        logger.info(String.format("[%s] Param currency=%s", logId, currency));
        logger.info(String.format("[%s] Param retrievalReference=%s", logId, retrievalReference));
        logger.info(String.format("[%s] Param transactionType=%s", logId, transactionType));
        logger.info(String.format("[%s] Param procCode=%s", logId, procCode));
        // A null writer means no file logging; every later file write checks it first.
        BufferedWriter logWriter = null;
        if (StringUtils.isNotBlank(logPath)) {
            try {
                File f = new File(logPath);
                if (f.isDirectory()) {
                    // In directory mode each transaction gets its own appended file named after
                    // its retrieval reference, for example logs plus REF1 gives logs/REF1.txt.
                    logWriter = new BufferedWriter(new FileWriter(String.format("%s%s%s.txt", logPath, File.separator, retrievalReference), true));
                } else if (f.isFile()) {
                    logWriter = new BufferedWriter(new FileWriter(logPath, true));
                } else {
                    // The path is neither a file nor a directory. A missing path is created and
                    // then opened for appending, while a path that exists as something else leaves
                    // the writer null. createNewFile throws IOException if the parent directory is
                    // missing.
                    if (!f.exists()) {
                        f.createNewFile();
                        logWriter = new BufferedWriter(new FileWriter(logPath, true));
                    }
                }
            } catch (IOException e) {
                // A file-log failure is only logged; the transaction still goes ahead without a
                // file log.
                logger.info(String.format("[%s] Failed to create log file due to error: %s", logId, e.getMessage()), e);
            }
        }
        HttpPost req = new HttpPost(String.format("%s%s", serverBaseUrl, "/transactions"));
        logger.info(String.format("[%s] Request URL=%s", logId, req.getURI()));
        // The file log's layout is "REQUEST:", the URL, the masked JSON body, a blank line, then
        // "RESPONSE:" or "ERROR:" followed by JSON.
        if (logWriter != null) {
            logWriter.append("REQUEST:");
            logWriter.newLine();
            logWriter.append(req.getURI().toString());
        }
        // The token is fetched after the URL has been written to the file log, so a slow token
        // call delays the request but not that line.
        req.setHeader("Authorization", String.format("Bearer %s", getAccessToken(logId)));
        JSONObject reqObj = new JSONObject();
        reqObj.put("institutionNumber", institutionNumber);
        reqObj.put("cardNumber", cardNumber);
        reqObj.put("expiryDate", expiryDate);
        reqObj.put("currency", currency);
        reqObj.put("amount", amount);
        reqObj.put("retrievalReference", retrievalReference);
        reqObj.put("transactionType", transactionType);
        reqObj.put("procCode", procCode);
        if (logWriter != null) {
            // Re-parsing the serialized body produces a separate object, so masking the card
            // number here does not change the body that is actually sent.
            JSONObject logObj = new JSONObject(reqObj.toString());
            logObj.remove("cardNumber");
            // The same masking rule as the log lines above: everything except the last four
            // characters becomes asterisks.
            logObj.put("cardNumber", StringUtils.overlay(cardNumber, StringUtils.repeat("*", cardNumber.length() - 4), 0, cardNumber.length() - 4));
            logWriter.newLine();
            logWriter.append(logObj.toString());
        }
        StringEntity params = new StringEntity(reqObj.toString());
        params.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        req.setEntity(params);
        SSLContextBuilder builder = new SSLContextBuilder();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), new DefaultHostnameVerifier());
        CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
        JSONObject respObj;
        // The outer try owns the client and the inner one owns the response. Exceptions from
        // execute, reading the body or parsing JSON all reach the catch below.
        try (client) {
            logger.info(String.format("[%s] Sending request now ...", logId));
            try (CloseableHttpResponse resp = client.execute(req)) {
                StatusLine status = resp.getStatusLine();
                logger.info(String.format("[%s] Got status code=%s", logId, status.getStatusCode()));
                switch (status.getStatusCode()) {
                    case HttpStatus.SC_OK: {
                        String respTxt = IOUtils.toString(resp.getEntity().getContent());
                        // On success the parsed body is returned unchanged. The writer is flushed
                        // and closed only inside these response or error branches.
                        respObj = new JSONObject(respTxt);
                        if (logWriter != null) {
                            logWriter.newLine();
                            logWriter.newLine();
                            logWriter.append("RESPONSE:");
                            logWriter.newLine();
                            logWriter.append(respObj.toString());
                            logWriter.flush();
                            logWriter.close();
                        }
                        break;
                    }
                    default: {
                        // The error body must also be JSON. A non-JSON body throws JSONException
                        // here and goes to the catch, so no mapped object is returned.
                        String respTxt = IOUtils.toString(resp.getEntity().getContent());
                        JSONObject errorObj = new JSONObject(respTxt);
                        String responseCode = "-1";
                        // Later checks override earlier ones, so precedence is responseCode, then
                        // errorCode, then error, with "-1" as the fallback. For example,
                        // {"error":"invalid_token","errorCode":"E12"} yields "E12".
                        responseCode = errorObj.has("error") ? errorObj.getString("error") : responseCode;
                        responseCode = errorObj.has("errorCode") ? errorObj.getString("errorCode") : responseCode;
                        responseCode = errorObj.has("responseCode") ? errorObj.getString("responseCode") : responseCode;
                        // Defaults to "status:reason", for example "500:Internal Server Error". It
                        // is then overridden by errorMessage, error_description and
                        // responseDescription in that order, so the last key present wins.
                        String responseDescription = String.format("%s:%s", status.getStatusCode(), status.getReasonPhrase());
                        responseDescription = errorObj.has("errorMessage") ? errorObj.getString("errorMessage") : responseDescription;
                        responseDescription = errorObj.has("error_description") ? errorObj.getString("error_description") : responseDescription;
                        responseDescription = errorObj.has("responseDescription") ? errorObj.getString("responseDescription") : responseDescription;
                        respObj = new JSONObject();
                        respObj.put("responseCode", responseCode);
                        respObj.put("responseDescription", responseDescription);
                        // authCode "-1" and the request's own retrievalReference keep the same
                        // four keys as a success, so transactionT24 can read them without
                        // checking.
                        respObj.put("authCode", "-1");
                        respObj.put("retrievalReference", retrievalReference);
                        if (logWriter != null) {
                            logWriter.newLine();
                            logWriter.newLine();
                            logWriter.append("RESPONSE:");
                            logWriter.newLine();
                            logWriter.append(respObj.toString());
                            logWriter.flush();
                            logWriter.close();
                        }
                        break;
                    }
                }
                resp.close();
            }
        } catch (IOException | UnsupportedOperationException | JSONException e) {
            // Builds a "-1" object carrying the exception message only for the file log, under
            // ERROR:. The rethrow means the caller receives the exception, not this object.
            respObj = new JSONObject();
            respObj.put("responseCode", "-1");
            respObj.put("responseDescription", e.getMessage());
            respObj.put("authCode", "-1");
            respObj.put("retrievalReference", retrievalReference);
            if (logWriter != null) {
                logWriter.newLine();
                logWriter.newLine();
                logWriter.append("ERROR:");
                logWriter.newLine();
                logWriter.append(respObj.toString());
                logWriter.flush();
                logWriter.close();
            }
            throw e;
        }
        // Reached for both 200 and non-200 answers; exceptions have already left through the
        // rethrow above.
        return respObj;
    }

    /**
     * Expects url~clientId~clientSecret~logPath~institutionNumber~cardNumber~currency. A blank or
     * null string throws IllegalArgumentException. Fewer than seven fields throws
     * ArrayIndexOutOfBoundsException before the try, and because split drops trailing empty
     * strings, an empty last field also shortens the array.
     */
    public static String getCardAmountDueT24(final String request) throws Exception {
        if (request == null || request.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid request message");
        }
        final String[] fields = request.split("~");
        final String url = fields[0];
        final String clientId = fields[1];
        final String clientSecret = fields[2];
        final String logPath = fields[3];
        final String institutionNumber = fields[4];
        final String cardNumber = fields[5];
        final String currency = fields[6];
        Client client = new Client(url, clientId, clientSecret, logPath);
        try {
            JSONObject resp = client.getCardAmountDue(institutionNumber, cardNumber, currency);
            // Returns the JSON text of the due entry. A null result makes toString throw
            // NullPointerException, so the catch returns that exception's message instead.
            return String.format("%s", resp.toString());
        } catch (Exception e) {
            return String.format("%s", e.getMessage());
        }
    }

    /**
     * Uses the same seven-field layout and failure behaviour as getCardAmountDueT24, but calls
     * getCardBalance.
     */
    public static String getCardBalanceT24(final String request) throws Exception {
        if (request == null || request.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid request message");
        }
        final String[] fields = request.split("~");
        final String url = fields[0];
        final String clientId = fields[1];
        final String clientSecret = fields[2];
        final String logPath = fields[3];
        final String institutionNumber = fields[4];
        final String cardNumber = fields[5];
        final String currency = fields[6];
        Client client = new Client(url, clientId, clientSecret, logPath);
        try {
            JSONObject resp = client.getCardBalance(institutionNumber, cardNumber, currency);
            return String.format("%s", resp.toString());
        } catch (Exception e) {
            return String.format("%s", e.getMessage());
        }
    }

    /**
     * Reads the dates from indexes 7 and 8 and never reads index 6, so the string needs at least
     * nine fields. It calls the date-range overload of getCardActivity.
     */
    public static String getCardActivityT24(final String request) throws Exception {
        if (request == null || request.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid request message");
        }
        final String[] fields = request.split("~");
        final String url = fields[0];
        final String clientId = fields[1];
        final String clientSecret = fields[2];
        final String logPath = fields[3];
        final String institutionNumber = fields[4];
        final String cardNumber = fields[5];
        final String fromDate = fields[7];
        final String toDate = fields[8];
        Client client = new Client(url, clientId, clientSecret, logPath);
        try {
            JSONObject resp = client.getCardActivity(institutionNumber, cardNumber, fromDate, toDate);
            return String.format("%s", resp.toString());
        } catch (Exception e) {
            return String.format("%s", e.getMessage());
        }
    }

    /**
     * Expects twelve tilde-separated fields: url, clientId, clientSecret, logPath,
     * institutionNumber, cardNumber, expiryDate, amount, currency, retrievalReference,
     * transactionType and procCode. It returns "code*description*authCode*reference".
     */
    public static String transactionT24(final String request) throws Exception {
        if (request == null || request.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid request message");
        }
        final String[] fields = request.split("~");
        final String url = fields[0];
        final String clientId = fields[1];
        final String clientSecret = fields[2];
        final String logPath = fields[3];
        final String institutionNumber = fields[4];
        final String cardNumber = fields[5];
        final String expiryDate = fields[6];
        final String amount = fields[7];
        final String currency = fields[8];
        final String retrievalReference = fields[9];
        final String transactionType = fields[10];
        final String procCode = fields[11];
        Client client = new Client(url, clientId, clientSecret, logPath);
        try {
            JSONObject resp = client.transaction(institutionNumber, cardNumber, expiryDate, amount, currency, retrievalReference, transactionType, procCode);
            // transaction always fills these four keys whenever it returns normally, so getString
            // finds each of them.
            String responseCode = resp.getString("responseCode");
            String responseDescription = resp.getString("responseDescription");
            String authCode = resp.getString("authCode");
            String retrievalReferenceResp = resp.getString("retrievalReference");
            return String.format("%s*%s*%s*%s", responseCode, responseDescription, authCode, retrievalReferenceResp);
        } catch (Exception e) {
            // Any exception, including one rethrown by transaction, still yields four
            // asterisk-separated parts, for example "-1*Connection refused*-1*REF1", with the
            // caller's own retrieval reference.
            String responseCode = "-1";
            String responseDescription = e.getMessage();
            String authCode = "-1";
            String retrievalReferenceResp = retrievalReference;
            return String.format("%s*%s*%s*%s", responseCode, responseDescription, authCode, retrievalReferenceResp);
        }
    }
}
