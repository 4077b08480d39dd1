/*
 * Launches the app through `startApp` and waits until the server list has entries. It then lays
 * out the list so that every row has a bound holder, and prints the selected server, the device
 * account `Id`, the data line, whether Fastest is selected, each row's country and the Connect
 * button's text.
 */
package com.talleren.fastlemon.android_fastlemon;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.talleren.fastlemon.android_fastlemon.Config.ApplicationInit;

import org.junit.Test;

/**
 * The app's start command (README): runs the app from its launcher intent under Robolectric and
 * prints what the main screen shows. Not part of the test suite (no "Test" in its name).
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() {
        MainActivity main = startApp().get();
        RecyclerView servers = (RecyclerView) main.findViewById(R.id.choose_server_recycler_view);
        waitFor(() -> servers.getAdapter().getItemCount() > 0);
        // Gives the list fixed 4000×300 bounds so its holders bind; a position left without a
        // holder would make `findViewHolderForAdapterPosition` return null.
        servers.measure(0, 0);
        servers.layout(0, 0, 4000, 300);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < servers.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = servers.findViewHolderForAdapterPosition(i);
            list.append(((TextView) holder.itemView.findViewById(R.id.country_tv)).getText()).append("  ");
        }
        System.out.println("=== FastLemon main screen ===");
        System.out.println("Server:     " + text(main, R.id.homeCountryTextView));
        System.out.println("Account:    device account " + ApplicationInit.GetFrontUserInfo().Id);
        // An empty data line is printed as a placeholder, so the output line is never blank.
        System.out.println("Data:       " + (text(main, R.id.text_remain_time).length() == 0 ? "(no data line)" : text(main, R.id.text_remain_time)));
        System.out.println("Fastest:    " + (main.findViewById(R.id.fastestMainWrap).isSelected() ? "selected" : "not selected"));
        System.out.println("Servers:    " + list);
        System.out.println("Button:     " + text(main, R.id.button_connect));
    }

    private static CharSequence text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText();
    }
}
