package com.talleren.fastlemon.android_fastlemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;
import com.talleren.fastlemon.android_fastlemon.Config.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import Rpc.Rpc_2;
import util.IabHelper;

public class StoreTest extends AppTestBase {
    private static final long GB = 1024L * 1024 * 1024;

    /** Opens the Store tab as a user would and taps the 1 GB product link of the served page. */
    private WebView tapProduct(MainActivity main, String url) throws Exception {
        main.findViewById(R.id.tab_menu_welfare_ll).performClick();
        WebView wv = main.getFragmentManager().findFragmentByTag("StorePage").getView().findViewById(R.id.webView);
        assertEquals(Config.GetStorePageUrl(), shadowOf(wv).getLastLoadedUrl());
        if (url == null) {
            String page = new Scanner(new URL(Config.GetStorePageUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
            Matcher m = Pattern.compile("fastlemon://[\\w.]+data1gb").matcher(page);
            assertTrue(m.find());
            url = m.group();
        }
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
        return wv;
    }

    private static long serverForever() throws Exception {
        return Rpc_2.GetDefaultClient().GetFrontUserInfoV8(ApplicationInit.GetClientRequestContext()).DataTransferForever;
    }

    @Test
    public void paidPurchaseIsConsumedCreditedAndSaved() throws Exception {
        MainActivity main = startApp().get();
        long before = serverForever();
        IabHelper.SetPaidForTest(true);
        tapProduct(main, null);
        waitFor(() -> "Purchase success.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + GB, serverForever());
        assertEquals(before + GB, (long) ApplicationInit.GetFrontUserInfo().DataTransferForever);
    }

    @Test
    public void unpaidCreditsNothingAndUnknownProductShowsRefusal() throws Exception {
        MainActivity main = startApp().get();
        long before = serverForever();
        IabHelper.SetPaidForTest(false);
        tapProduct(main, null);
        waitFor(() -> ShadowLog.getLogsForTag("info").stream().anyMatch(l -> l.msg.startsWith("purchase fail")));
        assertEquals(before, serverForever());
        assertNull(ShadowToast.getTextOfLatestToast());

        tapProduct(main, "fastlemon://com.tkdb.fastlemon.nosuch");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_content) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Product not found.", ((TextView) d.findViewById(R.id.alert_content)).getText().toString());
        assertEquals(before, serverForever());
    }

    /** A purchase paid while the app closed is consumed and credited at the next billing setup. */
    @Test
    public void leftoverPurchaseIsCreditedAtSetup() throws Exception {
        MainActivity main = startApp().get();
        long before = serverForever();
        IabHelper.SetPaidForTest(true);
        tapProduct(main, null);
        Dialog hud = ShadowDialog.getLatestDialog();
        main.finish();
        waitFor(() -> !hud.isShowing());
        assertEquals(before, serverForever());

        startApp();
        waitFor(() -> "Purchase success.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + GB, serverForever());
        assertEquals(before + GB, (long) ApplicationInit.GetFrontUserInfo().DataTransferForever);
    }
}
