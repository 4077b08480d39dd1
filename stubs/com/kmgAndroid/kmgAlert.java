// Stand-in for the kmgAndroid helper library: alert dialogs.
package com.kmgAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

public class kmgAlert {
    // Must be called on the main thread.
    public static void ShowAlertView(String title, String message, Context ctx, final Runnable onOk) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOk != null) {
                            onOk.run();
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    // Must be called off the main thread: shows the alert there and blocks until the button is pressed.
    public static void AlertOkSync(final String message, final String okText, final Activity activity) {
        final CountDownLatch latch = new CountDownLatch(1);
        kmgThread.RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                latch.countDown();
                            }
                        })
                        .show();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
