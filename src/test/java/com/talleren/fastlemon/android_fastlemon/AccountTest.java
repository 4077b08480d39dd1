/*
 * Tests the Account tab of `MainActivity` and the pages its rows open — sign in, sign up, user
 * page, data remaining, daily gift, feedback and get free — under Robolectric, against the server
 * `AppTestBase` starts. Each test starts the app, clicks rows by adapter position, opens the
 * activity the click started with `open`, and checks dialogs with `see`. `text` and `see` flatten
 * visible `TextView`s into strings where each text is followed by `|`. Server state is set up or
 * changed directly through `Rpc.GetDefaultClient()`, so the tests also check that the UI reflects
 * changes made outside it.
 */
package com.talleren.fastlemon.android_fastlemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Scanner;

import Rpc.Rpc;
import github.com.bronze1man.kmg.kmgVpnV2.UiInterfaceAndroid;
import util.IabHelper;

/** The Account tab and the pages its rows open, from PageSplash on, against the API stand-in. */
public class AccountTest extends AppTestBase {
    /**
     * The current `MainActivity` controller, replaced by `account` and `startApp`. `row` reads its
     * list, and the sign-in test pauses and resumes it.
     */
    private ActivityController<MainActivity> mc;

    @Test
    public void accountTabListsRowsForNewUser() {
        account();
        // Each entry is `text(row(i))`. An empty string is a row whose views show no visible text;
        // the gift row includes its button's `Get`.
        String[] want = {"Sign Up/Sign In|", "Data Remaining|", "", "Daily Gift|Get|", "Get Free|", "", "Feedback|"};
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], text(row(i)));
        }
        // Seven items, so no rows exist beyond those checked above.
        assertEquals(7, ((RecyclerView) mc.get().findViewById(R.id.listView)).getAdapter().getItemCount());
        assertTrue(row(3).findViewById(R.id.button_gift).isEnabled());
        // Green dot only on Feedback: a new account has not read its feedback.
        assertEquals(View.VISIBLE, row(6).findViewById(R.id.cell_new).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.cell_new).getVisibility());
    }

    @Test
    public void signInSavesUserClosesPageAndTabShowsName() throws Exception {
        MainActivity m = account();
        // The `nanoTime` suffix gives a unique email, so registration never collides with an
        // earlier one.
        String mail = "in" + System.nanoTime() + "@fl.io";
        // Registered through the API first so the UI only has to sign in; the returned `Id` is
        // what the app must save.
        String id = Rpc.GetDefaultClient().UserRegisterWithUsernameV8(new Rpc.ClientRequestContext(), mail, "pw1", "").Id;
        row(0).performClick();
        PageLogin p = open(m, PageLogin.class);
        ((EditText) p.findViewById(R.id.input_email)).setText(mail);
        ((EditText) p.findViewById(R.id.input_password)).setText("pw1");
        tap(p, "Sign In");
        see("✓ Login Success.|");
        assertTrue(p.isFinishing());
        assertEquals(id, ApplicationInit.GetFrontUserInfo().Id);
        // Pausing and resuming makes the tab rebuild its rows from the saved user, so row 0 now
        // shows the email.
        mc.pause().resume();
        assertEquals(mail + "|", text(row(0)));
    }

    @Test
    public void signInAlertsForEmptyFieldsAndServerErrorsAndBackCloses() throws Exception {
        MainActivity m = account();
        String mail = "in" + System.nanoTime() + "@fl.io";
        Rpc.GetDefaultClient().UserRegisterWithUsernameV8(new Rpc.ClientRequestContext(), mail, "pw1", "");
        row(0).performClick();
        PageLogin p = open(m, PageLogin.class);
        EditText email = p.findViewById(R.id.input_email), pw = p.findViewById(R.id.input_password);
        tap(p, "Sign In");
        // The sequence checks precedence: empty email, then empty password, then wrong password,
        // then unknown email, then a network failure.
        see("Invalid Email address|Please enter your email address.|OK|");
        email.setText(mail);
        tap(p, "Sign In");
        see("Invalid Password|Please enter your password.|OK|");
        pw.setText("wrong");
        tap(p, "Sign In");
        see("Invalid Password|Sorry, your password invalid, please try another.|OK|");
        email.setText("no" + mail);
        tap(p, "Sign In");
        see("Invalid Email Address|Sorry, your email address was not exist.|OK|");
        // With the client pointed at a port nothing listens on, the next sign-in fails with
        // `Connection refused`, shown in a `Prompt` dialog.
        Rpc.ConfigDefaultClient("http://127.0.0.1:" + closedPort() + "/ClientApi", "k");
        tap(p, "Sign In");
        see("Prompt|Connection refused|OK|");
        assertFalse(p.isFinishing());
        // None of the failed attempts replaced the device account, which has no `Username`.
        assertNull(ApplicationInit.GetFrontUserInfo().Username);
        tap(p, "Back");
        assertTrue(p.isFinishing());
    }

    @Test
    public void signUpFromSignInSavesNewUserAndClosesBoth() throws Exception {
        MainActivity m = account();
        row(0).performClick();
        PageLogin p = open(m, PageLogin.class);
        tap(p, "Sign Up");
        PageRegister r = open(p, PageRegister.class);
        String mail = "up" + System.nanoTime() + "@fl.io";
        ((EditText) r.findViewById(R.id.input_email)).setText(mail);
        ((EditText) r.findViewById(R.id.input_password)).setText("pw1");
        ((EditText) r.findViewById(R.id.input_re_password)).setText("pw1");
        tap(r, "Sign Up");
        see("✓ Register Success.|");
        assertTrue(r.isFinishing());
        Rpc.FrontUserInfo saved = ApplicationInit.GetFrontUserInfo();
        assertEquals(mail, saved.Username);
        // Logging in with the new credentials returns the saved `Id`, which shows the registration
        // reached the server.
        assertEquals(saved.Id, Rpc.GetDefaultClient().UserLoginWithUsernameV8(new Rpc.ClientRequestContext(), mail, "pw1").Id);
        // Delivering `PageRegister`'s result to `PageLogin` makes it finish too, which closes both
        // pages.
        shadowOf(p).receiveResult(r.getIntent(), shadowOf(r).getResultCode(), null);
        assertTrue(p.isFinishing());
    }

    @Test
    public void signUpMessagesForBadInputAndTakenName() throws Exception {
        MainActivity m = account();
        String taken = "up" + System.nanoTime() + "@fl.io";
        Rpc.GetDefaultClient().UserRegisterWithUsernameV8(new Rpc.ClientRequestContext(), taken, "pw", "");
        row(0).performClick();
        PageLogin p = open(m, PageLogin.class);
        tap(p, "Sign Up");
        PageRegister r = open(p, PageRegister.class);
        EditText email = r.findViewById(R.id.input_email), pw = r.findViewById(R.id.input_password),
                re = r.findViewById(R.id.input_re_password);
        // Each case is email, password, re-entered password and expected message. The order checks
        // precedence: empty email, empty password, mismatch, invalid email format, then an email
        // already used. The double space matches the app's text exactly.
        String[][] cases = {{"", "", "", "Please enter your email address."},
                {"bad", "", "", "Please enter your password."},
                {"bad", "a", "b", "Sorry, re-entered  password cannot match."},
                {"bad", "a", "a", "Sorry, your email invalid, please try another."},
                {taken, "a", "a", "Sorry, your email address has been used."}};
        for (String[] c : cases) {
            email.setText(c[0]);
            pw.setText(c[1]);
            re.setText(c[2]);
            tap(r, "Sign Up");
            see("✕ " + c[3] + "|");
        }
        assertFalse(r.isFinishing());
        assertNull(ApplicationInit.GetFrontUserInfo().Username);
    }

    @Test
    public void userPageShowsVersionAndSignOutDisconnectsAndRestoresDeviceAccount() throws Exception {
        mc = startApp();
        MainActivity m = mc.get();
        // The device account's `Id` is kept so the test can check that signing out restores it.
        String device = ApplicationInit.GetFrontUserInfo().Id, mail = "out" + System.nanoTime() + "@fl.io";
        // Signed in (saved as PageLogin saves it), then Connect on Home.
        ApplicationInit.SaveFrontUserInfo(Rpc.GetDefaultClient().UserRegisterWithUsernameV8(new Rpc.ClientRequestContext(), mail, "pw", ""));
        m.findViewById(R.id.button_connect).performClick();
        // Waits until Connect has left the `DisConnected` status, so that signing out has a
        // connection to end.
        waitFor(() -> !"DisConnected".equals(UiInterfaceAndroid.GetCurrentStatus()));
        m.findViewById(R.id.tab_menu_shop_ll).performClick();
        assertEquals(mail + "|", text(row(0)));
        row(0).performClick();
        PageUser u = open(m, PageUser.class);
        assertEquals("Ver 1.0|", text(u.findViewById(R.id.version)));
        tap(u, "Sign Out");
        see("Confirm Quit|After signing out, you cannot use any data in your account.Sign in again to use it.|OK|");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        see("✓ Sign out success.|");
        assertTrue(u.isFinishing());
        // Signing out returns the status to `DisConnected` and restores the device account: same
        // `Id`, no `Username`.
        assertEquals("DisConnected", UiInterfaceAndroid.GetCurrentStatus());
        Rpc.FrontUserInfo now = ApplicationInit.GetFrontUserInfo();
        assertEquals(device, now.Id);
        assertNull(now.Username);
    }

    @Test
    public void dataRemainingShowsNoPremiumThenReloadedLines() throws Exception {
        MainActivity m = account();
        row(1).performClick();
        PageDataRemain d = open(m, PageDataRemain.class);
        waitFor(() -> true);
        assertEquals("Back|Data Remaining|You have no FastLemon Premium.|", text(d.findViewById(android.R.id.content)));
        tap(d, "Back");
        assertTrue(d.isFinishing());
        // Both plans paid through the Store tab; the gift taken on the server only (as from another
        // device), so the page must reload to see it.
        IabHelper.SetPaidForTest(true);
        for (String p : new String[]{"month30", "limitless30"}) {
            // Captured on each pass, so the wait is for the toast of this purchase and not the
            // previous one.
            int shown = ShadowToast.shownToastCount();
            tapProduct(m, "fastlemon://com.tkdb.fastlemon." + p);
            waitFor(() -> ShadowToast.shownToastCount() > shown);
            assertEquals("Purchase success.", ShadowToast.getTextOfLatestToast());
        }
        // The gift is taken through the API, so only a reload of the page can show it.
        Rpc.GetDefaultClient().CheckInApiV8(ApplicationInit.GetClientRequestContext());
        m.findViewById(R.id.tab_menu_shop_ll).performClick();
        row(1).performClick();
        PageDataRemain d2 = open(m, PageDataRemain.class);
        waitFor(() -> text(d2.findViewById(android.R.id.content)).contains("data usage"));
        Rpc.FrontUserInfo saved = ApplicationInit.GetFrontUserInfo();
        // `10L << 20` = 10,485,760 bytes, the 10 MB gift.
        assertEquals(10L << 20, (long) saved.DataTransferForever);
        String ymd = new SimpleDateFormat("yyyy-MM-dd").format(saved.MonthPayEndTime);
        // The expected lines are the 10 MB, the 50GB month plan and the limitless plan. The
        // assertion expects the limitless line to print the same day as `MonthPayEndTime`.
        assertEquals("Back|Data Remaining|You have 10MB data usage|50GB valid until " + ymd + "|Valid until " + ymd + " limitless|",
                text(d2.findViewById(android.R.id.content)));
    }

    @Test
    public void dataRemainingShowsServerError() {
        MainActivity m = account();
        Rpc.FrontUserInfo u = ApplicationInit.GetFrontUserInfo();
        // A wrong `Sk` makes the server reject the request; the page shows the server's error text
        // verbatim after `✕`.
        u.Sk = "stale";
        ApplicationInit.SaveFrontUserInfo(u);
        row(1).performClick();
        open(m, PageDataRemain.class);
        see("✕ 密码错误|");
    }

    @Test
    public void dailyGiftCreditsTenMbAndDisablesButton() throws Exception {
        account();
        row(3).findViewById(R.id.button_gift).performClick();
        see("Get Gift|Oh, you have got 10MB data successfully.|OK|");
        assertEquals(10L << 20, (long) ApplicationInit.GetFrontUserInfo().DataTransferForever);
        // Checks both the saved copy and the server's copy of the credit.
        assertEquals(10L << 20, (long) Rpc.GetDefaultClient().GetFrontUserInfoV8(ApplicationInit.GetClientRequestContext()).DataTransferForever);
        Button b = row(3).findViewById(R.id.button_gift);
        assertEquals("Preparing", b.getText().toString());
        assertFalse(b.isEnabled());
    }

    @Test
    public void dailyGiftTakenElsewhereTodayShowsRefusal() throws Exception {
        account();
        // Taking today's gift through the API first makes the UI's check-in come back refused.
        Rpc.GetDefaultClient().CheckInApiV8(ApplicationInit.GetClientRequestContext());
        row(3).findViewById(R.id.button_gift).performClick();
        see("Prompt|You have already got today's gift, please come back tomorrow.|OK|");
    }

    @Test
    public void feedbackLoadsUsersPageAndSendsMessage() throws Exception {
        MainActivity m = account();
        row(6).performClick();
        PageFeedback f = open(m, PageFeedback.class);
        WebView w = f.findViewById(R.id.webView);
        String url = shadowOf(w).getLastLoadedUrl();
        // The page URL carries the user's `Id`, so it loads this user's feedback.
        assertTrue(url.endsWith("&UserId=" + ApplicationInit.GetFrontUserInfo().Id));
        tap(f, "Send");
        // An empty message is rejected locally, before any request is sent.
        see("ⓘ Please input some content.|");
        EditText in = f.findViewById(R.id.input_message);
        String msg = "Slow in Tokyo " + System.nanoTime();
        in.setText(msg);
        tap(f, "Send");
        see("✓ Send success.|");
        assertEquals("", in.getText().toString());
        // On success the input is cleared and the `WebView` reloaded exactly once.
        assertEquals(1, shadowOf(w).getReloadInvocations());
        // Fetches the feedback page again and reads the whole stream (delimiter `\A`) to confirm
        // the server stored the message.
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains(msg));
    }

    @Test
    public void getFreeOpensMarketElseWebElseSaysNoGooglePlay() {
        MainActivity m = account();
        row(4).performClick();
        see("ⓘ Sorry, you don't have Google Play.|");
        assertNull(shadowOf(m).getNextStartedActivity());
        for (String link : new String[]{"https://play.google.com/store/apps/details?id=com.talleren.fastlemon.android_free",
                "market://details?id=com.talleren.fastlemon.android_free"}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = "com.android.vending";
            ri.activityInfo.name = "com.android.vending.Store";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), ri);
            row(4).performClick();
            assertEquals(link, shadowOf(m).getNextStartedActivity().getDataString());
        }
    }

    /** Starts the app and opens the Account tab. */
    private MainActivity account() {
        mc = startApp();
        mc.get().findViewById(R.id.tab_menu_shop_ll).performClick();
        // Returns at once: the condition already holds, so no looper pass runs.
        waitFor(() -> true);
        return mc.get();
    }

    /** Lays out the Account list and returns row i. */
    private View row(int i) {
        RecyclerView rv = mc.get().findViewById(R.id.listView);
        // A fixed 480×2000 measure and layout make the `RecyclerView` bind its holders. Without
        // it, `findViewHolderForAdapterPosition` returns null.
        rv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Builds the activity `from` started, checking its class. */
    private static <T extends Activity> T open(Activity from, Class<T> c) {
        // `getNextStartedActivity` consumes the intent, so each started activity can be opened
        // only once.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Clicks the last view showing s (buttons follow the title). */
    private static void tap(Activity a, String s) {
        ArrayList<View> l = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT);
        // `findViewsWithText` matches text containing `s`, ignoring case, so a title such as "Sign
        // In" can also match. The last match is the button.
        l.get(l.size() - 1).performClick();
    }

    /** Visible texts under v (null: the latest dialog), each followed by "|". */
    private static String text(View v) {
        if (v == null) {
            v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        }
        // A view that is not visible contributes "", and so do all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        // Depth-first, in child order. Views that are neither `TextView` nor `ViewGroup` add
        // nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** Waits until the latest dialog shows s. */
    private static void see(String s) {
        try {
            waitFor(() -> ShadowDialog.getLatestDialog() != null && s.equals(text(null)));
        } catch (AssertionError e) {
            // Runs only after a timeout, so the failure shows the actual dialog text, or null,
            // instead of "timed out".
            assertEquals(s, ShadowDialog.getLatestDialog() == null ? null : text(null));
        }
    }
}
