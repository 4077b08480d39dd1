package com.talleren.fastlemon.android_fastlemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.talleren.fastlemon.android_fastlemon.Config.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import fastCat.fcVpnAccount.ApiServer;
import util.IabHelper;

/** Starts the API server stand-in on a free loopback port and gives each test its own device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so the count runs across tests in one JVM; together with nanoTime it gives each test
     * a fresh ANDROID_ID and so a new device account.
     */
    private static int deviceCounter;
    protected Application app;
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @Before
    public void startApiServer() {
        // Port 0 lets the server take a free port. The address is set before any app code starts.
        System.setProperty("fastlemon.apiAddrList", "127.0.0.1:" + ApiServer.Start(0));
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                "device" + System.nanoTime() + "-" + (++deviceCounter));
    }

    /** Billing back to unpaid; the main screens left open are paused, as leaving the app would, so their listeners end with the test. */
    @After
    public void leaveApp() {
        // Resets billing so a purchase in one test does not carry into the next.
        IabHelper.SetPaidForTest(false);
        for (ActivityController<MainActivity> main : opened) {
            main.pause();
        }
    }

    /** Runs the main looper until cond holds; background threads go on meanwhile. */
    public static void waitFor(BooleanSupplier cond) {
        // Counted in real sleeps: Robolectric's clock stands still unless a test moves it.
        for (int i = 0; !cond.getAsBoolean(); i++) {
            // 3000 rounds of 5 ms sleeps is about 15 s, plus the time spent idling the looper.
            if (i > 3000) {
                throw new AssertionError("timed out");
            }
            // Runs queued main-thread work, so UI updates posted from background threads land.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A loopback port nothing listens on. */
    protected static int closedPort() throws IOException {
        // The port is free again after close; nothing listens unless something takes it meanwhile.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Opens the Store tab as a user would and taps url, or (null) the 1 GB product link of the served page. */
    protected static void tapProduct(MainActivity main, String url) throws Exception {
        main.findViewById(R.id.tab_menu_welfare_ll).performClick();
        WebView wv = main.getFragmentManager().findFragmentByTag("StorePage").getView().findViewById(R.id.webView);
        assertEquals(Config.GetStorePageUrl(), shadowOf(wv).getLastLoadedUrl());
        if (url == null) {
            String page = new Scanner(new URL(Config.GetStorePageUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
            Matcher m = Pattern.compile("fastlemon://[\\w.]+data1gb").matcher(page);
            assertTrue(m.find());
            url = m.group();
        }
        // True means the app handled the link itself instead of loading it.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
    }

    /** Launches PageSplash as the launcher would, permission granted, and opens MainActivity. */
    protected ActivityController<MainActivity> startApp() {
        // Granted before launch, so the splash never asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final ActivityController<PageSplash> splash = Robolectric.buildActivity(PageSplash.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Its own jump finishes it; an activity a late thread of an earlier test starts doesn't.
        waitFor(() -> splash.get().isFinishing());
        Intent intent = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        opened.add(main);
        // Runs work posted during setup before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
