package go.kmgVpnAndrorid.gojni;

public final class R {
}
