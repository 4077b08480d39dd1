/*
 * `Init` registers a stub that the Go VPN core calls to obtain the VPN permission, a tun file
 * descriptor and sockets that bypass the tunnel, and that forwards error and status strings to the
 * UI callback. `CanConnectAndInit` starts `LayerVpnSyscallActivity`, then blocks on `locker` until
 * one of three things happens: `onCreate` publishes the service instance, `onActivityResult`
 * records a refusal, or 60 seconds pass. Every write to `instance` and `refused` happens under
 * `locker`. `EstablishTun` and `ProtectDialer` need a live `instance`, so they work only once the
 * service has been started.
 */
package github.com.bronze1man.kmg.kmgVpnV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.kmgAndroid.kmgContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The VpnService, and the Java side the Go core calls: permission, tun, protected sockets, and
 * status and error callbacks to the UI.
 */
public class LayerVpnSyscallAndroidService extends VpnService {
    // The psk LayerVpnSyscallActivity checks before it asks for the VPN permission.
    private static final String Psk = "PSK_PLACEHOLDER";
    /**
     * Tags the permission request, so `onActivityResult` ignores results that belong to other
     * requests.
     */
    private static final int RequestCodePrepare = 0x4c32;
    /**
     * Upper bound on how long `CanConnectAndInit` blocks waiting for the user and the service.
     */
    private static final long PermissionTimeoutMs = 60 * 1000;

    private static final Object locker = new Object();
    private static UiInterfaceAndroid.ConnectRequestInterface callback;
    /**
     * Set by `onCreate`. Cleared by `onDestroy`, only if it still points to that service, or by
     * `stopVpnService`.
     */
    private static LayerVpnSyscallAndroidService instance;
    /**
     * Set when the user declines; reset at the start of each permission attempt.
     */
    private static boolean refused;
    /**
     * Kept so that `closeTun` can close the current tun when a new one replaces it or when the
     * service stops.
     */
    private ParcelFileDescriptor tun;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (locker) {
            instance = this;
            // Wakes a `CanConnectAndInit` waiting for the service to exist.
            locker.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        closeTun();
        synchronized (locker) {
            // Without this check, an older service destroyed after a newer one's `onCreate` would
            // clear the newer instance.
            if (instance == this) {
                instance = null;
            }
        }
        super.onDestroy();
    }

    private void closeTun() {
        try {
            if (tun != null) {
                tun.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nulled even when `close` throws, so the same descriptor is never closed a second time.
        tun = null;
    }

    /**
     * Must run before the Go core makes any call. The stored `cb` receives every `OnError` and
     * `OnStatusChange`.
     */
    public static void Init(UiInterfaceAndroid.ConnectRequestInterface cb) {
        callback = cb;
        AndroidGenerated__GoMobileRpc.SetLayerVpnSyscallAndroidRpcJava(new AndroidGenerated__GoMobileRpc.LayerVpnSyscallAndroidRpcJava.Stub() {
            @Override
            public void CanConnectAndInit() throws Exception {
                synchronized (locker) {
                    // A running service means the permission was already granted, so no activity
                    // is started.
                    if (instance != null) {
                        return;
                    }
                    // Clears a refusal left from an earlier attempt; otherwise this attempt would
                    // fail at once.
                    refused = false;
                }
                Context ctx = kmgContext.GetAppContext();
                Intent intent = new Intent(ctx, LayerVpnSyscallActivity.class);
                intent.putExtra("psk", Psk);
                // Needed because the activity is started from the application context, not from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                synchronized (locker) {
                    long deadline = System.currentTimeMillis() + PermissionTimeoutMs;
                    // The loop absorbs spurious wakeups and recomputes the remaining time on each
                    // pass. `Math.max(1, ...)` matters because the remainder can reach 0 or go
                    // negative just past the deadline: `wait(0)` would block with no timeout, and
                    // a negative value throws.
                    while (instance == null && !refused && System.currentTimeMillis() < deadline) {
                        locker.wait(Math.max(1, deadline - System.currentTimeMillis()));
                    }
                    // Checked before the timeout, so a refusal reports as a refusal even if it
                    // arrived at the deadline.
                    if (refused) {
                        throw new Exception("VPN permission refused");
                    }
                    if (instance == null) {
                        throw new Exception("VPN permission time out");
                    }
                }
            }

            @Override
            public long EstablishTun(long mtu, String clientIp) throws Exception {
                LayerVpnSyscallAndroidService service = instance;
                if (service == null) {
                    throw new Exception("VPN service not started");
                }
                // Closes any earlier tun first, so repeated calls replace the interface instead of
                // leaking descriptors.
                service.closeTun();
                ParcelFileDescriptor pfd = service.new Builder()
                        .setSession("FastLemon")
                        .setMtu((int) mtu)
                        .addAddress(InetAddress.getByName(clientIp), 32)
                        .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                        .establish();
                // `establish` returns null when the app is no longer prepared as the VPN.
                if (pfd == null) {
                    throw new Exception("VPN permission revoked");
                }
                service.tun = pfd;
                // Returns the raw fd number for the Go core, while `tun` keeps the descriptor open
                // until the next `closeTun`.
                return pfd.getFd();
            }

            @Override
            public void OnError(String msg) {
                callback.OnError(msg);
            }

            @Override
            public void OnStatusChange(String status) {
                callback.OnStatusChange(status);
            }

            @Override
            public long ProtectDialer(String network, byte[] srcIp, byte[] dstIp, long port) throws Exception {
                LayerVpnSyscallAndroidService service = instance;
                if (service == null) {
                    throw new Exception("VPN service not started");
                }
                Socket socket = new Socket();
                try {
                    // A protected socket bypasses the VPN; without this, the core's own traffic
                    // would loop back into the tunnel.
                    if (!service.protect(socket)) {
                        throw new Exception("protect socket fail");
                    }
                    // Connects with a 10 s timeout; `port` is narrowed to `int`.
                    socket.connect(new InetSocketAddress(InetAddress.getByAddress(dstIp), (int) port), 10 * 1000);
                    // The Go core owns the duplicated fd; the Java socket is closed below.
                    return ParcelFileDescriptor.fromSocket(socket).detachFd();
                } finally {
                    socket.close();
                }
            }
        });
    }

    /**
     * Asks the system for the VPN permission from activity. Returns true when the system dialog
     * was started; false when the permission was already there and the service was started.
     */
    public static boolean ConnectL2(Activity activity) {
        // `prepare` returns null when this app already holds the VPN permission.
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, RequestCodePrepare);
            return true;
        }
        // Reuses the result path with `RESULT_OK`, so the service starts without a dialog.
        onActivityResult(activity, RequestCodePrepare, Activity.RESULT_OK, null);
        return false;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != RequestCodePrepare) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Starting the service leads to `onCreate`, which publishes `instance` and releases
            // the waiter.
            activity.startService(new Intent(activity, LayerVpnSyscallAndroidService.class));
        } else {
            synchronized (locker) {
                refused = true;
                locker.notifyAll();
            }
        }
    }

    public static void stopVpnService() {
        LayerVpnSyscallAndroidService service;
        synchronized (locker) {
            service = instance;
            // Only the swap of `instance` happens under the lock; closing the tun and `stopSelf`
            // run outside it.
            instance = null;
        }
        if (service != null) {
            service.closeTun();
            service.stopSelf();
        }
    }
}
