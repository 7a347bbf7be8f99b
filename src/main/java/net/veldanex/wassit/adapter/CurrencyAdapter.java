/*
 * Shows a list of Currency objects in a RecyclerView, one row per item, using the shared
 * item_default layout. RecyclerView calls onCreateViewHolder to inflate a row and cache its name
 * TextView in MyViewHolder. It then calls onBindViewHolder to fill that row for a given position.
 * getItemCount decides how many positions exist.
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
import net.veldanex.wassit.model.Currency;

public class CurrencyAdapter extends RecyclerView.Adapter<CurrencyAdapter.MyViewHolder> {

    private List<Currency> currencies;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView name;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
        }
    }

    public CurrencyAdapter(List<Currency> currencies, Context mContext) {
        this.currencies = currencies;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_default, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Row text joins name and symbol with a spaced dash; for example, name "Euro" and symbol
        // "€" give "Euro - €".
        Currency currency = currencies.get(position);
        holder.name.setText(currency.getName() + " - " + currency.getSymbol());
    }

    @Override
    public int getItemCount() {
        return currencies.size();
    }
}
