/*
 * Bridges a key-value cache between Java and a Go library through go.Seq messages. CacheStorager
 * reads and writes JSON strings by key. Stub wraps a Java implementation so that incoming calls
 * are decoded and dispatched to it. Proxy forwards calls on a Go-held reference and turns a
 * non-empty error string into an Exception. SetStorager sends a storager's reference across to the
 * Go side.
 */
package github.com.bronze1man.kmg.kmgKvdb;

import go.Seq;

public abstract class AndroidGenerated__GoMobileRpc {
  private AndroidGenerated__GoMobileRpc() {}  // uninstantiable

  public interface CacheStorager extends Seq.Object {
    String Get(String key) throws Exception;
    void Set(String key, String jsonStr) throws Exception;

    // cacheStorager is implemented by a foreign object.
    final class Proxy implements CacheStorager {
      /**
       * Proxy and Stub.call share these codes and the descriptor, so both ends must agree on these
       * values.
       */
      static final int CALL_Get = 0x10a;
      static final int CALL_Set = 0x20a;
      static final String DESCRIPTOR = "go.kmgKvdb.CacheStorager";
      private final Seq.Ref ref;

      Proxy(Seq.Ref ref) { this.ref = ref; }

      public Seq.Ref ref() { return ref; }

      /**
       * A proxy only forwards calls outward; an inbound call on it would loop, so it throws
       * instead.
       */
      @Override public void call(int code, Seq in, Seq out) {
        throw new RuntimeException("cycle: cannot call proxy");
      }

      @Override public String Get(String key) throws Exception {
        Seq _out = new Seq();
        Seq _in = new Seq();
        // The target reference is written first, followed by the arguments in parameter order.
        _in.writeRef(ref);
        _in.writeString(key);
        Seq.send(DESCRIPTOR, CALL_Get, _in, _out);
        // The reply holds the result and then an error string. A null or empty error means
        // success.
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
        String _err = _out.readString();
        if (_err != null && !_err.isEmpty()) {
          throw new Exception(_err);
        }
      }
    }

    abstract class Stub implements CacheStorager {
      /**
       * The reference is created once, when the Stub is built, and is the one SetStorager sends.
       */
      private final Seq.Ref ref = Seq.createRef(this);

      public Seq.Ref ref() { return ref; }

      @Override public void call(int code, Seq in, Seq out) {
        switch (code) {
        // On success this writes the result and then a null error. On failure it writes a null
        // result and then the exception message, matching the order in which Proxy.Get reads them.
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
        // Any other code has no reply layout, so it is raised rather than answered.
        default:
          throw new RuntimeException("unknown code: " + code);
        }
      }

    }
  }

  private static final String DESCRIPTOR = "kmgKvdb";

  private static final int CALL_SetStorager = 0x1;

  public static void SetStorager(CacheStorager storager) {
    Seq _out = null;
    Seq _in = new Seq();
    // A null storager sends a null reference. No reply is expected, so _out stays null.
    _in.writeRef(storager != null ? storager.ref() : null);
    Seq.send(DESCRIPTOR, CALL_SetStorager, _in, _out);
  }

}
