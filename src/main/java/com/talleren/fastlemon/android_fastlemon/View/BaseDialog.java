/*
 * Shows a one-button alert without a title bar, built from the alert_ok layout and filled with the
 * given title and content text. Tapping OK closes the dialog. When a callback is supplied, it runs
 * first, on the click.
 */
package com.talleren.fastlemon.android_fastlemon.View;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talleren.fastlemon.android_fastlemon.R;

public class BaseDialog {

    private static Dialog progressDialog;

    /**
     * The method returns right after show() and does not wait for the tap. If the dialog is closed
     * by the back key or an outside touch, the callback does not run.
     */
    public static void ShowAlertOk(Context context , String title, String content, final Runnable callback){

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_ok);
        final Button yes = (Button) dialog.findViewById(R.id.button_ok);
        TextView alert_title = (TextView) dialog.findViewById(R.id.alert_title);
        alert_title.setText(title);
        TextView alert_content = (TextView) dialog.findViewById(R.id.alert_content);
        alert_content.setText(content);
        if(callback == null){
            yes.setOnClickListener(new View.OnClickListener() {

                @Override

                public void onClick(View v) {
                    dialog.dismiss();
                }

            });
            dialog.show();
        }else{
            yes.setOnClickListener(new View.OnClickListener() {

                @Override

                public void onClick(View v) {
                    // The callback runs before dismiss, so if it throws, the dialog stays open.
                    callback.run();
                    dialog.dismiss();
                }

            });
            dialog.show();
        }
    }
}
