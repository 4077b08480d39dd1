/*
 * Robolectric tests of in-app purchases through the store page. IabHelper.SetPaidForTest chooses
 * whether a purchase is paid. A paid one must raise the server's DataTransferForever by one GB,
 * and the saved user's copy must match. An unpaid purchase or an unknown product must leave the
 * value unchanged, and a paid purchase left when the app closes is credited at the next start.
 */
package com.talleren.fastlemon.android_fastlemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import Rpc.Rpc;
import util.IabHelper;

public class StoreTest extends AppTestBase {
    /**
     * 1,073,741,824 bytes, the amount each paid purchase here adds.
     */
    private static final long GB = 1024L * 1024 * 1024;

    private static long serverForever() throws Exception {
        // Asks the server rather than the saved copy, so the credit is checked where it is kept.
        return Rpc.GetDefaultClient().GetFrontUserInfoV8(ApplicationInit.GetClientRequestContext()).DataTransferForever;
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
        // No toast at all, not even a failure one.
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
        // The dialog shown by the tap, taken before finish so the test can wait for it to close.
        Dialog hud = ShadowDialog.getLatestDialog();
        main.finish();
        waitFor(() -> !hud.isShowing());
        // Closing the app left the purchase uncredited.
        assertEquals(before, serverForever());

        startApp();
        waitFor(() -> "Purchase success.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + GB, serverForever());
        assertEquals(before + GB, (long) ApplicationInit.GetFrontUserInfo().DataTransferForever);
    }
}
