/*
 * Holds one row for AccountTableAdapter: either a normal entry with a title, an icon id, two flags
 * and a Runnable, or a divider. ItemType stores the ordinal of the adapter's ItemType enum.
 */
package com.talleren.fastlemon.android_fastlemon.Model;

import com.talleren.fastlemon.android_fastlemon.Adapter.AccountTableAdapter;

public class AccountOperate {
    public String title;
    public boolean hasCheckIn;
    public int iconId;
    public boolean hasNew;
    public Runnable command;

    public int ItemType;

    public AccountOperate(String title, int iconId, boolean hasCheckIn, boolean hasNew, Runnable command) {
        this.title = title;
        this.iconId = iconId;
        this.hasCheckIn = hasCheckIn;
        this.hasNew = hasNew;
        this.command = command;
        ItemType = AccountTableAdapter.ItemType.ItemTypeNormal.ordinal();
    }

    /**
     * Whatever value is passed, even false or null, the row becomes a divider and its other fields
     * keep their defaults.
     */
    public AccountOperate(Boolean isDivider) {
        ItemType = AccountTableAdapter.ItemType.ItemTypeDivider.ordinal();
    }

    /**
     * Overrides the row type and returns this, so the call can be chained onto a constructor.
     */
    public AccountOperate ItemType(int itemType) {
        ItemType = itemType;
        return this;
    }
}
