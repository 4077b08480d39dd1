// Stand-in for the SVProgressHUD library (com.bigkoo.svprogresshud): a small status dialog per context.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class SVProgressHUD {
    // Mask type is accepted but not drawn.
    public enum SVProgressHUDMaskType { Black }

    private static final Map<Context, Dialog> current = new WeakHashMap<>();
    private static final long STATUS_SHOWN_MS = 2000;

    public static void showWithProgress(Context ctx, String status, SVProgressHUDMaskType mask) {
        // Shows only the status text in a plain dialog, without the progress view the library
        // draws.
        show(ctx, status, "", false);
    }

    public static void showInfoWithStatus(Context ctx, String status) {
        show(ctx, status, "ⓘ ", true);
    }

    public static void showSuccessWithStatus(Context ctx, String status) {
        show(ctx, status, "✓ ", true);
    }

    public static void showErrorWithStatus(Context ctx, String status) {
        show(ctx, status, "✕ ", true);
    }

    public static void dismiss(Context ctx) {
        Dialog d = current.remove(ctx);
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }

    // A status message (cancelable) closes by itself after a short while; the progress form stays until dismiss.
    private static void show(final Context ctx, String status, String prefix, boolean cancelable) {
        dismiss(ctx);
        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            return;
        }
        TextView tv = new TextView(ctx);
        tv.setText(prefix + (status == null ? "" : status));
        tv.setGravity(Gravity.CENTER);
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(tv);
        d.setCancelable(cancelable);
        d.setCanceledOnTouchOutside(cancelable);
        current.put(ctx, d);
        d.show();
        if (cancelable) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (current.get(ctx) == d) {
                        dismiss(ctx);
                    }
                }
            }, STATUS_SHOWN_MS);
        }
    }
}
