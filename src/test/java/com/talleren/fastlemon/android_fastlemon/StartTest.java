/*
 * Robolectric tests of the app's start. The splash page registers a device account and opens
 * MainActivity, and it asks for READ_PHONE_STATE first when that permission is missing. When the
 * API can't be reached it shows an alert and tries again after OK. The API address comes from the
 * system property fastlemon.apiAddrList, which the last test swaps out and puts back.
 */
package com.talleren.fastlemon.android_fastlemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.kmgAndroid.kmgKvdb;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;
import com.talleren.fastlemon.android_fastlemon.Config.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import Rpc.Rpc;

public class StartTest extends AppTestBase {
    @Test
    public void startRegistersDeviceAccountAndOpensMain() throws Exception {
        MainActivity main = startApp().get();
        Rpc.FrontUserInfo saved = ApplicationInit.GetFrontUserInfo();
        // The id is the same locally and on the server for the same request context, so the
        // account was registered there.
        assertEquals(saved.Id, Rpc.GetDefaultClient().GetFrontUserInfoV8(ApplicationInit.GetClientRequestContext()).Id);
        // A device account starts with no username.
        assertNull(saved.Username);
        // The Go core's DNS record went through the CacheStorager into kmgKvdb and back.
        assertTrue(kmgKvdb.Get("HviDns.ApiAddrList", String.class).contains(Config.GetApiServer()));
        // Config.GetApiServer gives the address list set in the system property.
        assertEquals(System.getProperty("fastlemon.apiAddrList"), Config.GetApiServer());
        assertNotNull(main.findViewById(R.id.button_connect));
    }

    @Test
    public void missingPermissionIsRequestedThenStartGoesOn() {
        ActivityController<PageSplash> splash = Robolectric.buildActivity(PageSplash.class).setup();
        waitFor(() -> shadowOf(splash.get()).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The only activity started so far is the system's permission dialog.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash.get()).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Resuming the splash page after the grant is what the test relies on to make it check the
        // permission again and go on.
        splash.pause().resume();
        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableApiShowsAlertAndRetriesAfterOk() throws Exception {
        String good = System.getProperty("fastlemon.apiAddrList");
        System.setProperty("fastlemon.apiAddrList", "127.0.0.1:" + closedPort());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<PageSplash> splash = Robolectric.buildActivity(PageSplash.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("连接服务器出现问题，请切换网络重新连。", shadowOf(alert).getMessage().toString());
        // While the alert is up, nothing else has been started.
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());

        // The good address goes back before OK, since OK makes the start try again.
        System.setProperty("fastlemon.apiAddrList", good);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        assertNotNull(ApplicationInit.GetFrontUserInfo());
    }
}
