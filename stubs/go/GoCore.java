// Stand-in for the native Go VPN core: server list, HviDns cache, VPN config and the connect state machine, configured by fastlemon.* system properties.
package go;

import com.kmgAndroid.kmgJson;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

final class GoCore {
    private GoCore() {}

    static final String FASTEST = "the Fastest";
    private static final int CB_CAN_CONNECT = 266, CB_ESTABLISH_TUN = 522, CB_ON_ERROR = 778,
            CB_ON_STATUS = 1034, CB_PROTECT_DIALER = 1290;
    private static final int KV_GET = 0x10a, KV_SET = 0x20a;

    private static final Object lock = new Object();
    private static Seq.Ref storager;
    private static Seq.Ref callback;
    private static String chosenName = FASTEST;
    private static String vpnConfig = "";
    private static String status = "DisConnected";
    private static long session;
    private static long connectedAtMs;

    static class VpnConfig {
        String Id;
        String Sk;
        String ServerName;
    }

    static void snailAar(int code, Seq in, Seq out) {
        switch (code) {
            case 0x1:
                out.writeString(kmgJson.MarshalToString(serverNames()));
                break;
            case 0x2: {
                String name = in.readString();
                synchronized (lock) {
                    chosenName = name;
                }
                break;
            }
            case 0x3:
                out.writeBool(!serverNames().isEmpty());
                break;
            case 0x4: {
                List<String> list = new ArrayList<String>();
                list.add(FASTEST);
                list.addAll(serverNames());
                out.writeString(kmgJson.MarshalToString(list));
                break;
            }
            case 0x5:
                out.writeInt(Long.parseLong(System.getProperty("fastlemon.version", "1").trim()));
                break;
            case 0x6:
                out.writeString(lookupFromCache(in.readString()));
                break;
            case 0x7:
                out.writeString(hviDnsEnsureInit());
                break;
            case 0x8: // Init: the stand-in needs no set-up
                break;
            case 0x9:
                out.writeString(setVpnConfig(in.readString(), in.readString(), null));
                break;
            case 0xa:
                out.writeString(setVpnConfig(in.readString(), in.readString(), in.readString()));
                break;
            case 0xb:
                out.writeBool(true);
                break;
            default:
                throw new RuntimeException("SnailAar: unknown code " + code);
        }
    }

    static void kmgVpnV2(int code, Seq in, Seq out) {
        switch (code) {
            case 1:
                connect();
                break;
            case 2:
                disConnect();
                break;
            case 3:
                synchronized (lock) {
                    out.writeString(status);
                }
                break;
            case 4:
                synchronized (lock) {
                    out.writeInt(status.equals("Connected") ? (System.currentTimeMillis() - connectedAtMs) / 1000 : 0);
                }
                break;
            case 5:
                synchronized (lock) {
                    out.writeString(vpnConfig);
                }
                break;
            case 6: {
                Seq.Ref ref = in.readRef();
                synchronized (lock) {
                    callback = ref;
                }
                break;
            }
            case 7: {
                String s = in.readString();
                synchronized (lock) {
                    vpnConfig = s;
                }
                break;
            }
            default:
                throw new RuntimeException("kmgVpnV2: unknown code " + code);
        }
    }

    static void kmgKvdb(int code, Seq in, Seq out) {
        if (code != 0x1) throw new RuntimeException("kmgKvdb: unknown code " + code);
        Seq.Ref ref = in.readRef();
        synchronized (lock) { storager = ref; }
    }

    private static List<String> listProperty(String key, String def) {
        List<String> list = new ArrayList<String>();
        for (String s : System.getProperty(key, def).split(",")) {
            if (!s.trim().isEmpty()) list.add(s.trim());
        }
        return list;
    }

    private static List<String> serverNames() {
        return listProperty("fastlemon.serverNames", "the USA,Japan,Singapore,Germany,the UK,HongKong");
    }

    private static List<String> apiAddrList() {
        return listProperty("fastlemon.apiAddrList", "127.0.0.1:18080");
    }

    private static Seq.Ref storager() { synchronized (lock) { return storager; } }

    private static Seq.Ref callback() { synchronized (lock) { return callback; } }

    private static Seq callJava(Seq.Ref ref, int code, Seq in) {
        Seq out = new Seq();
        ref.obj.call(code, in, out);
        return out;
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    private static String hviDnsEnsureInit() {
        Seq.Ref st = storager();
        if (st == null) return "kmgKvdb storager not set";
        try {
            Seq in = new Seq();
            in.writeString("HviDns.ApiAddrList");
            in.writeString(kmgJson.MarshalToString(apiAddrList()));
            return callJava(st, KV_SET, in).readString();
        } catch (RuntimeException e) {
            return String.valueOf(e.getMessage());
        }
    }

    private static String lookupFromCache(String partKey) {
        Seq.Ref st = storager();
        if (st == null) return "";
        try {
            Seq in = new Seq();
            in.writeString("HviDns." + partKey);
            Seq out = callJava(st, KV_GET, in);
            String json = out.readString();
            if (!isEmpty(out.readString()) || isEmpty(json)) return "";
            String[] list = kmgJson.UnmarshalFromString(json, String[].class);
            return list == null || list.length == 0 || list[0] == null ? "" : list[0];
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String setVpnConfig(String id, String sk, String geoType) {
        VpnConfig c = new VpnConfig();
        c.Id = id;
        c.Sk = sk;
        synchronized (lock) {
            c.ServerName = isEmpty(geoType) ? chosenName : geoType;
            vpnConfig = kmgJson.MarshalToString(c);
            return vpnConfig;
        }
    }

    // OnStatusChange / OnError: one string, no reply; a failing Java callback is only printed.
    private static void tell(Seq.Ref cb, int code, String s) {
        if (cb == null) return;
        Seq in = new Seq();
        in.writeString(s);
        try {
            callJava(cb, code, in);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void notifyStatus(Seq.Ref cb, String s) {
        tell(cb, CB_ON_STATUS, s);
    }

    private static void connect() {
        final long my;
        Seq.Ref cb;
        synchronized (lock) {
            if (status.equals("Connecting") || status.equals("Connected")) return;
            my = ++session;
            status = "Connecting";
            cb = callback;
        }
        notifyStatus(cb, "Connecting");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnect(my);
            }
        }, "GoCore-connect-" + my);
        t.setDaemon(true); // like a goroutine, never keeps the JVM alive
        t.start();
    }

    private static boolean current(long my) { synchronized (lock) { return session == my; } }

    private static void check(String err) throws Exception {
        if (!isEmpty(err)) throw new Exception(err);
    }

    private static void runConnect(long my) {
        Seq.Ref cb = callback();
        try {
            if (cb == null) throw new Exception("LayerVpnSyscallAndroidRpcJava not set");
            check(callJava(cb, CB_CAN_CONNECT, new Seq()).readString());
            if (!current(my)) return;

            List<String> addrs = apiAddrList();
            if (addrs.isEmpty()) throw new Exception("api address list is empty");
            String addr = addrs.get(0);
            int colon = addr.lastIndexOf(':');
            if (colon < 0) throw new Exception("bad api address " + addr);
            Seq in = new Seq();
            in.writeString("tcp");
            in.writeByteArray(new byte[0]);
            in.writeByteArray(InetAddress.getByName(addr.substring(0, colon)).getAddress());
            in.writeInt(Long.parseLong(addr.substring(colon + 1)));
            Seq out = callJava(cb, CB_PROTECT_DIALER, in);
            out.readInt(); // socket fd to the VPN server
            check(out.readString());
            if (!current(my)) return;
            check(System.getProperty("fastlemon.vpnServerError", ""));

            in = new Seq();
            in.writeInt(1500);
            in.writeString("10.8.0.2");
            out = callJava(cb, CB_ESTABLISH_TUN, in);
            out.readInt(); // tun fd
            check(out.readString());
            synchronized (lock) {
                if (session != my) return;
                status = "Connected";
                connectedAtMs = System.currentTimeMillis();
            }
            notifyStatus(cb, "Connected");
        } catch (Throwable e) {
            synchronized (lock) {
                if (session != my) return;
                status = "DisConnected";
                connectedAtMs = 0;
            }
            tell(cb, CB_ON_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
            notifyStatus(cb, "DisConnected");
        }
    }

    private static void disConnect() {
        long my;
        Seq.Ref cb;
        synchronized (lock) {
            my = ++session; // cancels a connect in progress
            status = "DisConnecting";
            connectedAtMs = 0;
            cb = callback;
        }
        notifyStatus(cb, "DisConnecting");
        synchronized (lock) {
            if (session != my) return; // a new Connect started meanwhile
            status = "DisConnected";
        }
        notifyStatus(cb, "DisConnected");
    }
}
