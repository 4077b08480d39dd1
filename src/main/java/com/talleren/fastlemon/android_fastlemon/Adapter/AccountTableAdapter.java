/*
 * Flattens grouped account-page rows into one RecyclerView list and binds them. The constructor
 * walks each group, tags its final row as last, and appends a divider entry after the group into
 * adapterData, which every position-based method then indexes. getItemViewType reduces the stored
 * per-row type to divider or normal, and onCreateViewHolder inflates a header or a setting layout
 * to match. onBindViewHolder fills the normal rows, draws separator lines from group and list
 * position, and wires each row's command to a click.
 */
package com.talleren.fastlemon.android_fastlemon.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talleren.fastlemon.android_fastlemon.Model.AccountOperate;
import com.talleren.fastlemon.android_fastlemon.R;

import java.util.ArrayList;
import java.util.List;

public class AccountTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The ordinals of these values are stored in each row's int ItemType field and also serve as
     * RecyclerView view types.
     */
    public enum ItemType {
        ItemTypeNormal, ItemTypeDivider, ItemTypeLast
    }

    private final LayoutInflater layoutInflater;
    private List<List<AccountOperate>> mData;
    /**
     * Flat copy of mData plus one divider entry after each group; adapter positions index this
     * list, not mData.
     */
    private List<AccountOperate> adapterData;
    private final Context mContext;

    public AccountTableAdapter(Context context, List<List<AccountOperate>> data) {
        this.mContext = context;
        this.mData = data;

        this.layoutInflater = LayoutInflater.from(mContext);
        this.notifyDataSetChanged();
        this.adapterData = new ArrayList<AccountOperate>();
        // Example: groups of sizes 3 and 2 become [a, b, c*, div, d, e*, div], where * marks the
        // rows tagged as last.
        for (List<AccountOperate> l : mData) {
            for (int i = 0; i < l.size(); i ++) {
                if (i == l.size() - 1) {
                    // Only the final index passes this check, so the last row of each group gets
                    // ItemTypeLast and later loses its divider line.
                    l.get(i).ItemType = ItemType.ItemTypeLast.ordinal();
                }
            }
            adapterData.addAll(l);
            adapterData.add(new AccountOperate(true));
        }
    }

    public static class AccountViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        Button giftButton;
        TextView titleView;
        ImageView icon;
        View dividerLine;
        View topLine;
        View greenDot;
        View bottomLine;


        AccountViewHolder(View view) {
            super(view);
            // rootView is the same view given to the constructor, so the row listener set during
            // binding replaces the one set below.
            rootView = view;
            giftButton = (Button) rootView.findViewById(R.id.button_gift);
            titleView = (TextView) rootView.findViewById(R.id.cell_title);
            icon = (ImageView) rootView.findViewById(R.id.cell_icon);
            dividerLine = rootView.findViewById(R.id.dividerLine);
            topLine = rootView.findViewById(R.id.topLine);
            greenDot = rootView.findViewById(R.id.cell_new);
            bottomLine = rootView.findViewById(R.id.bottomLine);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

        }
    }

    public static class DividerViewHolder extends RecyclerView.ViewHolder {

        DividerViewHolder (View view) {
            super(view);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == ItemType.ItemTypeDivider.ordinal()) {
            holder = new DividerViewHolder(layoutInflater.inflate(R.layout.item_account_page_setting_header, parent, false));
        } else {
            holder = new AccountViewHolder(layoutInflater.inflate(R.layout.item_account_page_setting, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Divider entries get a DividerViewHolder and are left as inflated; only normal and last
        // rows are filled here.
        if (holder instanceof AccountViewHolder && adapterData.get(position).ItemType != ItemType.ItemTypeDivider.ordinal()) {

            if (adapterData.get(position).ItemType == ItemType.ItemTypeLast.ordinal()) {
                ((AccountViewHolder) holder).dividerLine.setVisibility(View.GONE);
            }

            // The top line appears only on the first row and the bottom line only on the last
            // shown row, which frames the whole list.
            if (position == 0) {
                ((AccountViewHolder) holder).topLine.setVisibility(View.VISIBLE);
            }
            if (position == getItemCount() - 1) {
                ((AccountViewHolder) holder).bottomLine.setVisibility(View.VISIBLE);
            }
            ((AccountViewHolder) holder).titleView.setText(adapterData.get(position).title);
            ((AccountViewHolder) holder).icon.setImageDrawable(
                    mContext.getResources().getDrawable(adapterData.get(position).iconId));
            if (adapterData.get(position).hasNew) {
                ((AccountViewHolder) holder).greenDot.setVisibility(View.VISIBLE);
            } else {
                ((AccountViewHolder) holder).greenDot.setVisibility(View.GONE);
            }
            // The daily gift row takes taps on its button instead of on the row: the button runs
            // the command and the row is made non-clickable.
            if (adapterData.get(position).title == "Daily Gift") {
                ((AccountViewHolder) holder).giftButton.setVisibility(View.VISIBLE);
                ((AccountViewHolder) holder).giftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        adapterData.get(position).command.run();
                    }
                });

                // After check-in the button stays visible but is disabled and labelled Preparing.
                if (adapterData.get(position).hasCheckIn) {
                    ((AccountViewHolder) holder).giftButton.setEnabled(false);
                    ((AccountViewHolder) holder).giftButton.setText("Preparing");
                }
                ((AccountViewHolder) holder).rootView.setClickable(false);
            } else {
                ((AccountViewHolder) holder).rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is the value captured at bind time, so the command that runs
                        // belongs to the row bound here.
                        adapterData.get(position).command.run();
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        int number = 0;
        for (List<AccountOperate> l : mData) {
            number += l.size();
        }
        // Counts all rows plus one divider per group, minus one, so the divider after the final
        // group is never shown: in the 3 and 2 example, 5 + 2 - 1 = 6 of the 7 entries.
        return mData.size() + number - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Last rows map to the normal type, so they share the setting layout and differ only in
        // how they are bound.
        return adapterData.get(position).ItemType == ItemType.ItemTypeDivider.ordinal() ? ItemType.ItemTypeDivider.ordinal() : ItemType.ItemTypeNormal.ordinal();
    }

    private boolean isInArray(int position, int[] dividerIndex) {
        boolean has = false;
        for (int i : dividerIndex) {
            if (position == i){
                has = true;
                break;
            }
        }
        return has;
    }

}
