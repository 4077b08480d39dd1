/*
 * Builds the account page as a RecyclerView of grouped action rows, rebuilt from the cached
 * front-user info on every resume. initAccountOperate makes three sections of AccountOperate rows,
 * each holding a label, an icon, two flags and a Runnable for that row's action, and onResume
 * hands the fresh list to a new AccountTableAdapter. Most actions open another page, the "Get
 * Free" row opens a store listing, and the daily gift calls the check-in RPC on a background
 * thread. After a successful check-in, the saved user info is replaced and onResume is called
 * again on the main thread so the rows reflect the new state.
 */
package com.talleren.fastlemon.android_fastlemon;

import Rpc.Rpc;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.kmgAndroid.kmgString;
import com.kmgAndroid.kmgThread;
import com.talleren.fastlemon.android_fastlemon.Adapter.AccountTableAdapter;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;
import com.talleren.fastlemon.android_fastlemon.Model.AccountOperate;
import com.talleren.fastlemon.android_fastlemon.View.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends Fragment {
    private Context mContext;
    private RecyclerView recyclerView;
    private static final String Tag = "AccountPage";
    private List<List<AccountOperate>> dataList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_accountpage, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listView);
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The list must be built before the adapter is created, because the adapter is given
        // dataList. A new adapter is set on each resume so that changes made on other pages, such
        // as signing in or reading feedback, show up when the user returns.
        initAccountOperate();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new AccountTableAdapter(getActivity(), dataList));
    }

    public void initAccountOperate() {
        // A new outer list is made on each call, so an adapter created earlier keeps the list it
        // was given rather than seeing this one change.
        dataList = new ArrayList<List<AccountOperate>>();
        List<AccountOperate> c1 = new ArrayList<AccountOperate>();
        List<AccountOperate> c2 = new ArrayList<AccountOperate>();
        List<AccountOperate> c3 = new ArrayList<AccountOperate>();
        Rpc.FrontUserInfo frontUserInfo = ApplicationInit.GetFrontUserInfo();
        AccountOperate signInOut;

        // With a non-empty Username, the first row shows that name and opens PageUser. With a null
        // or empty name, it reads "Sign Up/Sign In" and opens the login page.
        if (!kmgString.isNullOrEmpty(frontUserInfo.Username)) {
            signInOut = new AccountOperate(frontUserInfo.Username, R.drawable.icon_sign_in, false, false,
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getActivity(), PageUser.class);
                            startActivity(intent);
                        }
                    });
        } else {
            signInOut = new AccountOperate("Sign Up/Sign In", R.drawable.icon_sign_in, false, false,
                    new Runnable() {
                        @Override
                        public void run() {
                            login();
                        }
                    });
        }

        AccountOperate dataCheck = new AccountOperate("Data Remaining", R.drawable.icon_time, false, false,
                new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), PageDataRemain.class);
                        startActivity(intent);
                    }
                });

        // The third constructor flag is set only here. For example, CheckInRemainSecond of 3600
        // gives true, while 0 or a negative value gives false.
        AccountOperate dailyGift = new AccountOperate("Daily Gift", R.drawable.icon_gift, frontUserInfo.CheckInRemainSecond > 0,
                false, new Runnable() {
            @Override
            public void run() {
                openGift();
            }
        });

        // The fourth flag is set only for the Feedback row, and is true while HasReadFeedback is
        // false.
        boolean isRed = !frontUserInfo.HasReadFeedback;
        AccountOperate feedbackLogs = new AccountOperate("Feedback", R.drawable.icon_feedback, false,
                isRed, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), PageFeedback.class);
                startActivity(intent);
            }
        });

        AccountOperate gpAds = new AccountOperate("Get Free", R.drawable.icon_free, false,
                false, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.talleren.fastlemon.android_free"));

                // The market: URI is tried first, then the https store page if no app handles it.
                // If neither can be resolved, an info message is shown instead of calling
                // startActivity with nothing to receive it.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.talleren.fastlemon.android_free"));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        SVProgressHUD.showInfoWithStatus(getActivity(), "Sorry, you don't have Google Play.");
                    }
                }
            }
        });

        // The order of these adds fixes the rows inside each section, and the order of the adds to
        // dataList below fixes the order of the sections.
        c1.add(signInOut);
        c1.add(dataCheck);
        c2.add(dailyGift);
        c2.add(gpAds);
        c3.add(feedbackLogs);

        dataList.add(c1);
        dataList.add(c2);
        dataList.add(c3);
    }

    private void login() {
        Intent intent = new Intent(getActivity(), PageLogin.class);
        startActivity(intent);
    }

    public void openGift() {
        // The HUD is shown on the main thread before the background work starts, and both the
        // success path and the failure path dismiss it on the main thread.
        SVProgressHUD.showWithProgress(getActivity(), "Wait", SVProgressHUD.SVProgressHUDMaskType.Black);
        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare gives the worker thread a Looper of its own before the RPC runs.
                Looper.prepare();
                final Rpc.FrontUserInfo frontUserInfo;
                try {
                    frontUserInfo = Rpc.GetDefaultClient().CheckInApiV8(ApplicationInit.GetClientRequestContext());
                    // The new info is saved before posting to the main thread, because the
                    // onResume call there rebuilds every row from
                    // ApplicationInit.GetFrontUserInfo().
                    ApplicationInit.SaveFrontUserInfo(frontUserInfo);
                    kmgThread.RunOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            SVProgressHUD.dismiss(getActivity());
                            // Calling onResume directly reruns initAccountOperate and sets a new
                            // adapter, so the gift row's flag follows the updated
                            // CheckInRemainSecond.
                            onResume();
                            BaseDialog.ShowAlertOk(getActivity(), "Get Gift", "Oh, you have got 10MB data successfully.", null);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The message is copied into a final local so that the main-thread Runnable
                    // can show it in the dialog.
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
}
