/*
 * Shows TradeMethod names one per row in the item_default layout, which CurrencyAdapter also uses,
 * so both need a TextView with id name there. Rows are inflated in onCreateViewHolder, and their
 * name view is cached in MyViewHolder. onBindViewHolder then sets that view from the list item at
 * each position.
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
import net.veldanex.wassit.model.TradeMethod;

public class TradeMethodAdapter extends RecyclerView.Adapter<TradeMethodAdapter.MyViewHolder> {

    private List<TradeMethod> tradeMethodsList;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView name;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
        }
    }

    public TradeMethodAdapter(List<TradeMethod> tradeMethodsList, Context mContext) {
        this.tradeMethodsList = tradeMethodsList;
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
        TradeMethod tradeMethod = tradeMethodsList.get(position);
        // Only the name is shown, with nothing appended, so a method named "Bank transfer" appears
        // exactly as that text.
        holder.name.setText(tradeMethod.getName());
    }

    @Override
    public int getItemCount() {
        return tradeMethodsList.size();
    }

}
