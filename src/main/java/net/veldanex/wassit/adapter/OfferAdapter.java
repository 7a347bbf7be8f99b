/*
 * Lists Offer rows in item_offer, showing the buy and sell method names, the price followed by the
 * dzd string resource, the offering user's name and that user's feedback score. Binding reads the
 * Context stored by the constructor to resolve that string and the score colours, so the same
 * Context is used for every row.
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
import net.veldanex.wassit.model.Offer;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.MyViewHolder> {

    private List<Offer> offersList;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView buyMethod, sellMethod, price, user, feedback;

        public MyViewHolder(View view) {
            super(view);
            buyMethod = view.findViewById(R.id.buy_method);
            sellMethod = view.findViewById(R.id.sell_method);
            price = view.findViewById(R.id.price);
            user = view.findViewById(R.id.user);
            feedback = view.findViewById(R.id.feedback);
        }
    }

    public OfferAdapter(List<Offer> offersList, Context mContext) {
        this.offersList = offersList;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_offer, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Offer offer = offersList.get(position);
        // Each offer needs a buy method, a sell method and a user object, because their names are
        // read without checks while binding.
        holder.buyMethod.setText(offer.getBuyMethod().getName());
        holder.sellMethod.setText(offer.getSellMethod().getName());
        // Price and the dzd string are joined with one space; for example, price 215 gives "215"
        // then a space then that resource text.
        holder.price.setText(offer.getPrice() + " " + mContext.getString(R.string.dzd));
        holder.user.setText(offer.getUser().getName());

        // The sign of the score picks colour and text: 5 shows green "+5", -2 shows red "-2" with
        // the minus from String.valueOf, and 0 shows "0". Setting the colour in every branch keeps
        // a reused row from keeping the previous colour.
        if (offer.getUser().getFeedback() > 0) {
            holder.feedback.setTextColor(mContext.getResources().getColor(R.color.green));
            holder.feedback.setText("+" + offer.getUser().getFeedback());
        } else if (offer.getUser().getFeedback() < 0) {
            holder.feedback.setTextColor(mContext.getResources().getColor(R.color.red));
            holder.feedback.setText(String.valueOf(offer.getUser().getFeedback()));
        } else {
            // Zero takes the row's plain text colour back from a recycled green or red one.
            holder.feedback.setTextColor(holder.price.getTextColors());
            holder.feedback.setText(String.valueOf(offer.getUser().getFeedback()));
        }
    }

    @Override
    public int getItemCount() {
        return offersList.size();
    }

}
