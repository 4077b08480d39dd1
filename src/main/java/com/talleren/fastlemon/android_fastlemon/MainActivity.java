/*
 * Hosts three tab fragments in one container and switches between them by hiding and showing them,
 * not by replacing them. It links HomeFragment's buttons to the VPN engine through
 * UiInterfaceAndroid. Connect, disconnect and reconnect each run on an async thread. The engine
 * reports its status as strings through a callback registered in onCreate. That status is shown on
 * the connect button only while currentFragment is the HomeFragment. Purchase results are routed
 * to the store fragment.
 */
package com.talleren.fastlemon.android_fastlemon;

import Rpc.Rpc;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.kmgAndroid.kmgLog;
import com.kmgAndroid.kmgString;
import com.kmgAndroid.kmgThread;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;
import com.talleren.fastlemon.android_fastlemon.View.BaseDialog;

import weldaNor.SnailAarMain.SnailAar.AndroidGenerated__GoMobileRpc;

import github.com.bronze1man.kmg.kmgVpnV2.UiInterfaceAndroid;

public class MainActivity extends Activity {

    /**
     * onActivityResult forwards a result to the store fragment only when its request code equals
     * this value.
     */
    public static int PurchaseRequestCode = 11011;
    private static final String HomePage = "HomePage";
    private static final String StorePage = "StorePage";
    private static final String AccountPage = "AccountPage";
    /**
     * Tab switching and status updates both depend on this. It is set to the home fragment by
     * initFragments and changed only by showFragmentWithName.
     */
    private Fragment currentFragment;

    /**
     * These must match, character for character, the status strings the engine returns; any other
     * string falls into the default branches below.
     */
    private static final String Connected = "Connected";
    private static final String Connecting = "Connecting";
    private static final String DisConnected = "DisConnected";
    private static final String DisConnecting = "DisConnecting";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //先初始化页面
        initFragments(savedInstanceState);
        initTabView();
        bindTabViewClickEvent();

        // Registered after initFragments, so the first status callback already sees the home
        // fragment as current.
        InitVpnCallBack_MainPage();
        // Pushes the cached credentials once at startup. VpnConnect pushes them again after each
        // reload.
        InitVpnConfig_MainPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        kmgLog.Log("info", "MainActivity onActivityResult");
        // Only purchase results are handled. For any other request code, neither super nor a
        // fragment is called.
        if (requestCode == PurchaseRequestCode) {
            super.onActivityResult(requestCode, resultCode, data);
            BuyFragment fragment = (BuyFragment) getFragmentManager().findFragmentByTag(StorePage);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void initFragments(Bundle savedInstanceState) {
        // After a restore, the FragmentManager has recreated the three fragments under their tags,
        // so they are found rather than made. Home is shown again to match initTabView.
        if (savedInstanceState != null) {
            // "restore" fragments
            HomeFragment homeFragment = (HomeFragment) getFragmentManager().findFragmentByTag(HomePage);
            BuyFragment buyFragment = (BuyFragment) getFragmentManager().findFragmentByTag(StorePage);
            AccountFragment accountFragment = (AccountFragment) getFragmentManager().findFragmentByTag(AccountPage);
            getFragmentManager().beginTransaction()
                    .show(homeFragment)
                    .hide(buyFragment)
                    .hide(accountFragment)
                    .commit();
            currentFragment = homeFragment;

        } else {
            // instantiate all fragments
            HomeFragment homeFragment = new HomeFragment();
            BuyFragment buyFragment = new BuyFragment();
            AccountFragment accountFragment = new AccountFragment();
            // All three are added at once under their tags and two are hidden, so a later tab
            // switch only toggles visibility.
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_placeholder, homeFragment, HomePage)
                    .add(R.id.fragment_placeholder, buyFragment, StorePage)
                    .add(R.id.fragment_placeholder, accountFragment, AccountPage)
                    .hide(buyFragment)
                    .hide(accountFragment)
                    .commit();
            currentFragment = homeFragment;
        }
    }

    /**
     * Marks the home tab's text, icon and line as selected, to match the home fragment that
     * initFragments shows first.
     */
    private void initTabView() {
        findViewById(R.id.tab_menu_home_tv).setSelected(true);
        findViewById(R.id.tab_menu_home_normal_iv).setSelected(true);
        findViewById(R.id.tab_menu_line1_ll).setSelected(true);
        findViewById(R.id.tab_menu_shop_tv).setSelected(false);
        findViewById(R.id.tab_menu_shop_normal_iv).setSelected(false);
        findViewById(R.id.tab_menu_line2_ll).setSelected(false);
        findViewById(R.id.tab_menu_welfare_tv).setSelected(false);
        findViewById(R.id.tab_menu_welfare_normal_iv).setSelected(false);
        findViewById(R.id.tab_menu_line3_ll).setSelected(false);
    }

    private void bindTabViewClickEvent() {
        // Each tab handler clears every tab, selects its own text, icon and line, and then shows
        // its fragment.
        findViewById(R.id.tab_menu_home_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              /*一级xml。点击首页发生变化的有首页（文字、图片），已点击line；
               、其他两项（文字、图片）未点击，未点击line*/
                setSelected();
                findViewById(R.id.tab_menu_home_tv).setSelected(true);
                findViewById(R.id.tab_menu_home_normal_iv).setSelected(true);
                findViewById(R.id.tab_menu_line1_ll).setSelected(true);
                showFragmentWithName(HomePage);
            }
        });
        // This handler selects line2 and opens StorePage, while the shop handler below selects
        // line3 and opens AccountPage.
        findViewById(R.id.tab_menu_welfare_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected();
                findViewById(R.id.tab_menu_welfare_tv).setSelected(true);
                findViewById(R.id.tab_menu_welfare_normal_iv).setSelected(true);
                findViewById(R.id.tab_menu_line2_ll).setSelected(true);
                showFragmentWithName(StorePage);

            }
        });
        findViewById(R.id.tab_menu_shop_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected();
                //将tv图片底部line均设置为已点击
                findViewById(R.id.tab_menu_shop_tv).setSelected(true);
                findViewById(R.id.tab_menu_shop_normal_iv).setSelected(true);
                findViewById(R.id.tab_menu_line3_ll).setSelected(true);
                showFragmentWithName(AccountPage);
            }
        });
    }

    //设置tabview底部的line为未点击状态
    private void setSelected() {
        // Clears all nine views, the text, icon and line of each tab, so each click handler only
        // needs to select its own three.
        findViewById(R.id.tab_menu_home_tv).setSelected(false);
        findViewById(R.id.tab_menu_welfare_tv).setSelected(false);
        findViewById(R.id.tab_menu_shop_tv).setSelected(false);

        findViewById(R.id.tab_menu_home_normal_iv).setSelected(false);
        findViewById(R.id.tab_menu_welfare_normal_iv).setSelected(false);
        findViewById(R.id.tab_menu_shop_normal_iv).setSelected(false);

        findViewById(R.id.tab_menu_line1_ll).setSelected(false);
        findViewById(R.id.tab_menu_line2_ll).setSelected(false);
        findViewById(R.id.tab_menu_line3_ll).setSelected(false);
    }


    private void showFragmentWithName(String fragmentTag) {
        // The fragments are usually all present from initFragments, so the switch below only
        // creates one when its tag finds nothing.
        Fragment fg = getFragmentManager().findFragmentByTag(fragmentTag);
        if (fg == null)
            switch (fragmentTag) {
                case HomePage:
                    fg = new HomeFragment();
                    break;
                case StorePage:
                    fg = new BuyFragment();
                    break;
                case AccountPage:
                    fg = new AccountFragment();
                    break;
            }
        //avoid to many repeat invoke add(..fg..);
        if (currentFragment != fg) {
            // A newly created fragment is added to the container; one that already exists is just
            // shown. Either way the old current fragment is hidden in the same transaction.
            if (!fg.isAdded()) {
                getFragmentManager().beginTransaction()
                        .hide(currentFragment)
                        .add(R.id.fragment_placeholder, fg, fragmentTag)
                        .commit();
            } else {
                getFragmentManager().beginTransaction()
                        .hide(currentFragment)
                        .show(fg)
                        .commit();
            }
            currentFragment = fg;
            // Hide and show do not run lifecycle callbacks, so onResume is called directly to let
            // the newly shown fragment refresh, for example HomeFragment re-reading the cache.
            fg.onResume();
        }
    }

    //Connect
    public void onRefreshConnectButtonUI_MainPage() {
        // Redraws the button from the engine's current status without waiting for the next change
        // callback.
        String status = UiInterfaceAndroid.GetCurrentStatus();
        OnVpnStatusChange(status);
    }

    /**
     * Used after a server change. Connected or Connecting leads to a reconnect so the new server
     * takes effect, and DisConnected leads to a plain connect. DisConnecting and unknown statuses
     * are only logged.
     */
    public void onConnectButtonChooseServerReconnect_MainPage() {
        String status = UiInterfaceAndroid.GetCurrentStatus();
        if (kmgString.IsEqual(status, Connected)) {
            VpnReconnect();
        } else if (kmgString.IsEqual(status, DisConnected)) {
            VpnConnect();
        } else if (kmgString.IsEqual(status, Connecting)) {
            VpnReconnect();
        } else {
            kmgLog.Log("info", "vpn other status, do nothing.");
        }
    }

    /**
     * Toggles the connection: Connected or Connecting disconnects, DisConnected connects, and
     * DisConnecting or an unknown status is only logged.
     */
    public void onConnectButtonClick_MainPage() {
        String status = UiInterfaceAndroid.GetCurrentStatus();
        if (kmgString.IsEqual(status, Connected)) {
            VpnDisConnect();
        } else if (kmgString.IsEqual(status, DisConnected)) {
            VpnConnect();
        } else if (kmgString.IsEqual(status, Connecting)) {
            VpnDisConnect();
        } else {
            kmgLog.Log("info", "vpn other status, do nothing.");
        }
    }

    /**
     * The user-info reload runs first on the same async task, so Connect uses the freshly loaded
     * credentials.
     */
    private void VpnConnect() {
        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                ApplicationInit.ReloadFrontUserInfo();
                InitVpnConfig_MainPage();
                UiInterfaceAndroid.Connect();
            }
        });
    }

    // The disconnect ends before the connect starts, so it can't tear down the new session.
    private void VpnReconnect() {
        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                UiInterfaceAndroid.DisConnect();
                VpnConnect();
            }
        });
    }

    /**
     * Runs off the main thread, like the other engine calls here.
     */
    private void VpnDisConnect() {
        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                UiInterfaceAndroid.DisConnect();
            }
        });
    }

    /**
     * May be called from the engine's callback thread, so the button is updated from a main-thread
     * post. When another tab is current nothing happens, and HomeFragment.onResume redraws the
     * button later.
     */
    public void OnVpnStatusChange(final String status) {
        if (isFragmentMainPageShow()) {
            kmgThread.RunOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Connecting and DisConnecting show the status string itself with the
                    // highlight background and leave homeImageView as it is. Any unknown status
                    // looks the same as DisConnected.
                    if (kmgString.IsEqual(status, Connected)) {
                        ((Button) findViewById(R.id.button_connect)).setText("Disconnect");
                        findViewById(R.id.button_connect)
                                .setBackgroundResource(R.drawable.home_button_connect_highlight);
                        findViewById(R.id.homeImageView).setSelected(true);
                    } else if (kmgString.IsEqual(status, Connecting)) {
                        ((Button) findViewById(R.id.button_connect)).setText(status);
                        findViewById(R.id.button_connect)
                                .setBackgroundResource(R.drawable.home_button_connect_highlight);
                    } else if (kmgString.IsEqual(status, DisConnecting)) {
                        ((Button) findViewById(R.id.button_connect)).setText(status);
                        findViewById(R.id.button_connect)
                                .setBackgroundResource(R.drawable.home_button_connect_highlight);
                    } else if (kmgString.IsEqual(status, DisConnected)) {
                        ((Button) findViewById(R.id.button_connect)).setText("Connect");
                        findViewById(R.id.button_connect)
                                .setBackgroundResource(R.drawable.home_button_connect_selector);
                        findViewById(R.id.homeImageView).setSelected(false);
                    } else {
                        ((Button) findViewById(R.id.button_connect)).setText("Connect");
                        findViewById(R.id.button_connect)
                                .setBackgroundResource(R.drawable.home_button_connect_selector);
                        findViewById(R.id.homeImageView).setSelected(false);
                    }
                }
            });
        }
    }

    private void InitVpnCallBack_MainPage() {
        // UiInterfaceAndroid.Init is called on a separate plain thread rather than on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UiInterfaceAndroid.Init(new UiInterfaceAndroid.ConnectRequestInterface() {
                    @Override
                    public void OnError(final String s) {
                        // Messages are matched on an async thread, and only the dialog is posted
                        // to the main thread.
                        kmgThread.RunOnAsyncThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checks run in order and the first match wins, so a message
                                // containing "ENETUNREACH" is dropped without a dialog even if it
                                // also holds a later phrase.
                                if (s.contains("ENETUNREACH")) {
                                    return;
                                } else if (s.contains("I/O time out") || s.contains("network is unreachable")) {
                                    kmgThread.RunOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseDialog.ShowAlertOk(MainActivity.this, "Prompt", s, new Runnable() {
                                                @Override
                                                public void run() {
                                                }
                                            });
                                        }
                                    });

                                } else if (s.contains("您没有流量了")) {
                                    // This known message is replaced by a fixed expiry notice
                                    // instead of being shown as it is.
                                    kmgThread.RunOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseDialog.ShowAlertOk(MainActivity.this, "Prompt", "Sorry, your subscription has expired.", new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            });
                                        }
                                    });
                                } else if (s.contains("For policy reasons")) {
                                    kmgThread.RunOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseDialog.ShowAlertOk(MainActivity.this, "Prompt", s, new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // Messages that match none of the phrases are only logged,
                                    // with no dialog.
                                    kmgLog.Log("info", s);
                                }
                            }
                        });
                    }

                    @Override
                    public void OnStatusChange(String s) {
                        // Every engine status goes through OnVpnStatusChange, which handles the
                        // thread switch and the home-tab check.
                        OnVpnStatusChange(s);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the cached Id and Sk to the Go side. If this throws, the exception is printed and the
     * previously set config stays in place.
     */
    private void InitVpnConfig_MainPage() {
        try {
            Rpc.FrontUserInfo userInfo = ApplicationInit.GetFrontUserInfo();
            AndroidGenerated__GoMobileRpc.SetVpnConfig(userInfo.Id, userInfo.Sk);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the exact class, so a subclass of HomeFragment would not count as the home page.
     */
    private boolean isFragmentMainPageShow() {
        if (currentFragment == null)
            return false;
        return currentFragment.getClass().equals(HomeFragment.class);
    }
}
