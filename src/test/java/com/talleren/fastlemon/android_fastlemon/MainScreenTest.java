/*
 * Robolectric tests that drive the main screen by clicks: tab switching, the home data line, the
 * server list, the connect button through the VPN permission activity and service, and the dialogs
 * for server errors. The core and the account reload answer off the main thread, so checks either
 * idle the main looper or wait on a condition. allowVpn plays the system's consent step and keeps
 * the service it builds. The @After method clears the server-error property and disconnects, so a
 * test's connection state doesn't carry into the next one.
 */
package com.talleren.fastlemon.android_fastlemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kmgAndroid.kmgCache;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import Rpc.Rpc;
import github.com.bronze1man.kmg.kmgVpnV2.AndroidGenerated__GoMobileRpc;
import github.com.bronze1man.kmg.kmgVpnV2.LayerVpnSyscallActivity;
import github.com.bronze1man.kmg.kmgVpnV2.LayerVpnSyscallAndroidService;
import github.com.bronze1man.kmg.kmgVpnV2.UiInterfaceAndroid;
import snail.SnailAarMain.SnailAar.SnailAar;

@Config(shadows = {DeviceShadows.TunBuilder.class, DeviceShadows.SocketFd.class})
public class MainScreenTest extends AppTestBase {
    // Set by each test from startApp(). text() and clickTab() read it, so they must not run before
    // it is set.
    private MainActivity main;
    private LayerVpnSyscallAndroidService service;

    @After
    public void disconnect() {
        // vpnErrorsGiveTheirDialogs sets this property, and clearing it keeps the forced error out
        // of the next test's connects.
        System.clearProperty("fastlemon.vpnServerError");
        UiInterfaceAndroid.DisConnect();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void clickTab(int id) {
        main.findViewById(id).performClick();
        // Runs the work the click posted to the main looper, such as the fragment switch, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system: the user allows the VPN and Android starts the service. */
    private ActivityController<LayerVpnSyscallActivity> allowVpn(int result) {
        Intent[] ask = new Intent[1];
        // The array has one slot because the lambda can't assign a local. Each poll takes the next
        // started activity off the queue, so other activities, and intents without a component,
        // are passed over until the permission activity turns up.
        waitFor(() -> (ask[0] = shadowOf(app).getNextStartedActivity()) != null && ask[0].getComponent() != null
                && ask[0].getComponent().getClassName().equals(LayerVpnSyscallActivity.class.getName()));
        ActivityController<LayerVpnSyscallActivity> vpn = Robolectric.buildActivity(LayerVpnSyscallActivity.class, ask[0]).setup();
        // Answers the request the activity made with startActivityForResult, standing in for the
        // system consent dialog, with the given result code.
        shadowOf(vpn.get()).receiveResult(shadowOf(vpn.get()).getNextStartedActivityForResult().intent, result, null);
        if (result == Activity.RESULT_OK) {
            // On consent the activity starts the service; building it from that started intent and
            // calling create() runs its onCreate. On refusal nothing is built and service stays
            // null.
            service = Robolectric.buildService(LayerVpnSyscallAndroidService.class, shadowOf(app).getNextStartedService()).create().get();
        }
        return vpn;
    }

    @Test
    public void tabsSwitchFragmentsAndSelectedStates() {
        main = startApp().get();
        // Each row holds a tab's clickable layout, its label and its underline, paired by index
        // with a fragment tag in shown.
        int[][] tabs = {{R.id.tab_menu_welfare_ll, R.id.tab_menu_welfare_tv, R.id.tab_menu_line2_ll},
                {R.id.tab_menu_shop_ll, R.id.tab_menu_shop_tv, R.id.tab_menu_line3_ll},
                {R.id.tab_menu_home_ll, R.id.tab_menu_home_tv, R.id.tab_menu_line1_ll}};
        String[] shown = {"StorePage", "AccountPage", "HomePage"};
        for (int t = 0; t < tabs.length; t++) {
            clickTab(tabs[t][0]);
            for (int o = 0; o < tabs.length; o++) {
                // After clicking tab t, exactly one fragment is visible and only that tab's label
                // and underline are selected. For example, t = 1 shows AccountPage and hides
                // StorePage and HomePage.
                assertEquals(o != t, main.getFragmentManager().findFragmentByTag(shown[o]).isHidden());
                assertEquals(o == t, main.findViewById(tabs[o][1]).isSelected());
                assertEquals(o == t, main.findViewById(tabs[o][2]).isSelected());
            }
        }
    }

    @Test
    public void homeShowsServerAndDataLineWithLaterPlanWinning() {
        main = startApp().get();
        assertEquals("the Fastest", text(R.id.homeCountryTextView));
        assertTrue(main.findViewById(R.id.fastestMainWrap).isSelected());
        assertEquals("", text(R.id.text_remain_time));

        Rpc.FrontUserInfo user = ApplicationInit.GetFrontUserInfo();
        // 10L << 20 = 10,485,760 bytes, which the home page shows as 10MB.
        user.DataTransferForever = 10L << 20;
        ApplicationInit.SaveFrontUserInfo(user);
        waitFor(() -> text(R.id.text_remain_time).equals("You have 10MB data usage"));

        // 50L << 30 = 53,687,091,200 bytes. With a month plan ending a day from now, the line
        // switches to the month form and the forever data is no longer shown.
        user.DataTransferMonth = 50L << 30;
        user.MonthPayEndTime = new Date(System.currentTimeMillis() + 86400000L);
        ApplicationInit.SaveFrontUserInfo(user);
        waitFor(() -> text(R.id.text_remain_time).startsWith("50GB valid until "));

        // A limitless end time takes over from both, and the line shows only its end date.
        user.ByteLimitlessEndTime = new Date(System.currentTimeMillis() + 86400000L);
        ApplicationInit.SaveFrontUserInfo(user);
        waitFor(() -> text(R.id.text_remain_time).startsWith("Valid until "));
    }

    @Test
    public void reloadEveryMinuteReplacesAccountTheServerNoLongerKnows() throws Exception {
        main = startApp().get();
        Rpc.FrontUserInfo user = ApplicationInit.GetFrontUserInfo();
        String deviceAccount = user.Id;
        Rpc.GetDefaultClient().CheckInApiV8(ApplicationInit.GetClientRequestContext());
        user.Id = "unknown";
        ApplicationInit.SaveFrontUserInfo(user);

        // Moves the main looper's clock a minute ahead so the per-minute reload runs. The test
        // then waits for the saved id to be the device account again and for the data line to read
        // 10MB.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> deviceAccount.equals(ApplicationInit.GetFrontUserInfo().Id));
        waitFor(() -> text(R.id.text_remain_time).equals("You have 10MB data usage"));
    }

    @Test
    public void chooseServerSavesTellsCoreAndReconnects() {
        main = startApp().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.choose_server_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        // A RecyclerView makes view holders only after measure and layout; without these two calls
        // findViewHolderForAdapterPosition gives null.
        list.measure(0, 0);
        list.layout(0, 0, 2000, 300);
        RecyclerView.ViewHolder japan = list.findViewHolderForAdapterPosition(1);
        assertEquals("JP", ((TextView) japan.itemView.findViewById(R.id.country_tv)).getText().toString());
        assertNotNull(((ImageView) japan.itemView.findViewById(R.id.country_iv)).getDrawable());

        // Disconnected: choosing connects.
        japan.itemView.findViewById(R.id.mainWrap).performClick();
        // The choice is saved as the country code JP, while the core's config names the server
        // Japan.
        assertEquals("JP", kmgCache.GetLocalCache(main, "FastLemon", "ChooseServerName"));
        assertFalse(main.findViewById(R.id.fastestMainWrap).isSelected());
        // The click found the VPN down, so it starts a connect that needs consent.
        allowVpn(Activity.RESULT_OK);
        waitFor(() -> "Connected".equals(UiInterfaceAndroid.GetCurrentStatus()));
        assertTrue(SnailAar.SetVpnConfig("id", "sk").contains("\"ServerName\":\"Japan\""));

        // Connected: the Fastest tile disconnects and connects again with the new choice.
        main.findViewById(R.id.fastestMainWrap).performClick();
        assertTrue(main.findViewById(R.id.fastestMainWrap).isSelected());
        allowVpn(Activity.RESULT_OK);
        waitFor(() -> "Connected".equals(UiInterfaceAndroid.GetCurrentStatus()) && text(R.id.button_connect).equals("Disconnect"));
        assertTrue(SnailAar.SetVpnConfig("id", "sk").contains("\"ServerName\":\"the Fastest\""));
    }

    @Test
    public void connectButtonTogglesThroughPermissionServiceAndTun() {
        main = startApp().get();
        // The saved account is one the server no longer knows: the connect uses the one the reload puts in its place.
        Rpc.FrontUserInfo user = ApplicationInit.GetFrontUserInfo();
        String deviceAccount = user.Id;
        user.Id = "unknown";
        ApplicationInit.SaveFrontUserInfo(user);
        Button button = (Button) main.findViewById(R.id.button_connect);
        assertEquals("Connect", button.getText().toString());
        button.performClick();
        waitFor(() -> button.getText().toString().equals("Connecting"));
        ActivityController<LayerVpnSyscallActivity> vpn = allowVpn(Activity.RESULT_OK);
        // The permission activity closes itself once it has passed the result on.
        assertTrue(vpn.get().isFinishing());
        waitFor(() -> button.getText().toString().equals("Disconnect"));
        assertTrue(AndroidGenerated__GoMobileRpc.GetVpnConfigSerializeString().contains("\"Id\":\"" + deviceAccount + "\""));
        assertTrue(main.findViewById(R.id.homeImageView).isSelected());
        // Uptime counts from the connect. Waiting for 1 makes sure the disconnect below resets a
        // non-zero value.
        waitFor(() -> UiInterfaceAndroid.GetUptimeSecond() >= 1);

        button.performClick();
        waitFor(() -> button.getText().toString().equals("Connect"));
        assertEquals("DisConnected", UiInterfaceAndroid.GetCurrentStatus());
        assertEquals(0, UiInterfaceAndroid.GetUptimeSecond());
        // The service stops itself after the disconnect, which may come later than the status
        // change, so this is waited for.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(main.findViewById(R.id.homeImageView).isSelected());
    }

    @Test
    public void permissionActivityChecksPskAndRefusalReachesCoreAsError() {
        // With a wrong psk, the activity finishes at once and never asks the system for consent.
        Intent intent = new Intent(app, LayerVpnSyscallActivity.class).putExtra("psk", "wrong");
        LayerVpnSyscallActivity activity = Robolectric.buildActivity(LayerVpnSyscallActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        main = startApp().get();
        main.findViewById(R.id.button_connect).performClick();
        // Refusing consent means no service is built.
        allowVpn(Activity.RESULT_CANCELED);
        waitFor(() -> ShadowLog.getLogsForTag("info").stream().anyMatch(l -> l.msg.contains("VPN permission refused")));
        waitFor(() -> text(R.id.button_connect).equals("Connect"));
        assertEquals("DisConnected", UiInterfaceAndroid.GetCurrentStatus());
    }

    @Test
    public void vpnErrorsGiveTheirDialogs() {
        main = startApp().get();
        Robolectric.buildService(LayerVpnSyscallAndroidService.class).create();
        String[] errors = {"dial tcp: connect: ENETUNREACH", "read tcp: I/O time out", "您没有流量了",
                "For policy reasons this server is closed.", "handshake failed"};
        // Only three of the five errors end as dialogs with alert_content. ENETUNREACH and
        // handshake failed give none, and the latter is looked for in the info log.
        for (String error : errors) {
            System.setProperty("fastlemon.vpnServerError", error);
            UiInterfaceAndroid.Connect();
            // Each connect must end as DisConnected before the next error is set, so the property
            // change can't reach a connect still under way.
            waitFor(() -> "DisConnected".equals(UiInterfaceAndroid.GetCurrentStatus()));
        }
        // Each error is sorted on its own async thread, so the dialogs may come in any order.
        List<String> shown = new ArrayList<>();
        waitFor(() -> {
            shown.clear();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView content = (TextView) dialog.findViewById(R.id.alert_content);
                if (content != null) {
                    shown.add(content.getText().toString());
                }
            }
            // The log check keeps the wait going until the last error has also been handled.
            return shown.size() == 3 && ShadowLog.getLogsForTag("info").stream().anyMatch(l -> l.msg.contains("handshake failed"));
        });
        // Natural order makes the arrival order irrelevant. Upper case sorts before lower, so For
        // and Sorry come before read.
        shown.sort(null);
        assertEquals(List.of("For policy reasons this server is closed.", "Sorry, your subscription has expired.",
                "read tcp: I/O time out"), shown);
    }
}
