/*
 * Static entry points for a UI. Callbacks go to LayerVpnSyscallAndroidService. Connect and the
 * status queries go straight to the Go bridge. DisConnect does both.
 */
package github.com.bronze1man.kmg.kmgVpnV2;

public abstract class UiInterfaceAndroid {
    /**
     * 连接状态和错误的回调。
     */
    public interface ConnectRequestInterface{
        void OnStatusChange(String status);
        void OnError(String msg);
    }

    /**
     * 设置连接状态和错误的回调
     */
    public static void Init(ConnectRequestInterface cb){
        LayerVpnSyscallAndroidService.Init(cb);
    }

    public static void InitEmpty() {
        // Registers callbacks that ignore every event, for callers that only poll GetCurrentStatus
        // and GetUptimeSecond.
        LayerVpnSyscallAndroidService.Init(new ConnectRequestInterface() {
            @Override
            public void OnStatusChange(String status) {

            }

            @Override
            public void OnError(String msg) {

            }
        });
    }


    /**
     * 发起连接
     */
    public  static void Connect(){
        AndroidGenerated__GoMobileRpc.Connect();
    }

    /**
     * 断开连接,并停止服务
     */
    public static void DisConnect(){
        AndroidGenerated__GoMobileRpc.DisConnect();
        // The Go side is told to disconnect before the Android service is stopped.
        LayerVpnSyscallAndroidService.stopVpnService();
    }

    /**
     * 返回连接时长(秒)
     */
    public static long GetUptimeSecond(){
        // Returns the Go value unchanged; any conversion to seconds happens on the Go side.
        return AndroidGenerated__GoMobileRpc.GetUptimeDurationInt();
    }

    /**
     * 返回当前连接状态
     */
    public static String GetCurrentStatus(){
        return AndroidGenerated__GoMobileRpc.GetCurrentStatusAndroid();
    }
}
