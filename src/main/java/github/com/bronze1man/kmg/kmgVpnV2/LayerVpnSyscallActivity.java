/*
 * Starts the VPN connection when launched with the expected "psk" extra, then closes itself once
 * the system confirmation result arrives. That result is passed on to
 * LayerVpnSyscallAndroidService.
 */
package github.com.bronze1man.kmg.kmgVpnV2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class LayerVpnSyscallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        String psk=intent.getStringExtra("psk");
        // A missing extra or any other value closes the activity at once without contacting the
        // service.
        if ((psk==null)||(!psk.equals("PSK_PLACEHOLDER"))){
            finish();
        }else
        // 只有带正确psk的调用方才能发起连接
        {
            // 请求系统确认是否允许VPN连接
            boolean ret=LayerVpnSyscallAndroidService.ConnectL2(this);
            // The activity stays open, without a title bar, only while ConnectL2 reports true, so
            // it can receive onActivityResult; otherwise it closes.
            if (ret){
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            else{
                finish();
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //判断是否响应了VPN连接确认。
        LayerVpnSyscallAndroidService.onActivityResult(this,requestCode,resultCode,data);
        // Closes after every result, whatever requestCode or resultCode was.
        finish();// 自杀这个activity
    }
}
