/*
 * Feedback screen: a WebView shows the feedback page from Config, and a text box with a send
 * button posts a new message through the RPC client. Each resume sets up the WebView again,
 * reloads the page and refreshes the stored user info in the background. A send runs on a worker
 * thread and reports back on the main thread; on success it clears the box and reloads the page.
 * onDestroy detaches and destroys the WebView and nulls the field.
 */
package com.talleren.fastlemon.android_fastlemon;

import Rpc.Rpc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.kmgAndroid.kmgSoftKeyboard;
import com.kmgAndroid.kmgThread;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;
import com.talleren.fastlemon.android_fastlemon.Config.Config;

public class PageFeedback extends Activity{

    private final static String TAG = "Feedback";
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup is done in onResume rather than onCreate, so it repeats, and the page reloads,
        // every time the activity returns to the foreground.
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(Config.GetFeedbackPageUrl());
        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The value from this call is discarded; only the fresh fetch below is saved,
                    // and any failure is only printed.
                    ApplicationInit.GetFrontUserInfo();
                    Rpc.FrontUserInfo frontUserInfo = Rpc.GetDefaultClient().GetFrontUserInfoV8(ApplicationInit.GetClientRequestContext());
                    if(frontUserInfo != null){
                        ApplicationInit.SaveFrontUserInfo(frontUserInfo);
                    }
                } catch (final Exception e) {
                   e.printStackTrace();
                }
            }
        });
        kmgSoftKeyboard.ClickHideKeyBoard(this,webView);
    }

    private void initView(){
        ((TextView)findViewById(R.id.navigation_title)).setText(TAG);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read when the button is pressed. An empty message stops here with a hint, but
                // text of only spaces is sent, because nothing is trimmed here as it is on the
                // login page.
                final String message = ((EditText)findViewById(R.id.input_message)).getText().toString();
                if(message.isEmpty()){
                    SVProgressHUD.showInfoWithStatus(PageFeedback.this, "Please input some content.");
                    return;
                }
                kmgThread.RunOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Rpc.ClientRequestContext rc = ApplicationInit.GetClientRequestContext();
                            // Sends the Id and Sk from the request context, the text, and a fixed
                            // "Android" label; any thrown exception, including a server error,
                            // goes to the catch below.
                            Rpc.GetDefaultClient().FrontFeedbackAddFromUser(
                                    rc.Id,
                                    rc.Sk,
                                    message,
                                    "Android"
                            );
                            kmgThread.RunOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    SVProgressHUD.showSuccessWithStatus(PageFeedback.this, "Send success.");
                                    ((EditText)findViewById(R.id.input_message)).setText("");
                                    // Fetches the page again after a successful send.
                                    webView.reload();
                                    kmgSoftKeyboard.hideKeyboard(PageFeedback.this);
                                }
                            });
                        } catch (final Exception e) {
                            e.printStackTrace();
                            // Unlike getMessage, toString includes the exception class name and is
                            // never null.
                            final String msg = e.toString();
                            kmgThread.RunOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    SVProgressHUD.showErrorWithStatus(PageFeedback.this,msg);
                                    kmgSoftKeyboard.hideKeyboard(PageFeedback.this);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Guards against onDestroy running before onResume ever assigned the field.
        if (webView != null) {
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public void Back(View v){
        finish();
    }
}
