/*
 * Sign-up screen: SignUp validates the form on the main thread, then calls the register RPC on a
 * worker thread and saves the returned user info. On success it sets RESULT_OK and closes; the
 * sign-in page that opened it uses that result to close itself too. A failure dismisses the
 * progress overlay and shows either a fixed message for an address already in use or the server's
 * own text.
 */
package com.talleren.fastlemon.android_fastlemon;

import Rpc.Rpc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.kmgAndroid.kmgSoftKeyboard;
import com.kmgAndroid.kmgString;
import com.kmgAndroid.kmgThread;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;

public class PageRegister extends Activity{
    private static final String TAG = "Sign Up";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initView();
    }

    private void initView(){
        ((TextView)findViewById(R.id.navigation_title)).setText(TAG);
        kmgSoftKeyboard.ClickHideKeyBoard(this,findViewById(R.id.mainWrap));
    }

    public void Back(View v){
        finish();
    }

    public void SignUp(View v) {
        final String accountStr = ((EditText) findViewById(R.id.input_email)).getText().toString().trim();
        final String passwordStr = ((EditText) findViewById(R.id.input_password)).getText().toString().trim();
        // Trimmed like the password, so " abc" and "abc" match; it is only compared, never sent.
        String rePasswordStr = ((EditText) findViewById(R.id.input_re_password)).getText().toString().trim();

        // Checks run in order and stop at the first failure: empty email, empty password,
        // mismatched passwords, then email format, so an empty email never reaches the format
        // check.
        if (accountStr.isEmpty()) {
            SVProgressHUD.showErrorWithStatus(this, "Please enter your email address.");
            return;
        } else if (passwordStr.isEmpty()) {
            SVProgressHUD.showErrorWithStatus(this, "Please enter your password.");
            return;
        } else if (!kmgString.IsEqual(passwordStr, rePasswordStr)) {
            SVProgressHUD.showErrorWithStatus(this, "Sorry, re-entered  password cannot match.");
            return;
        } else if (!kmgString.IsEmailValid(accountStr)) {
            SVProgressHUD.showErrorWithStatus(this, "Sorry, your email invalid, please try another.");
            return;
        } else {
            SVProgressHUD.showWithProgress(this, "Loading...", SVProgressHUD.SVProgressHUDMaskType.Black);
            kmgThread.RunOnAsyncThread(new Runnable() {
                @Override
                public void run() {

                    Looper.prepare();
                    try {
                        // The final argument is passed as an empty string.
                        Rpc.FrontUserInfo frontUserInfo = Rpc.GetDefaultClient().UserRegisterWithUsernameV8(
                                ApplicationInit.GetClientRequestContext(),
                                accountStr,
                                passwordStr,
                                ""
                        );
                        if(frontUserInfo != null){
                            ApplicationInit.SaveFrontUserInfo(frontUserInfo);
                        }
                        kmgThread.RunOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                SVProgressHUD.showSuccessWithStatus(PageRegister.this, "Register Success.");
                                // No Intent is returned; only the result code matters to the
                                // caller.
                                setResult(RESULT_OK,null);
                                finish();
                            }
                        });
                    } catch (Exception e) {
                        // getMessage may be null; the null check below sends that case to the else
                        // branch.
                        final String msg = e.getMessage();
                        kmgThread.RunOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Matches the server's text for a username that already exists and
                                // replaces it with an English message.
                                if (msg != null && msg.contains("用户名已存在")) {
                                    SVProgressHUD.dismiss(PageRegister.this);
                                    SVProgressHUD.showErrorWithStatus(PageRegister.this, "Sorry, your email address has been used.");
                                } else {
                                    SVProgressHUD.dismiss(PageRegister.this);
                                    SVProgressHUD.showErrorWithStatus(PageRegister.this, msg);
                                }
                            }
                        });
                    }
                }
            });

        }

    }
}
