/*
 * Shows how much premium service the user has left: a permanent data balance, a monthly allowance
 * with its end date, and a limitless period. onCreate renders the locally stored user info at
 * once. reloadUserInfo then fetches a fresh copy on a background thread, saves it, and renders
 * again on the main thread, so cached values may show briefly before they update. initView reads
 * only from the store, which is why the save must happen before it is called again.
 */
package com.talleren.fastlemon.android_fastlemon;

import Rpc.Rpc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.kmgAndroid.kmgLog;
import com.kmgAndroid.kmgString;
import com.kmgAndroid.kmgThread;
import com.kmgAndroid.kmgTime;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;

import java.util.Date;

public class PageDataRemain extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_remain);

        initView();
        reloadUserInfo();
    }

    private final static String TAG = "Data Remaining";
    private void reloadUserInfo(){
        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread because the RPC blocks; a null reply leaves both
                    // the stored info and the screen unchanged.
                    Rpc.FrontUserInfo userInfoV8 = Rpc.GetDefaultClient().GetFrontUserInfoV8(ApplicationInit.GetClientRequestContext());
                    if(userInfoV8 != null){
                        ApplicationInit.SaveFrontUserInfo(userInfoV8);
                        kmgThread.RunOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                initView();
                            }
                        });
                    }
                } catch (final Exception e) {
                    // The message is copied into a final local so the main-thread Runnable can
                    // capture it; it may be null.
                    final String msg = e.getMessage();
                    kmgThread.RunOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            SVProgressHUD.showErrorWithStatus(PageDataRemain.this, msg);
                        }
                    });
                }
            }
        });
    }


    private void initView(){
        ((TextView)findViewById(R.id.navigation_title)).setText(TAG);
        // Expects stored info to exist with both end dates set, since the fields below are read
        // without null checks.
        Rpc.FrontUserInfo frontUserInfo = ApplicationInit.GetFrontUserInfo();

        kmgLog.Log("info",frontUserInfo.DataTransferForever,frontUserInfo.MonthPayEndTime,frontUserInfo.Id);
        if(frontUserInfo.DataTransferForever > 0){
            ((TextView)findViewById(R.id.remain_data_text)).setText(
                    String.format("You have %s data usage",
                            kmgString.ByteToUnitString(frontUserInfo.DataTransferForever))
            );
            findViewById(R.id.remain_data_text).setVisibility(View.VISIBLE);
        }
        // Pairs the monthly allowance, DataTransferMonth, with the end date formatted as
        // year-month-day; the line stays hidden once that date has passed.
        if(frontUserInfo.MonthPayEndTime.after(new Date())){
            ((TextView)findViewById(R.id.remain_time_text)).setText(
                    String.format("%s valid until %s",
                            kmgString.ByteToUnitString(frontUserInfo.DataTransferMonth),
                            kmgTime.DateFormat(frontUserInfo.MonthPayEndTime,kmgTime.DateFormatYMD))
            );
            findViewById(R.id.remain_time_text).setVisibility(View.VISIBLE);
        }
        if(frontUserInfo.ByteLimitlessEndTime.after(new Date())){
            ((TextView)findViewById(R.id.remain_limitless_time_text)).setText(
                    String.format("Valid until %s limitless",kmgTime.DateFormat(frontUserInfo.ByteLimitlessEndTime,kmgTime.DateFormatYMD))
            );
            findViewById(R.id.remain_limitless_time_text).setVisibility(View.VISIBLE);
        }
        // Runs only when none of the three branches above applied, for example a
        // DataTransferForever of 0 with both end dates in the past; it reuses remain_time_text,
        // which the monthly branch left untouched in that case.
        if(frontUserInfo.DataTransferForever <= 0
                && !frontUserInfo.MonthPayEndTime.after(new Date())
                && !frontUserInfo.ByteLimitlessEndTime.after(new Date())){
            ((TextView)findViewById(R.id.remain_time_text)).setText("You have no FastLemon Premium.");
            findViewById(R.id.remain_time_text).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it closes the page.
     */
    public void Back(View v){
        finish();
    }
}
