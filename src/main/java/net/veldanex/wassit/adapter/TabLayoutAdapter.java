/*
 * Supplies the pages of a trade pager, giving position 0 a TradeMessagesFragment and position 1 a
 * TradeDetailsFragment. Each page gets the same trade serialized to JSON under the "trade"
 * argument key. getCount returns the totalTabs given to the constructor, and getItem returns null
 * for any position other than 0 or 1.
 */
package net.veldanex.wassit.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.gson.Gson;

import net.veldanex.wassit.fragment.TradeDetailsFragment;
import net.veldanex.wassit.fragment.TradeMessagesFragment;
import net.veldanex.wassit.model.Trade;

public class TabLayoutAdapter extends FragmentPagerAdapter {

    private int totalTabs;
    private Context mContext;
    private Trade trade;
    private Gson gson;

    public TabLayoutAdapter(Context context, FragmentManager fm, int totalTabs, Trade trade) {
        super(fm);
        this.mContext = context;
        this.totalTabs = totalTabs;
        this.trade = trade;
        this.gson = new Gson();

    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        // The trade goes in as JSON text, not as this object. FragmentPagerAdapter calls getItem
        // only when it holds no fragment for a position, so the text reflects the trade at that
        // moment.
        bundle.putString("trade", gson.toJson(trade));

        switch (position) {
            case 0:
                TradeMessagesFragment messagesFragment = new TradeMessagesFragment();
                messagesFragment.setArguments(bundle);
                return messagesFragment;
            case 1:
                TradeDetailsFragment detailsFragment = new TradeDetailsFragment();
                detailsFragment.setArguments(bundle);
                return detailsFragment;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return totalTabs;
    }

}
