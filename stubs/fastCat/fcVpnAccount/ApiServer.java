// Stand-in for the account API server: the ClientApi JSON RPC and the client web pages, in memory, on 127.0.0.1.
package fastCat.fcVpnAccount;

import Rpc.Rpc;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kmgAndroid.kmgJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.IabHelper;

public class ApiServer {
    private static final long MB = 1024L * 1024;
    private static final long GB = 1024L * MB;
    private static final long DAY_MS = 24L * 3600 * 1000;

    private static class Feedback {
        String Message;
        Date Time;
    }

    private static class Account {
        String Id, Sk, Username, Password, DeviceId, LastCheckInDay;
        long DataTransferForever, DataTransferMonth;
        Date MonthPayEndTime, ByteLimitlessEndTime;
        List<Feedback> Feedbacks = new ArrayList<>();
        boolean HasReadFeedback;
    }

    private static class Payment {
        String AccountId, ProductId;
        boolean Used;
    }

    private static class Product {
        final String Id, Name, Price;
        Product(String id, String name, String price) { Id = id; Name = name; Price = price; }
    }

    private static class Reply {
        String Error;
        Object Result;
    }

    private static final Product[] PRODUCTS = {
            new Product("com.tkdb.fastlemon.data1gb", "1GB data forever", "$0.99"),
            new Product("com.tkdb.fastlemon.month30", "50GB per month, 30 days", "$4.99"),
            new Product("com.tkdb.fastlemon.limitless30", "Limitless data, 30 days", "$9.99"),
    };

    private static final SecureRandom random = new SecureRandom();
    private static final Object lock = new Object();
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, Payment> payments = new HashMap<>();
    private static HttpServer server;

    /** Starts the server on 127.0.0.1 (port 0 = any free port) and returns the bound port. */
    public static synchronized int Start(int port) {
        if (server != null) {
            return server.getAddress().getPort();
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.createContext("/ClientApi", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) {
                    handleRpc(ex);
                }
            });
            s.createContext("/client", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) {
                    handlePage(ex);
                }
            });
            s.start();
            server = s;
            return s.getAddress().getPort();
        } catch (Exception e) {
            throw new RuntimeException("ApiServer start failed: " + e, e);
        }
    }

    public static void main(String[] args) {
        int port = Start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("API server stand-in on 127.0.0.1:" + port);
    }

    private static void handleRpc(HttpExchange ex) {
        Reply reply = new Reply();
        try {
            JsonObject req = kmgJson.UnmarshalFromString(readBody(ex), JsonObject.class);
            String name = req.get("Name").getAsString();
            JsonArray params = req.has("Params") && req.get("Params").isJsonArray() ? req.getAsJsonArray("Params") : new JsonArray();
            synchronized (lock) {
                reply.Result = dispatch(name, params);
            }
        } catch (Exception e) {
            reply.Error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        send(ex, 200, "application/json; charset=utf-8", kmgJson.MarshalToString(reply));
    }

    private static Object dispatch(String name, JsonArray p) throws Exception {
        switch (name) {
            case "AutoRegisterV8": {
                String deviceId = str(p, 1);
                for (Account a : accounts.values()) {
                    if (a.Username == null && a.DeviceId != null && a.DeviceId.equals(deviceId)) {
                        return info(a);
                    }
                }
                return info(newAccount(null, null, deviceId));
            }
            case "GetFrontUserInfoV8":
                return info(authCtx(p));
            case "CheckInApiV8": {
                Account a = authCtx(p);
                String today = today();
                if (today.equals(a.LastCheckInDay)) {
                    throw new Exception("You have already got today's gift, please come back tomorrow.");
                }
                a.LastCheckInDay = today;
                a.DataTransferForever += 10 * MB;
                return info(a);
            }
            case "UserLoginWithUsernameV8": {
                Account a = byUsername(str(p, 1));
                if (a == null) {
                    throw new Exception("账号不存在");
                }
                if (!a.Password.equals(str(p, 2))) {
                    throw new Exception("密码错误");
                }
                return info(a);
            }
            case "UserRegisterWithUsernameV8": {
                String username = str(p, 1);
                if (byUsername(username) != null) {
                    throw new Exception("用户名已存在");
                }
                return info(newAccount(username, str(p, 2), ctx(p).SimpleDeviceId));
            }
            case "FrontFeedbackAddFromUser": {
                Account a = auth(str(p, 0), str(p, 1));
                String message = str(p, 2);
                if (message == null || message.isEmpty()) {
                    throw new Exception("Feedback is empty.");
                }
                a.Feedbacks.add(feedback(message));
                return null;
            }
            case "GetAllProductList": {
                authCtx(p);
                List<String> ids = new ArrayList<>();
                for (Product pr : PRODUCTS) {
                    ids.add(pr.Id);
                }
                return ids;
            }
            case "UserRequestGooglePayment": {
                Account a = authCtx(p);
                String productId = str(p, 1);
                if (product(productId) == null) {
                    throw new Exception("Product not found.");
                }
                Payment pay = new Payment();
                pay.AccountId = a.Id;
                pay.ProductId = productId;
                String payload = randomHex(16);
                payments.put(payload, pay);
                return payload;
            }
            case "UserGooglePaymentFinished": {
                Account a = authCtx(p);
                Payment pay = payments.get(str(p, 1));
                if (pay == null) {
                    throw new Exception("Payment not found.");
                }
                if (pay.Used) {
                    throw new Exception("Payment already finished.");
                }
                if (!pay.AccountId.equals(a.Id)) {
                    throw new Exception("Payment not found.");
                }
                // Checked with the store, as the real server does: only a paid purchase for this payment counts.
                if (!IabHelper.IsPaidPurchase(str(p, 2), str(p, 1), pay.ProductId)) {
                    throw new Exception("Purchase not verified with the store.");
                }
                pay.Used = true;
                credit(a, pay.ProductId);
                return info(a);
            }
            default:
                throw new Exception("Unknown method " + name);
        }
    }

    private static void credit(Account a, String productId) {
        long now = new Date().getTime();
        if (productId.equals("com.tkdb.fastlemon.data1gb")) {
            a.DataTransferForever += GB;
        } else if (productId.equals("com.tkdb.fastlemon.month30")) {
            a.DataTransferMonth = 50 * GB;
            a.MonthPayEndTime = new Date(Math.max(now, time(a.MonthPayEndTime)) + 30 * DAY_MS);
        } else if (productId.equals("com.tkdb.fastlemon.limitless30")) {
            a.ByteLimitlessEndTime = new Date(Math.max(now, time(a.ByteLimitlessEndTime)) + 30 * DAY_MS);
        }
    }

    private static void handlePage(HttpExchange ex) {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String n = q.get("n");
        StringBuilder sb = new StringBuilder();
        if ("fastCat.fcVpnAccount.ClientWebApi.FrontProductListPage".equals(n)) {
            sb.append("<ul>");
            for (Product pr : PRODUCTS) {
                sb.append("<li><a href=\"fastlemon://").append(pr.Id).append("\">").append(esc(pr.Name))
                        .append(" ").append(esc(pr.Price)).append("</a></li>");
            }
            sb.append("</ul>");
            send(ex, 200, "text/html; charset=utf-8", page("Products", sb.toString()));
            return;
        }
        if ("fastCat.fcVpnAccount.ClientWebApi.FrontFeedbackOneUserPage".equals(n)) {
            synchronized (lock) {
                Account a = q.get("UserId") == null ? null : accounts.get(q.get("UserId"));
                if (a != null) {
                    a.HasReadFeedback = true;
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (Feedback fb : a.Feedbacks) {
                        sb.append("<div><b>You</b> <small>").append(f.format(fb.Time))
                                .append("</small><p>").append(esc(fb.Message)).append("</p></div>");
                    }
                    send(ex, 200, "text/html; charset=utf-8", page("Feedback", sb.toString()));
                    return;
                }
            }
        }
        send(ex, 404, "text/html; charset=utf-8", page("Not found", "<p>404 Not Found</p>"));
    }

    private static Account newAccount(String username, String password, String deviceId) {
        Account a = new Account();
        do {
            a.Id = randomHex(8);
        } while (accounts.containsKey(a.Id));
        a.Sk = randomHex(16);
        a.Username = username;
        a.Password = password;
        a.DeviceId = deviceId;
        accounts.put(a.Id, a);
        return a;
    }

    private static Feedback feedback(String message) {
        Feedback f = new Feedback();
        f.Message = message;
        f.Time = new Date();
        return f;
    }

    private static Rpc.FrontUserInfo info(Account a) {
        Rpc.FrontUserInfo r = new Rpc.FrontUserInfo();
        r.Id = a.Id;
        r.Sk = a.Sk;
        r.Username = a.Username;
        r.DataTransferForever = a.DataTransferForever;
        r.DataTransferMonth = a.DataTransferMonth;
        r.MonthPayEndTime = new Date(time(a.MonthPayEndTime));
        r.ByteLimitlessEndTime = new Date(time(a.ByteLimitlessEndTime));
        r.HasReadFeedback = a.HasReadFeedback;
        r.AndroidVersionCode = 1;
        Date now = new Date();
        if (today().equals(a.LastCheckInDay)) {
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DAY_OF_MONTH, 1);
            r.CheckInRemainSecond = (c.getTimeInMillis() - now.getTime()) / 1000;
        }
        return r;
    }

    private static Account auth(String id, String sk) throws Exception {
        Account a = id == null ? null : accounts.get(id);
        if (a == null) {
            throw new Exception("账号不存在");
        }
        if (!a.Sk.equals(sk)) {
            throw new Exception("密码错误");
        }
        return a;
    }

    private static Account authCtx(JsonArray p) throws Exception {
        Rpc.ClientRequestContext c = ctx(p);
        return auth(c.Id, c.Sk);
    }

    private static Account byUsername(String username) {
        for (Account a : accounts.values()) {
            if (a.Username != null && a.Username.equals(username)) {
                return a;
            }
        }
        return null;
    }

    private static Product product(String id) {
        for (Product pr : PRODUCTS) {
            if (pr.Id.equals(id)) {
                return pr;
            }
        }
        return null;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static long time(Date d) {
        return d == null ? 0 : d.getTime();
    }

    private static Rpc.ClientRequestContext ctx(JsonArray p) {
        Rpc.ClientRequestContext c = p.size() > 0 && p.get(0).isJsonObject()
                ? kmgJson.UnmarshalFromString(p.get(0).toString(), Rpc.ClientRequestContext.class) : null;
        return c != null ? c : new Rpc.ClientRequestContext();
    }

    private static String str(JsonArray p, int i) {
        if (i >= p.size()) {
            return null;
        }
        JsonElement e = p.get(i);
        return e.isJsonNull() ? null : e.getAsString();
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) {
            return m;
        }
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            try {
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return m;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String readBody(HttpExchange ex) throws Exception {
        return new String(ex.getRequestBody().readAllBytes(), "UTF-8");
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) {
        try {
            byte[] bytes = body.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, bytes.length);
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        } catch (Exception e) {
            ex.close();
        }
    }
}
