/*
 * Account page that shows the app version and offers sign-out. After the user confirms, signing
 * out disconnects through UiInterfaceAndroid and asks the server for the device's auto-registered
 * account. That account is saved in place of the current user, so signing out switches to the
 * device account rather than clearing stored info. Progress and results appear in an overlay, and
 * the page closes on success.
 */
package com.talleren.fastlemon.android_fastlemon;

import Rpc.Rpc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.kmgAndroid.kmgAlert;
import com.kmgAndroid.kmgThread;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;
import com.talleren.fastlemon.android_fastlemon.Config.Config;

import github.com.bronze1man.kmg.kmgVpnV2.UiInterfaceAndroid;

public class PageUser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        initView();
    }

    private final static String TAG = "Info";

    private void initView() {
        ((TextView) findViewById(R.id.navigation_title)).setText(TAG);
        ((TextView) findViewById(R.id.version)).setText(String.format("Ver %s", Config.GetVersionCode()));
    }

    public void Back(View v) {
        finish();
    }

    public void SignOut(View v) {
        // Read on the main thread before the dialog so the worker Runnable can capture it.
        final String DeviceId = ApplicationInit.GetDeviceId();
        kmgAlert.ShowAlertView(
                "Confirm Quit",
                "After signing out, you cannot use any data in your account." +
                        "Sign in again to use it.",
                this,
                new Runnable() {
                    @Override
                    public void run() {
                        SVProgressHUD.showWithProgress(PageUser.this, "Sign out...", SVProgressHUD.SVProgressHUDMaskType.Black);
                        // Called on the main thread before the RPC starts, so the connection is
                        // dropped even if the account switch later fails.
                        UiInterfaceAndroid.DisConnect();
                        kmgThread.RunOnAsyncThread(new Runnable() {
                            @Override
                            public void run() {
                                // Attaches a message queue to the worker thread.
                                Looper.prepare();
                                try {
                                    Rpc.FrontUserInfo info = Rpc.GetDefaultClient().AutoRegisterV8(
                                            ApplicationInit.GetClientRequestContext(),
                                            DeviceId
                                    );
                                    // With a null reply the previous user stays stored, yet the
                                    // page still reports success and closes.
                                    if (info != null) {
                                        ApplicationInit.SaveFrontUserInfo(info);
                                    }
                                    kmgThread.RunOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SVProgressHUD.dismiss(PageUser.this);
                                            SVProgressHUD.showSuccessWithStatus(PageUser.this, "Sign out success.");
                                            finish();
                                        }
                                    });
                                } catch (Exception e) {
                                    // A null message is replaced by a fixed timeout text, so the
                                    // status shown is never empty.
                                    final String msg = e.getMessage() == null ?
                                            "Your connection is time out，please try it later." : e.getMessage();
                                    kmgThread.RunOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shows the error without calling dismiss first and
                                            // leaves the page open for another try.
                                            SVProgressHUD.showErrorWithStatus(PageUser.this, msg);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
        );
    }
}
