/*
 * Sign-in screen. SignIn checks that email and password are non-empty after trimming, shows a
 * blocking progress overlay, and calls the login RPC on a worker thread. On success the returned
 * user info is saved and the page closes. On failure the overlay is dismissed and the error text
 * is mapped to an alert for a wrong password or an unknown account, falling back to the raw
 * message. ToRegister opens the sign-up page for a result, and a successful registration closes
 * this page too.
 */
package com.talleren.fastlemon.android_fastlemon;

import Rpc.Rpc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.kmgAndroid.kmgAlert;
import com.kmgAndroid.kmgSoftKeyboard;
import com.kmgAndroid.kmgThread;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;

public class PageLogin extends Activity {

    private final static String TAG = "Sign In";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initView();
    }

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult; any other
     * code, or a result other than RESULT_OK, leaves this page open.
     */
    private final static int RegisterPageCode = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PageRegister sets RESULT_OK only after a successful registration, which has already
        // saved the new user, so nothing is left to sign in.
        if(requestCode == RegisterPageCode && resultCode == RESULT_OK){
            finish();
        }
    }

    private void initView(){
        ((TextView)findViewById(R.id.navigation_title)).setText(TAG);
        kmgSoftKeyboard.ClickHideKeyBoard(this, findViewById(R.id.mainWrap));
    }

    public void SignIn(View v) {
        // Both fields are trimmed before the empty checks, so "  " counts as empty and leading or
        // trailing spaces are never sent.
        final String accountStr = ((EditText) findViewById(R.id.input_email)).getText().toString().trim();
        final String passwordStr = ((EditText) findViewById(R.id.input_password)).getText().toString().trim();
        if (accountStr.isEmpty()) {
            // The empty Runnable means closing the alert does nothing further; the method returns
            // before any network work starts.
            kmgAlert.ShowAlertView(
                    "Invalid Email address",
                    "Please enter your email address.",
                    this,
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    }
            );
            return;
        } else if (passwordStr.isEmpty()) {
            kmgAlert.ShowAlertView(
                    "Invalid Password",
                    "Please enter your password.",
                    this,
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    }
            );
            return;
        }
        // The Black mask covers the screen while the request runs; both paths below dismiss it on
        // the main thread.
        SVProgressHUD.showWithProgress(this, "Login ...", SVProgressHUD.SVProgressHUDMaskType.Black);
        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {

                // Attaches a message queue to the worker thread before any work runs on it.
                Looper.prepare();
                try{
                    Rpc.FrontUserInfo frontUserInfo = Rpc.GetDefaultClient().UserLoginWithUsernameV8(
                            ApplicationInit.GetClientRequestContext(), accountStr, passwordStr
                    );
                    // A null reply still counts as success below: the page closes and the
                    // previously stored info is kept.
                    if( frontUserInfo != null ) {
                        ApplicationInit.SaveFrontUserInfo(frontUserInfo);
                    }
                    kmgThread.RunOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            SVProgressHUD.dismiss(PageLogin.this);
                            SVProgressHUD.showSuccessWithStatus(PageLogin.this, "Login Success.");
                            finish();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    // getMessage may be null, hence the null checks before the substring matches.
                    final String msg = e.getMessage();
                    kmgThread.RunOnMainThread(new Runnable() {

                        @Override
                        public void run() {
                            SVProgressHUD.dismiss(PageLogin.this);
                            // The two Chinese fragments are matched against the server's error
                            // text: the first maps to the wrong-password alert, the second to the
                            // unknown-account alert.
                            if (msg != null && msg.contains("密码错误")) {
                                kmgAlert.ShowAlertView(
                                        "Invalid Password",
                                        "Sorry, your password invalid, please try another.",
                                        PageLogin.this,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        }
                                );
                            }else if (msg != null && msg.contains("账号不存在")) {
                                kmgAlert.ShowAlertView(
                                        "Invalid Email Address",
                                        "Sorry, your email address was not exist.",
                                        PageLogin.this,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        }
                                );
                            } else {
                                // Any other failure shows the raw message under a generic title.
                                kmgAlert.ShowAlertView(
                                        "Prompt",
                                        msg,
                                        PageLogin.this,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        }
                                );
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Using startActivityForResult rather than startActivity is what lets onActivityResult see the
     * registration outcome.
     */
    public void ToRegister(View v){
        Intent intent = new Intent(this,PageRegister.class);
        startActivityForResult(intent,RegisterPageCode);
    }

    public void Back(View v){
        finish();
    }

}
