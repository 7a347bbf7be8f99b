/*
 * Renders Feedback entries as item_feedback rows showing the author's name, the feedback text, and
 * either the like or the dislike image, chosen from the rating. MyViewHolder looks up the four
 * child views once per inflated row, so binding only sets their content. onBindViewHolder runs for
 * each position as rows scroll into view and are reused.
 */
package net.veldanex.wassit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.veldanex.wassit.R;
import net.veldanex.wassit.model.Feedback;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.MyViewHolder> {

    private List<Feedback> feedbackList;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView user, feedback;
        private ImageView like, dislike;

        public MyViewHolder(View view) {
            super(view);
            user = view.findViewById(R.id.user);
            feedback = view.findViewById(R.id.feedback);
            like = view.findViewById(R.id.like);
            dislike = view.findViewById(R.id.dislike);
        }
    }

    public FeedbackAdapter(List<Feedback> feedbackList, Context mContext) {
        this.feedbackList = feedbackList;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feedback, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Feedback feedback = feedbackList.get(position);
        holder.user.setText(feedback.getUser().getName());
        holder.feedback.setText(feedback.getFeedback());

        // Any positive rate shows only the like image, while zero or a negative rate shows only
        // dislike, so rate 3 gives like and rate 0 gives dislike. Both branches set both views
        // because a recycled row may still show the image from its previous item.
        if (feedback.getRate() > 0) {
            holder.like.setVisibility(View.VISIBLE);
            holder.dislike.setVisibility(View.GONE);
        } else {
            holder.like.setVisibility(View.GONE);
            holder.dislike.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return feedbackList.size();
    }
}
