/*
 * Shows trade chat messages in item_message cards with sender name, content and date, and places
 * and colours each card by who sent it. The constructor creates a PrefManager from the given
 * Context. onBindViewHolder compares each sender's username with prefManager.getUsername() to tell
 * the current user's messages from others. A fresh CoordinatorLayout.LayoutParams is built on
 * every bind and set on the card, so a recycled row never keeps the alignment of its previous
 * message.
 */
package net.veldanex.wassit.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.veldanex.wassit.R;
import net.veldanex.wassit.helper.PrefManager;
import net.veldanex.wassit.model.TradeMessage;

public class TradeMessageAdapter extends RecyclerView.Adapter<TradeMessageAdapter.MyViewHolder> {

    private List<TradeMessage> tradeMessagesList;
    private Context mContext;
    private PrefManager prefManager;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView user, message, date;
        private CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            user = view.findViewById(R.id.user);
            message = view.findViewById(R.id.message);
            date = view.findViewById(R.id.date);
            cardView = view.findViewById(R.id.card_view);
        }
    }

    public TradeMessageAdapter(List<TradeMessage> tradeMessagesList, Context mContext) {
        this.tradeMessagesList = tradeMessagesList;
        this.mContext = mContext;

        prefManager = new PrefManager(mContext);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        TradeMessage tradeMessage = tradeMessagesList.get(position);
        holder.user.setText(tradeMessage.getSender().getName());
        holder.message.setText(tradeMessage.getContent());
        holder.date.setText(tradeMessage.getDate());

        // A wrapped width leaves room for gravity to move the card across its parent. The margins
        // of 16 left and right and 8 top and bottom go to setMargins, which takes pixels.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT
        );
        params.setMargins(16, 8, 16, 8);

        // Sender id 0 marks system messages; own messages go right, others left
        if (tradeMessage.getSender().getId() == 0) {
            params.gravity = Gravity.CENTER;
            holder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.msg_yellow));
        } else if (tradeMessage.getSender().getUsername().equals(prefManager.getUsername())) {
            params.gravity = Gravity.END;
            holder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.msg_green));
        } else {
            params.gravity = Gravity.START;
            holder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.msg_blue));
        }

        // Setting these params replaces both the gravity and the margins the card had for its
        // previous message.
        holder.cardView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return tradeMessagesList.size();
    }

}
