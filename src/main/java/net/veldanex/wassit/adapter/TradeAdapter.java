/*
 * Lists Trade rows in item_trade, pulling the buy and sell method names and the currency symbol
 * from each trade's offer. It also combines the trade's id, state name and amount into row text.
 * RecyclerView asks getItemCount for the size, inflates new rows through onCreateViewHolder and
 * fills each shown position through onBindViewHolder.
 */
package net.veldanex.wassit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.veldanex.wassit.R;
import net.veldanex.wassit.model.Trade;

public class TradeAdapter extends RecyclerView.Adapter<TradeAdapter.MyViewHolder> {

    private List<Trade> tradesList;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView buyMethod, sellMethod, state, amount;

        public MyViewHolder(View view) {
            super(view);
            buyMethod = view.findViewById(R.id.buy_method);
            sellMethod = view.findViewById(R.id.sell_method);
            state = view.findViewById(R.id.state);
            amount = view.findViewById(R.id.amount);
        }
    }

    public TradeAdapter(List<Trade> tradesList, Context mContext) {
        this.tradesList = tradesList;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_trade, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Trade trade = tradesList.get(position);
        // Each trade must have an offer with a buy method, a sell method and a currency, plus a
        // state, because every link is dereferenced directly and a null at any step throws during
        // binding.
        holder.buyMethod.setText(trade.getOffer().getBuyMethod().getName());
        holder.sellMethod.setText(trade.getOffer().getSellMethod().getName());
        // Id and state name are joined with a spaced dash; for example, id 42 in state "Open"
        // gives "42 - Open".
        holder.state.setText(trade.getId() + " - " + trade.getState().getName());
        // The amount is followed by the offer currency's symbol; for example, amount 100 with
        // symbol "€" gives "100 €".
        holder.amount.setText(trade.getAmount() + " " + trade.getOffer().getCurrency().getSymbol());
    }

    @Override
    public int getItemCount() {
        return tradesList.size();
    }

}
