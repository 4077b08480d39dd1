/*
 * Startup screen that prepares the app before MainActivity opens. Each resume records the
 * first-launch flag, derives Config.scale from the screen width, and checks the phone-state
 * permission on a worker thread. With the permission, reloadInitData runs the native init steps,
 * configures the default RPC client from the API server address, and registers the device if no
 * user is stored, retrying with a blocking alert on each failure; the page then jumps to
 * MainActivity and finishes. Without it, checkPermission asks the user, and the check repeats when
 * the activity resumes after the dialog.
 */
package com.talleren.fastlemon.android_fastlemon;

import Rpc.Rpc;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;

import com.kmgAndroid.kmgActivity;
import com.kmgAndroid.kmgAlert;
import com.kmgAndroid.kmgKvdb;
import com.kmgAndroid.kmgString;
import com.kmgAndroid.kmgThread;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;
import com.talleren.fastlemon.android_fastlemon.Config.Config;

import weldaNor.SnailAarMain.SnailAar.AndroidGenerated__GoMobileRpc;

import github.com.bronze1man.kmg.kmgKvdb.kmgKvdbSetStorager;

public class PageSplash extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kmgActivity.InitActivityRun();
        setContentView(R.layout.activity_splash);
    }

    /**
     * Identifies the phone-state permission request.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 9527;
    public static final String FirstLaunchKvdbKey = "FirstLaunch";
    private static final Object locker = new Object();

    @Override
    protected void onResume() {
        super.onResume();
        boolean isNotFirstLaunch = false;
        try {
            // A missing key or a read error leaves the default false, so the flag is just written
            // again; the local value is not used after this block.
            isNotFirstLaunch = kmgKvdb.Get(FirstLaunchKvdbKey, boolean.class);
        } catch (Exception e) {
        }
        if (!isNotFirstLaunch) {
            kmgKvdb.Set(FirstLaunchKvdbKey, true);
        }
        // 屏幕尺寸
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int width = outSize.x;
        // Scale against a 360-unit-wide reference: a 1080-pixel-wide screen gives 1080 / 360.0 =
        // 3.0.
        Config.scale = width / 360.0f;

        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because reloadInitData blocks on network work and on a
                // synchronous alert.
                if (ContextCompat.checkSelfPermission(PageSplash.this,
                        Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    //已有READ_PHONE_STATE 权限
                    PermissionOk = true;
                }
                if (PermissionOk) {
                    reloadInitData();
                    try {
                        // A short pause before leaving the splash page; an interrupt is printed
                        // and ignored.
                        Thread.sleep(300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    kmgThread.RunOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            kmgActivity.JumpToByClass(PageSplash.this, MainActivity.class);
                            finish();
                        }
                    });
                } else {
                    kmgThread.RunOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the main thread; checkPermission also posts its
                            // requestPermissions call there itself.
                            checkPermission();
                        }
                    });
                }
            }
        });
    }

    private void reloadInitData(){
        FastLemonApplication.CacheInit();
        kmgKvdbSetStorager.Init();
        // Loops until every step succeeds. Each failure shows a blocking alert, in Chinese, asking
        // the user to switch network and reconnect, then retries from the first step, so this
        // returns only once the client is configured.
        while (true) {
            try {
                AndroidGenerated__GoMobileRpc.StartClientAesTun();
                AndroidGenerated__GoMobileRpc.HvidnsEnsureInit();
                boolean success = AndroidGenerated__GoMobileRpc.EnsureInitForJava();
                if (!success) {
                    throw new Exception("Init serverList fail.");
                }

                String apiAddr = Config.GetApiServer();
                // An empty address counts as a failure, so the loop retries instead of configuring
                // a client with no host.
                if (kmgString.IsEmpty(apiAddr)) {
                    throw new Exception("apiAddr==\"\"");
                }
                String secret = "YOUR_RPC_CLIENT_KEY";
                Rpc.ConfigDefaultClient("http://" + apiAddr + "/ClientApi", secret);

                // 确定本地登录了。
                Rpc.FrontUserInfo frontUserInfo = ApplicationInit.GetFrontUserInfo();
                // The device gets an account only when no user is stored locally; an existing
                // login is kept.
                if (frontUserInfo == null) {
                    tryAutoRegister();
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "连接服务器出现问题，请切换网络重新连。";
                kmgAlert.AlertOkSync(msg, "确定", this);
            }
        }
    }

    /**
     * Registers an account tied to the device id and saves it; a null reply becomes an exception
     * so the retry loop in reloadInitData catches it. The caller ignores the return value.
     */
    private Rpc.FrontUserInfo tryAutoRegister() throws Exception {
        String DeviceId = ApplicationInit.GetDeviceId();
        Rpc.FrontUserInfo info = Rpc.GetDefaultClient().AutoRegisterV8(
                ApplicationInit.GetClientRequestContext(),
                DeviceId
        );
        if (info == null) {
            throw new Exception("info == null");
        }
        ApplicationInit.SaveFrontUserInfo(info);
        return info;
    }

    /**
     * Sends another page back through the init path and closes that page.
     */
    public static void JumpToSplashPage(Activity fromPage){
        kmgActivity.JumpToByClass(fromPage, PageSplash.class);
        fromPage.finish();
    }

    /**
     * Set either by the worker thread in onResume or by checkPermission; nothing in this class
     * resets it to false.
     */
    private boolean PermissionOk=false;

    private void checkPermission() {
        // Serialises permission checks across threads on a static lock shared by all instances.
        synchronized (locker) {
            int hasReadPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (hasReadPhoneState == PackageManager.PERMISSION_GRANTED) {
                PermissionOk = true;
                return;
            }
            kmgThread.RunOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(PageSplash.this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            REQUEST_CODE_ASK_PERMISSIONS);
                }
            });
        }

    }
}
