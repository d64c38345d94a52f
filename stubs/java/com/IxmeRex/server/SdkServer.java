// Stand-in for the game's account and payment server (in memory, on 127.0.0.1): see the class comment.
package com.IxmeRex.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the game's account and payment server, which the SDK's API classes call at
 * APP_api_url. It keeps everything in memory: accounts with their passwords, coins and access
 * tokens, in-app orders and the purchase tokens already credited. The SDK policy is read from a
 * properties file on every request, so a run can edit it. It listens on 127.0.0.1 only.
 *
 * Every request is a POST of a JSON object to /api/PATH and every answer is HTTP 200 with
 * {"code":int,"message":String,"data":{...}}; code 0 is success, 1 a refused request, 201 a
 * balance too low, 401 a missing or unknown access token ("Authorization: Bearer TOKEN"), 404 an
 * unknown path. Paths: signin, signup, userinfo, coin, paygame, inapp/create, inapp/success,
 * deleteaccount, link, policy (the first two and the last need no token).
 */
public class SdkServer {

    /** Coin prices of the game items that paygame sells, by product id. */
    static final Map<String, Long> ITEM_PRICES = new LinkedHashMap<>();

    static {
        ITEM_PRICES.put("gem.pack.60", 60L);
        ITEM_PRICES.put("gem.pack.300", 300L);
        ITEM_PRICES.put("gem.pack.980", 980L);
        ITEM_PRICES.put("vip.month", 500L);
    }

    /** In-app coin packs are "coin.usdN"; one credits N * COINS_PER_USD coins. */
    static final long COINS_PER_USD = 100;

    private static final String COIN_PACK_PREFIX = "coin.usd";

    private static final class Account {
        final int userId;
        final String loginType;
        final String email;
        /** Name and password of a guest, Google or Facebook account (null for NEXT_ID). */
        final String providerName;
        final String providerPassword;
        /** NextID name and password: set by a NEXT_ID sign-up or by linking. */
        String nextIdName;
        String nextIdPassword;
        long coins;

        Account(int userId, String loginType, String email, String providerName, String providerPassword) {
            this.userId = userId;
            this.loginType = loginType;
            this.email = email;
            this.providerName = providerName;
            this.providerPassword = providerPassword;
        }

        boolean isLinked() {
            return nextIdName != null;
        }

        String shownName() {
            return isLinked() ? nextIdName : providerName;
        }
    }

    private static final class Order {
        final int accountId;

        Order(int accountId) {
            this.accountId = accountId;
        }
    }

    /** A refused request: the answer's code and message. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final int port;
    private final File policyFile;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> nextIdNames = new HashMap<>();
    private final Map<String, Account> providerNames = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<Integer, Order> orders = new HashMap<>();
    private final Set<String> creditedPurchaseTokens = new HashSet<>();
    private int nextUserId = 1001;
    private int nextOrderId = 1;
    private HttpServer server;

    public SdkServer(int port, File policyFile) {
        this.port = port;
        this.policyFile = policyFile;
    }

    /** Binds 127.0.0.1 and starts answering; a port that cannot be bound throws UncheckedIOException. */
    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
            if (!parsed.isJsonObject()) {
                throw new Refusal(1, "The request body must be a JSON object");
            }
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            JsonObject data;
            synchronized (this) {
                data = answer(path, parsed.getAsJsonObject(), bearerToken(exchange));
            }
            answer.addProperty("code", 0);
            answer.addProperty("message", data.has("message") ? data.remove("message").getAsString() : "OK");
            answer.add("data", data);
        } catch (Refusal refusal) {
            answer.addProperty("code", refusal.code);
            answer.addProperty("message", refusal.getMessage());
        } catch (RuntimeException e) {
            answer.addProperty("code", 1);
            answer.addProperty("message", "Bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String bearerToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()) : "";
    }

    /** The answer's data for one request; a "message" member becomes the answer's message. */
    private JsonObject answer(String path, JsonObject body, String token) throws Refusal {
        switch (path) {
            case "signin":
                return signIn(body);
            case "signup":
                return signUp(body);
            case "policy":
                return policy();
            case "userinfo":
                return userInfo(account(token));
            case "coin":
                return balance(account(token));
            case "paygame":
                return payGame(account(token), body);
            case "inapp/create":
                return createOrder(account(token), body);
            case "inapp/success":
                return creditOrder(account(token), body);
            case "deleteaccount":
                return deleteAccount(account(token));
            case "link":
                return link(account(token), body);
            default:
                throw new Refusal(404, "Unknown path: " + path);
        }
    }

    private Account account(String token) throws Refusal {
        Account account = tokens.get(token);
        if (account == null) {
            throw new Refusal(401, "Not signed in or the session has expired");
        }
        return account;
    }

    private JsonObject signIn(JsonObject body) throws Refusal {
        Account account = nextIdNames.get(text(body, "username"));
        if (account == null || !account.nextIdPassword.equals(text(body, "password"))) {
            throw new Refusal(1, "Wrong username or password");
        }
        return login(account);
    }

    private JsonObject signUp(JsonObject body) throws Refusal {
        String username = text(body, "username");
        String password = text(body, "password");
        String loginType = text(body, "loginType");
        if (username.isEmpty() || password.isEmpty()) {
            throw new Refusal(1, "Username and password are required");
        }
        if (!password.equals(text(body, "confirmPassword"))) {
            throw new Refusal(1, "Passwords do not match");
        }
        switch (loginType) {
            case "NEXT_ID": {
                if (nextIdNames.containsKey(username)) {
                    throw new Refusal(1, "Username is already taken");
                }
                Account account = newAccount(loginType, text(body, "email"), null, null);
                account.nextIdName = username;
                account.nextIdPassword = password;
                nextIdNames.put(username, account);
                return login(account);
            }
            case "QUICK":
            case "GOOGLE":
            case "FACEBOOK": {
                Account account = providerNames.get(username);
                if (account == null) {
                    account = newAccount(loginType, text(body, "email"), username, password);
                    providerNames.put(username, account);
                } else if (!account.providerPassword.equals(password)) {
                    throw new Refusal(1, "Wrong password for this account");
                }
                return login(account);
            }
            default:
                throw new Refusal(1, "Unknown login type: " + loginType);
        }
    }

    private Account newAccount(String loginType, String email, String providerName, String providerPassword) {
        return new Account(nextUserId++, loginType, email, providerName, providerPassword);
    }

    /** A new access token for the account, with its id and name. */
    private JsonObject login(Account account) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), account);
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", token.toString());
        data.addProperty("userId", account.userId);
        data.addProperty("username", account.shownName());
        return data;
    }

    private JsonObject userInfo(Account account) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", account.userId);
        data.addProperty("username", account.shownName());
        data.addProperty("email", account.email);
        data.addProperty("linkNextId", account.isLinked());
        return data;
    }

    private JsonObject balance(Account account) {
        JsonObject data = new JsonObject();
        data.addProperty("balance", account.coins);
        return data;
    }

    private JsonObject payGame(Account account, JsonObject body) throws Refusal {
        String productId = text(body, "productId");
        Long price = ITEM_PRICES.get(productId);
        if (price == null) {
            throw new Refusal(1, "Unknown product: " + productId);
        }
        if (account.coins < price) {
            throw new Refusal(201, "out of balance");
        }
        account.coins -= price;
        JsonObject data = balance(account);
        data.addProperty("message", "Payment successful");
        return data;
    }

    private JsonObject createOrder(Account account, JsonObject body) throws Refusal {
        String productId = text(body, "productId");
        coinPack(productId);
        int verifyOrderId = nextOrderId++;
        orders.put(verifyOrderId, new Order(account.userId));
        JsonObject data = new JsonObject();
        data.addProperty("verifyOrderId", verifyOrderId);
        data.addProperty("orderId", String.format("IAP%08d", verifyOrderId));
        return data;
    }

    /**
     * Credits the coin pack of the purchase's own product, times the policy's googleWalletKm, once
     * per purchase token. The order, when there is one, only has to belong to the account: a
     * purchase picked up later may be reported with another order of the session.
     */
    private JsonObject creditOrder(Account account, JsonObject body) throws Refusal {
        Order order = body.has("verifyOrderId") ? orders.get(body.get("verifyOrderId").getAsInt()) : null;
        if (order != null && order.accountId != account.userId) {
            throw new Refusal(1, "Unknown order");
        }
        String productId = text(body, "purchaseProductId");
        String purchaseToken = text(body, "purchaseToken");
        if (purchaseToken.isEmpty()) {
            throw new Refusal(1, "The purchase token is missing");
        }
        long coins = Math.round(coinPack(productId) * decimal(policyProperties(), "googleWalletKm"));
        if (!creditedPurchaseTokens.add(purchaseToken)) {
            throw new Refusal(1, "This purchase has already been credited");
        }
        account.coins += coins;
        JsonObject data = balance(account);
        data.addProperty("message", coins + " coins added");
        return data;
    }

    /** The coins of a "coin.usdN" pack. */
    private static long coinPack(String productId) throws Refusal {
        if (productId.startsWith(COIN_PACK_PREFIX)) {
            try {
                long usd = Long.parseLong(productId.substring(COIN_PACK_PREFIX.length()));
                if (usd > 0) {
                    return usd * COINS_PER_USD;
                }
            } catch (NumberFormatException ignored) {
                // falls through to the refusal
            }
        }
        throw new Refusal(1, "Unknown coin pack: " + productId);
    }

    private JsonObject deleteAccount(Account account) {
        tokens.values().removeIf(owner -> owner == account);
        nextIdNames.values().removeIf(owner -> owner == account);
        providerNames.values().removeIf(owner -> owner == account);
        JsonObject data = new JsonObject();
        data.addProperty("message", "Account deleted");
        return data;
    }

    private JsonObject link(Account account, JsonObject body) throws Refusal {
        String username = text(body, "username");
        String password = text(body, "password");
        if (username.isEmpty() || password.isEmpty()) {
            throw new Refusal(1, "Username and password are required");
        }
        if (nextIdNames.containsKey(username)) {
            throw new Refusal(1, "Username is already taken");
        }
        if (account.isLinked()) {
            throw new Refusal(1, "This account is already linked to a NextID");
        }
        account.nextIdName = username;
        account.nextIdPassword = password;
        nextIdNames.put(username, account);
        JsonObject data = new JsonObject();
        data.addProperty("message", "Account linked");
        return data;
    }

    /** The policy file's values; missing keys take the SDK's defaults. */
    private JsonObject policy() throws Refusal {
        Properties properties = policyProperties();
        JsonObject data = new JsonObject();
        data.addProperty("allowGuest", flag(properties, "allowGuest", true));
        data.addProperty("registerViaWebview", flag(properties, "registerViaWebview", false));
        data.addProperty("urlWebview", properties.getProperty("urlWebview", "").trim());
        data.addProperty("urlAgreement", properties.getProperty("urlAgreement", "").trim());
        data.addProperty("payWebpay", flag(properties, "payWebpay", false));
        data.addProperty("payGooglepay", flag(properties, "payGooglepay", true));
        data.addProperty("km", decimal(properties, "km"));
        data.addProperty("googleWalletKm", decimal(properties, "googleWalletKm"));
        data.addProperty("phoneNumberVerify", flag(properties, "phoneNumberVerify", false));
        data.addProperty("displayBubbleAvatar", flag(properties, "displayBubbleAvatar", true));
        return data;
    }

    /** The policy file, read anew. */
    private Properties policyProperties() throws Refusal {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(policyFile)) {
            properties.load(in);
        } catch (IOException e) {
            throw new Refusal(1, "Policy unavailable: " + e.getMessage());
        }
        return properties;
    }

    /** A multiplier of the policy; 1.0 when it is missing. */
    private static double decimal(Properties properties, String key) {
        return Double.parseDouble(properties.getProperty(key, "1.0").trim());
    }

    private static boolean flag(Properties properties, String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** A string member, or "" when it is missing or null. */
    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
