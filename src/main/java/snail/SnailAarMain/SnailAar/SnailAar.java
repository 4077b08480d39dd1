/*
 * Static facade that forwards each call, with its arguments unchanged, to
 * AndroidGenerated__GoMobileRpc and returns that result; it holds no state of its own. Init
 * prepares kmgKvdbSetStorager before the RPC layer.
 */
package snail.SnailAarMain.SnailAar;

import weldaNor.SnailAarMain.SnailAar.AndroidGenerated__GoMobileRpc;

import github.com.bronze1man.kmg.kmgKvdb.kmgKvdbSetStorager;

@SuppressWarnings("unused")
public abstract class SnailAar
{
    public static String SetVpnConfig(String id, String sk) {
        return AndroidGenerated__GoMobileRpc.SetVpnConfig(id, sk);
    }
    public static String SetVpnConfigByTypeAndReturn(String id, String sk, String type) {
        return AndroidGenerated__GoMobileRpc.SetVpnConfigByTypeAndReturn(id, sk, type);
    }
    public static String HviDnsLookupPartKeyFromCache(String type) {
        return  AndroidGenerated__GoMobileRpc.HviDnsLookupPartKeyFromCache(type);
    }
    /**
     * Storage setup runs first, then the RPC layer's own Init.
     */
    public static void Init() {
        kmgKvdbSetStorager.Init();
        AndroidGenerated__GoMobileRpc.Init();
    }
    /**
     * Any exception from the RPC call reaches the caller unchanged, so callers must handle it.
     */
    public static void HvidnsEnsureInit() throws Exception
    {
        AndroidGenerated__GoMobileRpc.HvidnsEnsureInit();
    }
    public static long GetCurrentVersion() {
      return  AndroidGenerated__GoMobileRpc.GetCurrentVersion();
    }
    public static String GetAreaGeoList() {
      return  AndroidGenerated__GoMobileRpc.GetAreaGeoList();
    }
    public static boolean StartClientAesTun()
    {
        return AndroidGenerated__GoMobileRpc.StartClientAesTun();
    }
}
