/*
 * Robolectric tests of two library facades and of the device-id rules. The first test checks the
 * SnailAar calls against Config. It then shows that after UiInterfaceAndroid.InitEmpty() a
 * finished connect leaves the main page's button untouched. The second test covers the no-user
 * path back to the splash page and how GetDeviceId picks its value from the phone's device id.
 */
package com.talleren.fastlemon.android_fastlemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;


import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import github.com.bronze1man.kmg.kmgVpnV2.LayerVpnSyscallAndroidService;
import github.com.bronze1man.kmg.kmgVpnV2.UiInterfaceAndroid;
import snail.SnailAarMain.SnailAar.SnailAar;

/**
 * Lets the VPN service run without a tun device, since establish() returns a pipe end.
 */
@Config(shadows = {DeviceShadows.TunBuilder.class, DeviceShadows.SocketFd.class})
public class LibraryTest extends AppTestBase {
    @Test
    public void snailAarFacadeAndEmptyVpnCallbacks() throws Exception {
        MainActivity main = startApp().get();
        SnailAar.HvidnsEnsureInit();
        assertEquals(com.talleren.fastlemon.android_fastlemon.Config.Config.GetApiServer(), SnailAar.HviDnsLookupPartKeyFromCache("ApiAddrList"));
        assertEquals(com.talleren.fastlemon.android_fastlemon.Config.Config.GetApiVersion(), SnailAar.GetCurrentVersion());
        assertTrue(SnailAar.StartClientAesTun());
        assertTrue(SnailAar.GetAreaGeoList().startsWith("[\"the Fastest\""));
        assertTrue(SnailAar.SetVpnConfigByTypeAndReturn("id", "sk", "Japan").contains("\"ServerName\":\"Japan\""));

        // With the empty callbacks the main page hears nothing of a connect.
        Robolectric.buildService(LayerVpnSyscallAndroidService.class).create();
        UiInterfaceAndroid.InitEmpty();
        UiInterfaceAndroid.Connect();
        waitFor(() -> "Connected".equals(UiInterfaceAndroid.GetCurrentStatus()));
        // The sleep and the idle give any UI update posted after the connect a chance to run, so
        // the check that the button still reads Connect means something.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connect", ((Button) main.findViewById(R.id.button_connect)).getText().toString());
        UiInterfaceAndroid.DisConnect();
    }

    @Test
    public void deviceIdRulesAndBackToSplashWithoutUser() {
        PageUser page = Robolectric.buildActivity(PageUser.class).setup().get();
        // With no saved user the call returns null, finishes the page and starts PageSplash.
        assertNull(ApplicationInit.GetFrontUserInfoOrBackToSplash(page));
        assertTrue(page.isFinishing());
        assertEquals(PageSplash.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty phone device id gives a random 39-character id, and the second call returns the
        // same one, so it is kept between calls.
        shadowOf(tm).setDeviceId("");
        String random = ApplicationInit.GetDeviceId();
        assertEquals(39, random.length());
        assertEquals(random, ApplicationInit.GetDeviceId());
        // A non-empty device id wins over the kept random one and is used after the prefix
        // Android.
        shadowOf(tm).setDeviceId("358240051111110");
        assertEquals("Android358240051111110", ApplicationInit.GetDeviceId());
    }
}
