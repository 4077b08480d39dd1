/*
 * Runs the home tab: it shows the account's quota text, a one-row horizontal list of server
 * countries loaded from the Go side, the "fastest" option and the connect button. The chosen
 * server is stored as a country code in the local cache under CountryCodeKey. The list rows and
 * the fastest wrap both read that code on every refresh to mark the selection. Picking an entry
 * writes the cache, tells the Go side and asks MainActivity to reconnect. While resumed, the
 * fragment reloads user info every 60 s and listens for changes so the quota text can be redrawn
 * on the main thread; onPause stops both.
 */
package com.talleren.fastlemon.android_fastlemon;

import Rpc.Rpc;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kmgAndroid.kmgCache;
import com.kmgAndroid.kmgJson;
import com.kmgAndroid.kmgString;
import com.kmgAndroid.kmgThread;
import com.kmgAndroid.kmgTime;
import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;
import com.talleren.fastlemon.android_fastlemon.Model.CountryCluster;
import com.talleren.fastlemon.android_fastlemon.Model.CountryName;

import weldaNor.SnailAarMain.SnailAar.AndroidGenerated__GoMobileRpc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//显示用户基本信息
public class HomeFragment extends Fragment implements ApplicationInit.FrontUserInfoChangeListener {


    /**
     * Assigned in onCreateView, but an adapter is only attached in onResume, so code that runs
     * earlier must allow for getAdapter() returning null.
     */
    private RecyclerView recyclerView;
    /**
     * Built on a background thread by initServerListData and set on the main thread; stays null
     * until that finishes, and getItemCount counts null as no rows.
     */
    private List<CountryCluster> countryClusters;
    /**
     * Found in the activity's layout rather than in this fragment's root view, which is why the
     * lookup waits for onActivityCreated.
     */
    private Button ConnectButton;
    private Context mContext;
    /**
     * Cache key, in the "FastLemon" namespace, that holds either a row's CountryCode or the
     * Fastest name.
     */
    private static final String CountryCodeKey = "ChooseServerName";
    private static final String Tag = "HomePage";
    /**
     * A new repeater is made on each onResume and stopped on each onPause, so at most one runs
     * while the fragment is resumed.
     */
    private kmgThread.Repeater RepeatFrontUserInfoReload;


    //constructor must be empty, init data in OnCreateView
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_homepage, container, false);

        // Loading starts before recyclerView is assigned. That is fine because the result is
        // applied later, from a main-thread post.
        loadServerList();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.choose_server_recycler_view);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // GetCountryCode falls back to Fastest when nothing is cached, so the label is never built
        // from an empty name.
        String name = CountryName.GetByCode(GetCountryCode()).toString();
        ((TextView) getActivity().findViewById(R.id.homeCountryTextView))
                .setText(name);
        //This is used to initialize the server list display mode
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Each resume makes a new adapter, but it reads the shared countryClusters field, so rows
        // already loaded appear at once.
        recyclerView.setAdapter(new CountryAdapter());
        // Replaces the linear manager set just above; a staggered grid with span 1 in HORIZONTAL
        // orientation lays the countries out in a single scrolling row.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));

        //refresh connect UI
        ((MainActivity) getActivity()).onRefreshConnectButtonUI_MainPage();
        initView();
        // Set after the first initView. It lets the posted re-renders from OnFrontUserInfoChange
        // run only while the fragment is resumed.
        isActive = true;
        ApplicationInit.AddFrontUserInfoChangeListener(this);

        //loop logic
        RepeatFrontUserInfoReload = kmgThread.RunRepeat(60 * 1000, new Runnable() {
            @Override
            public void run() {
                ApplicationInit.ReloadFrontUserInfo();
            }
        });
        // Queues one more render through the listener path, which is also gated by isActive.
        OnFrontUserInfoChange();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first, so an initView that OnFrontUserInfoChange has already posted does nothing
        // once the fragment is paused.
        isActive = false;
        RepeatFrontUserInfoReload.Stop();
        ApplicationInit.RemoveFrontUserInfoChangeListener(this);
    }

    private boolean isActive;

    @Override
    public void OnFrontUserInfoChange() {
        // Views may only be touched on the main thread, so the re-render is posted there whichever
        // thread calls this method.
        kmgThread.RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isActive) {
                    initView();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        final Activity activity = getActivity();
        if (activity != null) {
            ConnectButton = (Button) activity.findViewById(R.id.button_connect);
            // The click itself arrives on the main thread. The handler is moved to an async thread
            // because it queries the VPN status and may start connecting.
            ConnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //avoid block main thread
                    kmgThread.RunOnAsyncThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) activity).onConnectButtonClick_MainPage();
                        }
                    });
                }
            });
            getActivity().findViewById(R.id.fastestMainWrap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same three steps as a row click, using the Fastest name. Rebinding the rows
                    // afterwards clears any country row's selected state.
                    AndroidGenerated__GoMobileRpc.ChooseServerSetNameForJava(CountryName.Fastest.toString());
                    kmgCache.SetLocalCache(getActivity(), "FastLemon", CountryCodeKey, CountryName.Fastest.toString());
                    ((MainActivity) getActivity()).onConnectButtonChooseServerReconnect_MainPage();
                    RefreshServerList(-1);
                }
            });
        }
    }

    /**
     * The three checks write the same TextView in turn, so the last one that matches wins.
     * Example: forever data of 500 MB plus a monthly end date still in the future shows the
     * monthly text. A limitless end date in the future overrides both. If none match, the text
     * stays empty.
     */
    private void initView() {
        Rpc.FrontUserInfo userData = ApplicationInit.GetFrontUserInfo();
        ((TextView) getActivity().findViewById(R.id.text_remain_time)).setText("");
        if (userData.DataTransferForever > 0) {
            ((TextView) getActivity().findViewById(R.id.text_remain_time))
                    .setText(String.format("You have %s data usage",
                            kmgString.ByteToUnitString(userData.DataTransferForever)));
        }
        if (userData.MonthPayEndTime.after(new Date())) {
            ((TextView) getActivity().findViewById(R.id.text_remain_time))
                    .setText(String.format("%s valid until %s",
                            kmgString.ByteToUnitString(userData.DataTransferMonth),
                            kmgTime.FormatMysqlDate(userData.MonthPayEndTime)));
        }
        if (userData.ByteLimitlessEndTime.after(new Date())) {
            ((TextView) getActivity().findViewById(R.id.text_remain_time))
                    .setText(String.format("Valid until %s",
                            kmgTime.FormatMysqlDate(userData.ByteLimitlessEndTime)));
        }
        RefreshFastestUI();
    }

    /**
     * The fastest wrap is marked only when the stored code equals the Fastest name exactly; every
     * other stored value unmarks it.
     */
    private void RefreshFastestUI() {
        String name = GetCountryCode();
        if (kmgString.IsEqual(name, CountryName.Fastest.toString())) {
            getActivity().findViewById(R.id.fastestMainWrap).setSelected(true);
        } else
            getActivity().findViewById(R.id.fastestMainWrap).setSelected(false);
    }

    /**
     * Rebinding makes each row recompute its selected state from the cache, so no selection is
     * kept in the adapter itself.
     */
    private void RefreshServerList(int position) {
        RefreshFastestUI();
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.invalidate();
    }

    /**
     * Rows come from countryClusters. Which row is highlighted is decided anew on each bind by
     * comparing the row code with GetCountryCode.
     */
    private class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_choose_server, parent, false
            );
            return new CountryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, final int position) {
            holder.countryName.setText(countryClusters.get(position).CountryCode);
            holder.countryImage.setImageDrawable(countryClusters.get(position).Icon);

            // A cache read happens for each bound row. The match is on the row's CountryCode, the
            // same value the click handler stores.
            if (kmgString.IsEqual(countryClusters.get(position).CountryCode, GetCountryCode())) {
                holder.itemWrap.setSelected(true);
            } else {
                holder.itemWrap.setSelected(false);
            }
            holder.itemWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //keep choose server name
                    final String countryCode = countryClusters.get(position).CountryCode;
                    // The cache keeps the row's code, while the Go side receives the CountryName
                    // found by GetByCode, turned into its string form.
                    kmgCache.SetLocalCache(HomeFragment.this.getActivity(), "FastLemon", CountryCodeKey, countryCode);
                    AndroidGenerated__GoMobileRpc.ChooseServerSetNameForJava(CountryName.GetByCode(countryClusters.get(position).CountryCode).toString());

                    //connect to server
                    ((MainActivity) getActivity()).onConnectButtonChooseServerReconnect_MainPage();
                    RefreshServerList(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // countryClusters is null until the first load finishes, and the list shows no rows
            // until then.
            return countryClusters == null ? 0 : countryClusters.size();
        }

        /**
         * Looks up the row views once per holder so that binding only sets their text, image and
         * selected state.
         */
        class CountryViewHolder extends RecyclerView.ViewHolder {

            private View mRootView;
            private RelativeLayout itemWrap;
            private ImageView countryImage;
            private TextView countryName;

            public CountryViewHolder(View view) {
                super(view);
                mRootView = view;
                itemWrap = (RelativeLayout) view.findViewById(R.id.mainWrap);
                countryImage = (ImageView) view.findViewById(R.id.country_iv);
                countryName = (TextView) view.findViewById(R.id.country_tv);
            }
        }
    }


    /**
     * The Go RPC returns a JSON array of server names. A null parse result or any exception leaves
     * the current list untouched; the exception is only printed.
     */
    private void loadServerList() {
        kmgThread.RunOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String serverList = AndroidGenerated__GoMobileRpc.ChooseServerGetNameListForJava();
                    String[] names = kmgJson.UnmarshalFromString(serverList, String[].class);
                    if (names != null) {
                        initServerListData(names);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the background thread. getResources reads from the host, so the fragment must still
     * be attached when this runs.
     */
    private void initServerListData(String[] data) {
        // Built on the background thread, then handed to the adapter on the main thread and
        // redrawn, so a layout never reads a list that is still growing.
        final List<CountryCluster> list = new ArrayList<CountryCluster>();
        for (String st : data) {
            // Each server name is mapped through GetByName to its country code and icon resource,
            // so each row keeps the order the server returned.
            CountryName cn = CountryName.GetByName(st);
            list.add(
                    new CountryCluster(cn.CountryCode(), getResources().getDrawable(cn.countryIcon()))
            );
        }
        kmgThread.RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                countryClusters = list;
                // If loading finishes before the first onResume there is no adapter yet. The
                // adapter created in onResume then reads the list that was set here.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * A null or empty cache value is replaced by the Fastest name and written back, so later reads
     * and the fastest wrap agree on the default.
     */
    private String GetCountryCode() {
        //choose fastestMainWrap by default
        String code = kmgCache.GetLocalCache(getActivity(), "FastLemon", CountryCodeKey);
        if (kmgString.isNullOrEmpty(code)) {
            kmgCache.SetLocalCache(getActivity(), "FastLemon", CountryCodeKey, CountryName.Fastest.toString());
            code = CountryName.Fastest.toString();
        }
        return code;
    }
}
