/*
 * Exposes a Go library to Java through static wrappers. Each wrapper sends its arguments under the
 * SnailAar descriptor with a fixed call code through go.Seq, then reads back any reply in a fixed
 * order. The Go side decides what each call actually does. CacheStorager lets that library read
 * and write JSON strings by key. Its Stub dispatches incoming Get and Set calls to a Java
 * implementation. Its Proxy forwards calls on a Go-held reference and converts a non-empty error
 * string into an Exception.
 */
package weldaNor.SnailAarMain.SnailAar;

import go.Seq;

public abstract class AndroidGenerated__GoMobileRpc {
  private AndroidGenerated__GoMobileRpc() {}  // uninstantiable

  public interface CacheStorager extends Seq.Object {
    String Get(String key) throws Exception;
    void Set(String key, String jsonStr) throws Exception;

    // cacheStorager is implemented by a foreign object.
    final class Proxy implements CacheStorager {
      /**
       * Proxy and Stub.call share these codes under this descriptor, so both ends must use the
       * same values.
       */
      static final int CALL_Get = 0x10a;
      static final int CALL_Set = 0x20a;
      static final String DESCRIPTOR = "go.SnailAar.CacheStorager";
      private final Seq.Ref ref;

      Proxy(Seq.Ref ref) { this.ref = ref; }

      public Seq.Ref ref() { return ref; }

      /**
       * A Proxy only forwards calls outward; an inbound call on it would loop, so it throws
       * instead.
       */
      @Override public void call(int code, Seq in, Seq out) {
        throw new RuntimeException("cycle: cannot call proxy");
      }

      @Override public String Get(String key) throws Exception {
        Seq _out = new Seq();
        Seq _in = new Seq();
        // The target reference precedes the key so that the receiver can find which object to
        // call.
        _in.writeRef(ref);
        _in.writeString(key);
        Seq.send(DESCRIPTOR, CALL_Get, _in, _out);
        // The reply order is result, then error. A null or empty error string counts as success.
        // Otherwise the message becomes an Exception and the result is dropped.
        String _result = _out.readString();
        String _err = _out.readString();
        if (_err != null && !_err.isEmpty()) {
          throw new Exception(_err);
        }
        return _result;
      }

      @Override public void Set(String key, String jsonStr) throws Exception {
        Seq _out = new Seq();
        Seq _in = new Seq();
        _in.writeRef(ref);
        _in.writeString(key);
        _in.writeString(jsonStr);
        Seq.send(DESCRIPTOR, CALL_Set, _in, _out);
        // Set replies with only an error string, which is checked in the same way as in Get.
        String _err = _out.readString();
        if (_err != null && !_err.isEmpty()) {
          throw new Exception(_err);
        }
      }
    }

    abstract class Stub implements CacheStorager {
      /**
       * Because the field is final and set at construction, each Stub keeps one reference for its
       * whole life.
       */
      private final Seq.Ref ref = Seq.createRef(this);

      public Seq.Ref ref() { return ref; }

      @Override public void call(int code, Seq in, Seq out) {
        switch (code) {
        // The write order must mirror Proxy.Get. On success it writes the result and then null; on
        // failure it writes null and then the exception message.
        case Proxy.CALL_Get: {
          String param_key = in.readString();
          String result = null;
          try {
            result = Get(param_key);
            out.writeString(result);
            out.writeString(null);
            break;
          } catch(Exception e) {
            out.writeString(null);
            out.writeString(e.getMessage());
            break;
          }
        }
        // Arguments are read in the same order Proxy.Set writes them: the key, then the JSON
        // string.
        case Proxy.CALL_Set: {
          String param_key = in.readString();
          String param_jsonStr = in.readString();
          try {
            Set(param_key, param_jsonStr);
            out.writeString(null);
            break;
          } catch(Exception e) {
            out.writeString(e.getMessage());
            break;
          }
        }
        // Unknown codes throw, since no reply layout exists for them.
        default:
          throw new RuntimeException("unknown code: " + code);
        }
      }

    }
  }

  private static final String DESCRIPTOR = "SnailAar";

  /**
   * These are the call codes for the static wrappers below. Each one must match the number the Go
   * side expects under this descriptor.
   */
  private static final int CALL_ChooseServerGetNameListForJava = 0x1;
  private static final int CALL_ChooseServerSetNameForJava = 0x2;
  private static final int CALL_EnsureInitForJava = 0x3;
  private static final int CALL_GetAreaGeoList = 0x4;
  private static final int CALL_GetCurrentVersion = 0x5;
  private static final int CALL_HviDnsLookupPartKeyFromCache = 0x6;
  private static final int CALL_HvidnsEnsureInit = 0x7;
  private static final int CALL_Init = 0x8;
  private static final int CALL_SetVpnConfig = 0x9;
  private static final int CALL_SetVpnConfigByTypeAndReturn = 0xa;
  private static final int CALL_StartClientAesTun = 0xb;

  public static String ChooseServerGetNameListForJava() {
    // The call takes no arguments, so no input buffer is built; only the reply buffer is
    // allocated.
    Seq _in = null;
    Seq _out = new Seq();
    Seq.send(DESCRIPTOR, CALL_ChooseServerGetNameListForJava, _in, _out);
    String _result = _out.readString();
    return _result;
  }

  public static void ChooseServerSetNameForJava(String name) {
    // The call returns nothing, so the output buffer is null and no reply is read.
    Seq _out = null;
    Seq _in = new Seq();
    _in.writeString(name);
    Seq.send(DESCRIPTOR, CALL_ChooseServerSetNameForJava, _in, _out);
  }

  public static boolean EnsureInitForJava() {
    Seq _in = null;
    Seq _out = new Seq();
    Seq.send(DESCRIPTOR, CALL_EnsureInitForJava, _in, _out);
    boolean _result = _out.readBool();
    return _result;
  }

  public static String GetAreaGeoList() {
    Seq _in = null;
    Seq _out = new Seq();
    Seq.send(DESCRIPTOR, CALL_GetAreaGeoList, _in, _out);
    String _result = _out.readString();
    return _result;
  }

  public static long GetCurrentVersion() {
    Seq _in = null;
    Seq _out = new Seq();
    Seq.send(DESCRIPTOR, CALL_GetCurrentVersion, _in, _out);
    long _result = _out.readInt();
    return _result;
  }

  public static String HviDnsLookupPartKeyFromCache(String partKey) {
    Seq _in = new Seq();
    Seq _out = new Seq();
    _in.writeString(partKey);
    Seq.send(DESCRIPTOR, CALL_HviDnsLookupPartKeyFromCache, _in, _out);
    String _result = _out.readString();
    return _result;
  }

  /**
   * This is the only static wrapper that reads an error string. A non-empty one is rethrown as an
   * Exception, while null or empty means success.
   */
  public static void HvidnsEnsureInit() throws Exception {
    Seq _in = null;
    Seq _out = new Seq();
    Seq.send(DESCRIPTOR, CALL_HvidnsEnsureInit, _in, _out);
    String _err = _out.readString();
    if (_err != null && !_err.isEmpty()) {
      throw new Exception(_err);
    }
  }

  /**
   * Both buffers are null, so no arguments are sent and no reply is read. The caller gets no sign
   * of whether the call succeeded.
   */
  public static void Init() {
    Seq _in = null;
    Seq _out = null;
    Seq.send(DESCRIPTOR, CALL_Init, _in, _out);
  }

  public static String SetVpnConfig(String Id, String Sk) {
    Seq _in = new Seq();
    Seq _out = new Seq();
    // Arguments are written in parameter order and read back by position, so swapping Id and Sk
    // would go unnoticed.
    _in.writeString(Id);
    _in.writeString(Sk);
    Seq.send(DESCRIPTOR, CALL_SetVpnConfig, _in, _out);
    String _result = _out.readString();
    return _result;
  }

  /**
   * This works like SetVpnConfig, with geoType written as a third string after Id and Sk.
   */
  public static String SetVpnConfigByTypeAndReturn(String Id, String Sk, String geoType) {
    Seq _in = new Seq();
    Seq _out = new Seq();
    _in.writeString(Id);
    _in.writeString(Sk);
    _in.writeString(geoType);
    Seq.send(DESCRIPTOR, CALL_SetVpnConfigByTypeAndReturn, _in, _out);
    String _result = _out.readString();
    return _result;
  }

  /**
   * The reply carries only a boolean. No error string is read, so the result value is the only
   * thing the caller gets back.
   */
  public static boolean StartClientAesTun() {
    Seq _in = null;
    Seq _out = new Seq();
    Seq.send(DESCRIPTOR, CALL_StartClientAesTun, _in, _out);
    boolean _result = _out.readBool();
    return _result;
  }

}
