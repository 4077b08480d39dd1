/*
 * Shows the store page in a WebView and turns special links on it into in-app billing purchases.
 * onCreateView starts IabHelper setup, and once setup finishes it queries the inventory and
 * consumes any owned product that the server lists. Tapping a link that contains the product
 * marker asks the server for a developer payload on a background thread, then launches the
 * purchase flow with that payload. The result comes back through onActivityResult and
 * handleActivityResult to purchaseFinishedListener, which consumes the purchase;
 * mConsumeFinishedListener then reports the payload and token to the server and saves the returned
 * user info. iabHelper is shared by all of these callbacks and is set to null in onDestroy, and
 * the listeners check for null before doing any work.
 */
package com.talleren.fastlemon.android_fastlemon;

import Rpc.Rpc;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.kmgAndroid.kmgLog;
import com.kmgAndroid.kmgThread;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;
import com.talleren.fastlemon.android_fastlemon.Config.Config;
import com.talleren.fastlemon.android_fastlemon.View.BaseDialog;

import java.util.ArrayList;
import java.util.List;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

public class BuyFragment extends Fragment {
    private Context mContext;
    private WebView webView;
    private IabHelper iabHelper;
    private static final String Tag = "StorePage";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The helper is built with the hash_key string resource as its key.
        iabHelper = new IabHelper(getActivity(), getString(R.string.hash_key));
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    kmgLog.Log("info", "Problem setting up In-app Billing: " + result);
                }
                if (iabHelper == null) {
                    kmgLog.Log("info", "[onIabSetupFinished] get iabHelper null");
                }
                try {
                    // The inventory query is started inside the setup callback, so it runs only
                    // after setup has finished, whether or not setup succeeded.
                    iabHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (Exception e) {
                    kmgLog.Log("info", "Query crash with Exception :", e.getMessage());
                }
            }
        });

        View rootView = inflater.inflate(R.layout.fragment_buypage, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.loadUrl(Config.GetStorePageUrl());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("com.tkdb.fastlemon")) {
                    String[] buy = url.split("fastlemon://");
                    kmgLog.Log("info", "productId :", buy[1]);
                    purchase(buy[1]);
                }
                // Returning true for every URL means the WebView never navigates by itself, so
                // links without the marker do nothing.
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
        kmgLog.Log("info", Tag, "onDestroy");
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Setting the field to null after disposing makes billing callbacks that arrive later take
        // their "iabHelper is null" branch.
        iabHelper = null;
    }

    private void purchase(final String productId) {
        SVProgressHUD.showWithProgress(getActivity(), "Start build payment...", SVProgressHUD.SVProgressHUDMaskType.Black);
        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The payload returned by the server becomes the purchase's developer payload,
                    // and it is sent back with the token in UserGooglePaymentFinished once the
                    // purchase has been consumed.
                    String payLoad = Rpc.GetDefaultClient().UserRequestGooglePayment(ApplicationInit.GetClientRequestContext(), productId);
                    kmgThread.RunOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            SVProgressHUD.dismiss(getActivity());
                        }
                    });
                    // The HUD is dismissed before the flow is launched, and the launch itself runs
                    // on this background thread. Any exception from either the RPC or the launch
                    // is shown in a dialog.
                    iabHelper.launchPurchaseFlow(getActivity(), productId, MainActivity.PurchaseRequestCode, purchaseFinishedListener, payLoad);
                } catch (Exception e) {
                    final String msg = e.getMessage();
                    kmgThread.RunOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            SVProgressHUD.dismiss(getActivity());
                            BaseDialog.ShowAlertOk(getActivity(), "Prompt", msg, null);

                        }
                    });
                }
            }
        });
    }

    /**
     * Each successful purchase is consumed right away, so the same product can be bought again.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            kmgLog.Log("info", "purchase result", result.getMessage());
            if (iabHelper == null) {
                kmgLog.Log("info", "purchase finish iabHelper is null");
            } else if (result.isFailure()) {
                kmgLog.Log("info", "purchase fail", result.getMessage());
            } else {
                kmgLog.Log("purchase finish listener purchase", purchase.getDeveloperPayload(), purchase.toString());
                consumePurchase(purchase);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        kmgLog.Log("info", "requestCode: ", requestCode, "resultCode: ", resultCode, "data: ", String.valueOf(data));
        // Request codes that the helper does not handle are passed on to the default Fragment
        // handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else
            kmgLog.Log("info", "BuyFragment onActivityResult");
    }

    /**
     * This method is reached from the purchase listener and also from the background inventory
     * loop. For that reason, its failure dialog is posted to the main thread.
     */
    private void consumePurchase(Purchase purchase) {
        try {
            kmgLog.Log("info", "consume purchase", purchase.toString());
            iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (Exception e) {
            final String msg = e.getMessage();
            kmgLog.Log("info", "consume purchase fail", msg);
            kmgThread.RunOnMainThread(new Runnable() {
                @Override
                public void run() {
                    BaseDialog.ShowAlertOk(getActivity(), "Prompt", "comsume fail: " + msg, new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        }
    }

    /**
     * Only a successful consume is reported to the server, and that happens on a background
     * thread. A failed consume is only logged.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase, IabResult result) {
            kmgLog.Log("info", "onConsume finished");
            if (iabHelper != null) {
                if (result.isSuccess()) {
                    kmgLog.Log("info", "consume success");
                    kmgThread.RunOnAsyncThread(new Runnable() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            try {
                                Rpc.FrontUserInfo frontUserInfo = Rpc.GetDefaultClient().UserGooglePaymentFinished(ApplicationInit.GetClientRequestContext(),
                                        purchase.getDeveloperPayload(), purchase.getToken());

                                // A null reply leaves the cached user info as it is, but the
                                // success toast is still shown.
                                if (frontUserInfo != null) {
                                    ApplicationInit.SaveFrontUserInfo(frontUserInfo);
                                }
                                kmgThread.RunOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "Purchase success.", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            } catch (final Exception e) {
                                kmgLog.Log("info", "finish fail", e.getMessage());
                                final String msg = e.getMessage();
                                kmgThread.RunOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "consume fail" + msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    kmgLog.Log("info", "Error while consuming: " + result.getMessage());
                }
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
            kmgLog.Log("info", "Query inventory finished.");

            if (iabHelper == null) {
                kmgLog.Log("info", "Query inventory finished. Android iabHelper is null");
            } else if (result.isFailure()) {
                kmgLog.Log("info", "Query fail ", result);
            } else {
                kmgThread.RunOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        // The list starts empty, so if the product-list RPC fails the loop below
                        // consumes nothing.
                        List<String> products = new ArrayList<String>();
                        try {
                            products = Rpc.GetDefaultClient().GetAllProductList(ApplicationInit.GetClientRequestContext());
                        } catch (Exception e) {
                            kmgLog.Log("info", "get product list from server", e.getMessage());
                        }

                        try {
                            // Consume every owned product so it can be bought again
                            for (String p : products) {
                                kmgLog.Log("info", "Query product list :", p);
                                Purchase purchase = inventory.getPurchase(p);
                                // Only purchases in the PURCHASED state are consumed. Products
                                // with no purchase in the inventory, or with any other state, are
                                // skipped.
                                if (purchase != null && purchase.getPurchaseState() == Purchase.PURCHASED) {
                                    consumePurchase(purchase);
                                }
                            }
                        } catch (Exception e) {
                            kmgLog.Log("info", "get purchase or sku err", e.getMessage());
                        }
                    }
                });
            }
        }
    };

}
