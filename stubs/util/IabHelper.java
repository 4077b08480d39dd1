// Stand-in for the Play in-app billing helper; it answers unpaid unless a test has called IabHelper.SetPaidForTest(true).
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kmgAndroid.kmgThread;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final int BAD_RESPONSE = -1002; // helper-side error: result without usable purchase data

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    // The store: one Play account per process. Owned (paid, not consumed) purchases by sku.
    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
    // Every purchase made while paid, consumed or not, by token: what the store tells a server that checks one.
    private static final Map<String, Purchase> made = new HashMap<String, Purchase>();
    private static volatile boolean paid = false;

    public static void SetPaidForTest(boolean p) { paid = p; }

    /** True only for a token of a purchase made here while paid, with this developer payload and product. */
    public static boolean IsPaidPurchase(String token, String developerPayload, String sku) {
        Purchase p;
        synchronized (owned) {
            p = made.get(token);
        }
        return p != null && p.getDeveloperPayload().equals(developerPayload) && p.getSku().equals(sku);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean disposed;
    private int pendingRequestCode = -1;
    private OnIabPurchaseFinishedListener pendingListener;

    /**
     * Ignores both arguments, while the public helper keeps the key to verify purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of.");
    }

    /**
     * Always reports success on the main thread without binding to any billing service, unlike the
     * public helper, whose setup can fail.
     */
    public void startSetup(final OnIabSetupFinishedListener l) {
        checkNotDisposed();
        main.post(new Runnable() {
            @Override
            public void run() { l.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")); }
        });
    }

    /**
     * Only sets the flag, while the public helper also unbinds from the billing service.
     */
    public void dispose() {
        disposed = true;
    }

    /**
     * Lists only purchases made in this process while paid, and always reports success.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener l) {
        checkNotDisposed();
        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                synchronized (owned) {
                    for (Purchase p : owned.values()) inv.addPurchase(p);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() { l.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv); }
                });
            }
        });
    }

    /**
     * Unlike the public helper, this never checks that setup finished or that no other async call
     * is running, and it answers from the paid flag instead of opening the store.
     */
    public void launchPurchaseFlow(final Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener l, String extraData) {
        checkNotDisposed();
        synchronized (this) {
            pendingRequestCode = requestCode;
            pendingListener = l;
        }
        final Intent data = new Intent();
        final int resultCode;
        if (paid) {
            Purchase p;
            try {
                String json = new JSONObject()
                        .put("productId", sku)
                        .put("purchaseState", Purchase.PURCHASED)
                        .put("developerPayload", extraData == null ? "" : extraData)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .toString();
                p = new Purchase(json);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            synchronized (owned) {
                owned.put(sku, p);
                made.put(p.getToken(), p);
            }
            resultCode = Activity.RESULT_OK;
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, p.getOriginalJson());
        } else {
            resultCode = Activity.RESULT_CANCELED;
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        // The store's answer arrives like an activity result: later, on the main thread, only to a live activity.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (act.isFinishing() || act.isDestroyed()) return;
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(act, requestCode, resultCode, data);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable c = e.getCause();
                    if (c instanceof RuntimeException) throw (RuntimeException) c;
                    if (c instanceof Error) throw (Error) c;
                    throw new RuntimeException(c);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Makes no signature check, while the public helper verifies the purchase data against the
     * public key.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        checkNotDisposed();
        OnIabPurchaseFinishedListener l;
        synchronized (this) {
            if (requestCode != pendingRequestCode || pendingListener == null) return false;
            l = pendingListener;
            pendingRequestCode = -1;
            pendingListener = null;
        }
        int code = data == null ? BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String json = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (resultCode == Activity.RESULT_OK && code == BILLING_RESPONSE_RESULT_OK && json != null) {
            Purchase p;
            try {
                p = new Purchase(json);
            } catch (Exception e) {
                l.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            l.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
        } else {
            if (code == BILLING_RESPONSE_RESULT_OK) code = BAD_RESPONSE; // never report success without a purchase
            l.onIabPurchaseFinished(new IabResult(code,
                    code == BILLING_RESPONSE_RESULT_USER_CANCELED ? "User canceled." : "Unknown purchase response."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase p, final OnConsumeFinishedListener l) {
        checkNotDisposed();
        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                boolean removed = false;
                synchronized (owned) {
                    Purchase o = owned.get(p.getSku());
                    if (o != null && o.getToken().equals(p.getToken())) {
                        owned.remove(p.getSku());
                        removed = true;
                    }
                }
                final IabResult r = removed
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
                main.post(new Runnable() {
                    @Override
                    public void run() { l.onConsumeFinished(p, r); }
                });
            }
        });
    }
}
