// Stand-in for gomobile's Seq bridge: in-process, no native library; values pass through an in-memory FIFO and calls go to GoCore.
package go;

import java.util.LinkedList;

public class Seq {
    public interface Object {
        Ref ref();
        void call(int code, Seq in, Seq out);
    }

    // A handle to a Java object that the Go side can call back into.
    public static final class Ref {
        public final Seq.Object obj;

        Ref(Seq.Object obj) { this.obj = obj; }
    }

    private final LinkedList<java.lang.Object> values = new LinkedList<java.lang.Object>();

    public Seq() {}

    public void writeString(String v) { values.add(v); }
    public String readString() { return (String) next(); }
    public void writeInt(long v) { values.add(v); }
    public long readInt() { return (Long) next(); }
    public void writeBool(boolean v) { values.add(v); }
    public boolean readBool() { return (Boolean) next(); }
    public void writeByteArray(byte[] v) { values.add(v); }
    public byte[] readByteArray() { return (byte[]) next(); }
    public void writeRef(Ref v) { values.add(v); }
    public Ref readRef() { return (Ref) next(); }

    private java.lang.Object next() {
        if (values.isEmpty()) throw new IllegalStateException("Seq: read past end");
        return values.removeFirst();
    }

    public static Ref createRef(Seq.Object obj) {
        return new Ref(obj);
    }

    public static void send(String descriptor, int code, Seq in, Seq out) {
        if (in == null) in = new Seq();
        if (out == null) out = new Seq();
        if ("SnailAar".equals(descriptor)) GoCore.snailAar(code, in, out);
        else if ("kmgVpnV2".equals(descriptor)) GoCore.kmgVpnV2(code, in, out);
        else if ("kmgKvdb".equals(descriptor)) GoCore.kmgKvdb(code, in, out);
        else throw new RuntimeException("Seq: unknown descriptor " + descriptor);
    }
}
