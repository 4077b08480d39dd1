/*
 * Each public method wraps `call` with a fixed method name and result class, and `call` does the
 * JSON encoding, the POST with the key header, and the decoding of the reply.
 * `ConfigDefaultClient` sets one process-wide client and `GetDefaultClient` reads it back; it
 * returns null until the first configuration. Every call opens its own connection and disconnects
 * in `finally`, so separate calls share no connection state. Only the default-client field is
 * shared between threads.
 */
package Rpc;

import com.google.gson.JsonElement;
import com.kmgAndroid.kmgJson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Client of the account API: JSON over HTTP POST, {"Name":..,"Params":[..]} -> {"Error":..,"Result":..}.
 */
public class Rpc {
    /**
     * Decoded from `Result` by `kmgJson`. The boxed `Long`, `Date` and `Integer` fields can be
     * null, while `CheckInRemainSecond` and `HasReadFeedback` always hold a value (0 or false at
     * least).
     */
    public static class FrontUserInfo {
        public String Id;
        public String Sk;
        public String Username;
        public Long DataTransferForever;
        public Long DataTransferMonth;
        public Date MonthPayEndTime;
        public Date ByteLimitlessEndTime;
        public long CheckInRemainSecond;
        public boolean HasReadFeedback;
        public Integer AndroidVersionCode;
    }

    /**
     * Passed as the first parameter of most calls. The tests register and log in with an empty
     * instance, where `Id` and `Sk` are null.
     */
    public static class ClientRequestContext {
        public String Id;
        public String Sk;
        public int Version;
        public String SimpleDeviceId;
    }

    /**
     * The field names become the JSON keys of the request, so renaming them changes what the
     * server receives.
     */
    private static class Request {
        String Name;
        Object[] Params;
    }

    /**
     * `Result` is kept as a raw `JsonElement` because its type is only known per call; `call`
     * decodes it afterwards into the caller's class.
     */
    private static class Response {
        String Error;
        JsonElement Result;
    }

    /**
     * Volatile, so a client set on one thread is seen by threads that call `GetDefaultClient`
     * later. The tests replace it mid-test to point at a closed port.
     */
    private static volatile Rpc defaultClient;

    private final String url;
    private final String key;

    public Rpc(String url, String key) {
        this.url = url;
        this.key = key;
    }

    public static void ConfigDefaultClient(String url, String key) {
        defaultClient = new Rpc(url, key);
    }

    public static Rpc GetDefaultClient() {
        return defaultClient;
    }

    /**
     * For example, `CheckInApiV8(ctx)` sends a request whose `Name` is `"CheckInApiV8"` and whose
     * `Params` holds `ctx`. A non-empty `Error` becomes an `Exception` carrying the server's text.
     * A `Void.class` request, or a missing or JSON-null `Result`, returns null; otherwise `Result`
     * is decoded into `resultClass`.
     */
    private <T> T call(String name, Class<T> resultClass, Object... params) throws Exception {
        Request req = new Request();
        req.Name = name;
        req.Params = params;
        byte[] body = kmgJson.MarshalToString(req).getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Both limits are 10 s, so a dead or silent server ends in an exception instead of a
            // hang. A refused connection throws when `getOutputStream` connects.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-Rpc-Key", key);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            // `HttpURLConnection` throws here for error status codes (400 and up), so such replies
            // never reach the envelope decoding below.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // Reads until end of stream (-1). The whole body is gathered before decoding as UTF-8,
            // so a multi-byte character split across two 4096-byte chunks still decodes correctly.
            while ((n = is.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            is.close();
            Response resp = kmgJson.UnmarshalFromString(buf.toString("UTF-8"), Response.class);
            if (resp == null) {
                throw new Exception("empty reply from " + url);
            }
            // An empty `Error` string counts as success, the same as a null one.
            if (resp.Error != null && !resp.Error.isEmpty()) {
                throw new Exception(resp.Error);
            }
            if (resultClass == Void.class || resp.Result == null || resp.Result.isJsonNull()) {
                return null;
            }
            // Re-serializes the `JsonElement` to text so the same string-based unmarshal serves
            // every result class.
            return kmgJson.UnmarshalFromString(resp.Result.toString(), resultClass);
        } finally {
            conn.disconnect();
        }
    }

    public FrontUserInfo AutoRegisterV8(ClientRequestContext ctx, String deviceId) throws Exception {
        return call("AutoRegisterV8", FrontUserInfo.class, ctx, deviceId);
    }

    public FrontUserInfo GetFrontUserInfoV8(ClientRequestContext ctx) throws Exception {
        return call("GetFrontUserInfoV8", FrontUserInfo.class, ctx);
    }

    public FrontUserInfo CheckInApiV8(ClientRequestContext ctx) throws Exception {
        return call("CheckInApiV8", FrontUserInfo.class, ctx);
    }

    /**
     * Unlike the other calls, this one takes `id` and `sk` directly rather than a
     * `ClientRequestContext`, and it ignores any result through `Void.class`.
     */
    public void FrontFeedbackAddFromUser(String id, String sk, String message, String platform) throws Exception {
        call("FrontFeedbackAddFromUser", Void.class, id, sk, message, platform);
    }

    /**
     * The suppression covers returning the raw `List` decoded from `List.class` as a
     * `List<String>`.
     */
    @SuppressWarnings("unchecked")
    public List<String> GetAllProductList(ClientRequestContext ctx) throws Exception {
        return call("GetAllProductList", List.class, ctx);
    }

    public String UserRequestGooglePayment(ClientRequestContext ctx, String productId) throws Exception {
        return call("UserRequestGooglePayment", String.class, ctx, productId);
    }

    public FrontUserInfo UserGooglePaymentFinished(ClientRequestContext ctx, String payload, String token) throws Exception {
        return call("UserGooglePaymentFinished", FrontUserInfo.class, ctx, payload, token);
    }

    public FrontUserInfo UserLoginWithUsernameV8(ClientRequestContext ctx, String username, String password) throws Exception {
        return call("UserLoginWithUsernameV8", FrontUserInfo.class, ctx, username, password);
    }

    public FrontUserInfo UserRegisterWithUsernameV8(ClientRequestContext ctx, String username, String password, String inviteCode) throws Exception {
        return call("UserRegisterWithUsernameV8", FrontUserInfo.class, ctx, username, password, inviteCode);
    }
}
