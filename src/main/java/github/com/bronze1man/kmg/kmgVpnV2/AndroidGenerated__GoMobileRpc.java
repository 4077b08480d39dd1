/*
 * Exposes a Go module, named by DESCRIPTOR, to Java through go.Seq. Each static method packs its
 * arguments into an input Seq and sends it with a fixed call number. It then reads any result back
 * from an output Seq, in the order the other side wrote it. The nested callback interface has two
 * sides: Proxy forwards Java calls on a remote reference across Seq, and Stub gives a local Java
 * implementation a Seq reference and dispatches incoming call codes to its methods. Failures
 * travel as a string after any result, and a null or empty string means success.
 */
package github.com.bronze1man.kmg.kmgVpnV2;

import go.Seq;

public abstract class AndroidGenerated__GoMobileRpc {
	private AndroidGenerated__GoMobileRpc() {} // uninstantiable

	private static final String DESCRIPTOR = "kmgVpnV2";

	/**
	 * Each CALL_ constant selects one routine under DESCRIPTOR; passing null for both Seqs sends
	 * no arguments and waits for no reply data.
	 */
	private static final int CALL_Connect = 1;
	public static void Connect() {
		Seq _in = null;
		Seq _out = null;
		Seq.send(DESCRIPTOR, CALL_Connect, _in, _out);
	}

	private static final int CALL_DisConnect = 2;
	public static void DisConnect() {
		Seq _in = null;
		Seq _out = null;
		Seq.send(DESCRIPTOR, CALL_DisConnect, _in, _out);
	}

	private static final int CALL_GetCurrentStatusAndroid = 3;
	public static String GetCurrentStatusAndroid() {
		Seq _in = null;
		// An output Seq is allocated only when the call returns a value, which is then read back
		// from it after send returns.
		Seq _out = new Seq();
		Seq.send(DESCRIPTOR, CALL_GetCurrentStatusAndroid, _in, _out);
		String _result = _out.readString();
		return _result;
	}

	private static final int CALL_GetUptimeDurationInt = 4;
	public static long GetUptimeDurationInt() {
		Seq _in = null;
		Seq _out = new Seq();
		Seq.send(DESCRIPTOR, CALL_GetUptimeDurationInt, _in, _out);
		long _result = _out.readInt();
		return _result;
	}

	private static final int CALL_GetVpnConfigSerializeString = 5;
	public static String GetVpnConfigSerializeString() {
		Seq _in = null;
		Seq _out = new Seq();
		Seq.send(DESCRIPTOR, CALL_GetVpnConfigSerializeString, _in, _out);
		String _result = _out.readString();
		return _result;
	}

	private static final int CALL_SetLayerVpnSyscallAndroidRpcJava = 6;
	public static void SetLayerVpnSyscallAndroidRpcJava(LayerVpnSyscallAndroidRpcJava cb) {
		Seq _out = null;
		Seq _in = new Seq();
		// A null callback is sent as a null reference rather than rejected here.
		_in.writeRef(cb != null ? cb.ref() : null);
		Seq.send(DESCRIPTOR, CALL_SetLayerVpnSyscallAndroidRpcJava, _in, _out);
	}

	private static final int CALL_SetVpnConfigFromSerialzeString = 7;
	public static void SetVpnConfigFromSerialzeString(String s) {
		Seq _out = null;
		Seq _in = new Seq();
		_in.writeString(s);
		Seq.send(DESCRIPTOR, CALL_SetVpnConfigFromSerialzeString, _in, _out);
	}

	public interface LayerVpnSyscallAndroidRpcJava extends Seq.Object {
		void CanConnectAndInit() throws Exception;

		long EstablishTun(long mtu, java.lang.String clientIp) throws Exception;

		void OnError(java.lang.String msg);

		void OnStatusChange(java.lang.String status);

		long ProtectDialer(java.lang.String network, byte[] srcIp, byte[] dstIp, long port) throws Exception;

		final class Proxy implements LayerVpnSyscallAndroidRpcJava {
			private Seq.Ref ref;

			Proxy(Seq.Ref ref) { this.ref = ref; }

			public Seq.Ref ref() { return ref; }

			public void call(int code, Seq in, Seq out) {
				// A Proxy only stands for an object living on the other side, so an incoming call
				// routed to it cannot be served and throws instead.
				throw new RuntimeException("cycle: cannot call proxy");
			}

			static final String DESCRIPTOR = "go.kmgVpnV2.LayerVpnSyscallAndroidRpcJava";
			static final int CALL_CanConnectAndInit = 266;
			public void CanConnectAndInit() throws Exception {
				Seq _out = new Seq();
				Seq _in = new Seq();
				// The target reference is always written first so the receiver knows which object
				// to invoke; parameters follow in declaration order, the same order Stub.call
				// reads them.
				_in.writeRef(ref);
				Seq.send(DESCRIPTOR, CALL_CanConnectAndInit, _in, _out);
				// The reply holds only an error string; null or empty counts as success, anything
				// else is rethrown with that text.
				String _err = _out.readString();
				if (_err != null && !_err.isEmpty()) {
					throw new Exception(_err);
				}
			}

			static final int CALL_EstablishTun = 522;
			public long EstablishTun(long mtu, String clientIp) throws Exception {
				Seq _out = new Seq();
				Seq _in = new Seq();
				_in.writeRef(ref);
				_in.writeInt(mtu);
				_in.writeString(clientIp);
				Seq.send(DESCRIPTOR, CALL_EstablishTun, _in, _out);
				// The result is read before the error string because Stub writes them in that
				// order, writing a 0 result even on failure so the layout stays fixed.
				long _result = _out.readInt();
				String _err = _out.readString();
				if (_err != null && !_err.isEmpty()) {
					throw new Exception(_err);
				}
				return _result;
			}

			static final int CALL_OnError = 778;
			public void OnError(String msg) {
				// OnError and OnStatusChange are one-way: no output Seq, so there is no result and
				// no error channel back to the caller.
				Seq _out = null;
				Seq _in = new Seq();
				_in.writeRef(ref);
				_in.writeString(msg);
				Seq.send(DESCRIPTOR, CALL_OnError, _in, _out);
			}

			static final int CALL_OnStatusChange = 1034;
			public void OnStatusChange(String status) {
				Seq _out = null;
				Seq _in = new Seq();
				_in.writeRef(ref);
				_in.writeString(status);
				Seq.send(DESCRIPTOR, CALL_OnStatusChange, _in, _out);
			}

			static final int CALL_ProtectDialer = 1290;
			public long ProtectDialer(String network, byte[] srcIp, byte[] dstIp, long port) throws Exception {
				Seq _out = new Seq();
				Seq _in = new Seq();
				_in.writeRef(ref);
				_in.writeString(network);
				_in.writeByteArray(srcIp);
				_in.writeByteArray(dstIp);
				_in.writeInt(port);
				Seq.send(DESCRIPTOR, CALL_ProtectDialer, _in, _out);
				long _result = _out.readInt();
				String _err = _out.readString();
				if (_err != null && !_err.isEmpty()) {
					throw new Exception(_err);
				}
				return _result;
			}
		}

		abstract class Stub implements LayerVpnSyscallAndroidRpcJava {
			/**
			 * The reference is created when the stub is constructed, so the object can be handed
			 * across Seq as soon as it exists.
			 */
			private final Seq.Ref ref = Seq.createRef(this);

			public Seq.Ref ref() { return ref; }

			static final String DESCRIPTOR = "go.kmgVpnV2.LayerVpnSyscallAndroidRpcJava";

			/**
			 * Dispatches on the code sent by a Proxy; the cases use Proxy's constants, so both
			 * sides share one numbering.
			 */
			public void call(int code, Seq in, Seq out) {
				switch (code) {
				case Proxy.CALL_CanConnectAndInit: {
					try {
						CanConnectAndInit();
						// A null error string tells the Proxy side the call succeeded.
						out.writeString(null);
					} catch (Exception e) {
						// The exception's message becomes the error string that the Proxy
						// rethrows.
						out.writeString(e.getMessage());
					}
					break;
				}
				case Proxy.CALL_EstablishTun: {
					long param_mtu = in.readInt();
					String param_clientIp = in.readString();
					try {
						long result = EstablishTun(param_mtu, param_clientIp);
						out.writeInt(result);
						out.writeString(null);
					} catch (Exception e) {
						// A placeholder 0 keeps the reply in result-then-error order, which Proxy
						// relies on when reading.
						long result = 0;
						out.writeInt(result);
						out.writeString(e.getMessage());
					}
					break;
				}
				case Proxy.CALL_OnError: {
					String param_msg = in.readString();
					// No try here: anything OnError throws leaves call unreported to the sender,
					// since this call has no reply.
					OnError(param_msg);
					break;
				}
				case Proxy.CALL_OnStatusChange: {
					String param_status = in.readString();
					OnStatusChange(param_status);
					break;
				}
				case Proxy.CALL_ProtectDialer: {
					String param_network = in.readString();
					byte[] param_srcIp = in.readByteArray();
					byte[] param_dstIp = in.readByteArray();
					long param_port = in.readInt();
					try {
						long result = ProtectDialer(param_network, param_srcIp, param_dstIp, param_port);
						out.writeInt(result);
						out.writeString(null);
					} catch (Exception e) {
						long result = 0;
						out.writeInt(result);
						out.writeString(e.getMessage());
					}
					break;
				}
				default:
					// Codes not listed above fail loudly instead of leaving the reply empty.
					throw new RuntimeException("unknown code: " + code);
				}
			}
		}
	}

}
