/*
 * Shows one trade, passed in as a JSON argument, offers the actions its state allows, and keeps
 * the screen current. onCreateView parses the trade, binds the views and draws them through
 * setupViews. It then opens a push connection, and a matching chat event on the trade's channel
 * causes a GET that replaces the trade and redraws it. The three buttons send PUT, POST and DELETE
 * requests through one Volley queue, then redraw and set the activity's result to OK. setupViews
 * also fetches feedback, but only for state id 4, and onDestroyView tears down the connection and
 * the queue.
 */
package net.veldanex.wassit.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.veldanex.wassit.R;
import net.veldanex.wassit.helper.PrefManager;
import net.veldanex.wassit.model.Feedback;
import net.veldanex.wassit.model.Trade;
import net.veldanex.wassit.model.TradeMessage;

public class TradeDetailsFragment extends Fragment {
    private RequestQueue queue;
    private Gson gson;
    private PrefManager prefManager;
    private String url;
    /**
     * The trade being shown. It is set from the "trade" argument in onCreateView, replaced
     * whenever a details fetch answers, and read by every request for its id.
     */
    private Trade trade;
    /**
     * Feedback list from the last feedback fetch. It is never null after a response, since both
     * failed parses and null parses become an empty list.
     */
    private List<Feedback> feedbacks;
    private ProgressDialog progressDialog;
    /**
     * One dialog shared by all three actions; each action shows it before sending, and both its
     * success and error listeners dismiss it.
     */
    private Pusher pusher;

    private TextView state;
    private TextView tradeDate;
    private TextView seller;
    private TextView offerDate;
    private TextView sellMethod;
    private TextView buyMethod;
    private TextView price;
    private TextView amount;
    private Button markAsPaid;
    private Button cancelTrade;
    private LinearLayout feedbackArea;
    private Button submitFeedback;
    private LinearLayout traderFeedbackArea;

    private TextView feedback;
    private RadioGroup rate;

    private TextView traderFeedback;
    private TextView traderName;
    private ImageView liked;
    private ImageView disliked;


    public TradeDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_trade_details, container, false);

        // gson parses the trade below, and setupViews reads prefManager and may queue a feedback
        // request, so these three are created first.
        prefManager = new PrefManager(getActivity());
        queue = Volley.newRequestQueue(getActivity());
        gson = new Gson();

        // Requires a "trade" argument holding a Trade as JSON; getArguments() returns null when no
        // arguments were set, and this line would then throw.
        trade = gson.fromJson(getArguments().getString("trade"), Trade.class);

        state = v.findViewById(R.id.state);
        tradeDate = v.findViewById(R.id.trade_date);
        seller = v.findViewById(R.id.seller);
        offerDate = v.findViewById(R.id.offer_date);
        sellMethod = v.findViewById(R.id.sell_method);
        buyMethod = v.findViewById(R.id.buy_method);
        price = v.findViewById(R.id.price);
        amount = v.findViewById(R.id.amount);
        markAsPaid = v.findViewById(R.id.mark_as_paid);
        submitFeedback = v.findViewById(R.id.submit_feedback);
        feedbackArea = v.findViewById(R.id.feedback_area);
        cancelTrade = v.findViewById(R.id.cancel_trade);

        feedback = v.findViewById(R.id.feedback);
        rate = v.findViewById(R.id.rate);

        traderFeedbackArea = v.findViewById(R.id.trader_feedback_area);

        traderFeedback= v.findViewById(R.id.trader_feedback);
        traderName = v.findViewById(R.id.trader_name);
        liked = v.findViewById(R.id.liked);
        disliked = v.findViewById(R.id.disliked);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.wait_connect_dialog));

        // Must run only after every view field is bound, since setupViews writes to all of them;
        // in state 4 it also starts the feedback fetch.
        setupViews();

        markAsPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTradeAsPaid();
            }
        });
        submitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAFeedback();
            }
        });
        cancelTrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTrade();
            }
        });

        // The host, WebSocket port and TLS flag are read from resources rather than written here.
        PusherOptions options = new PusherOptions();
        options.setCluster("eu");
        options.setHost(getString(R.string.pusher_host)).setWsPort(getResources().getInteger(R.integer.pusher_port)).setUseTLS(getResources().getBoolean(R.bool.pusher_use_tls));
        // onDestroyView disconnects it, which drops the channel and its listener too.
        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);

        // Connection changes and errors are only logged; if the connection fails, the screen still
        // works but gets no live refreshes.
        pusher.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
                Log.i("TRADE_LOG", "State changed from " + change.getPreviousState() +
                        " to " + change.getCurrentState());
            }

            @Override
            public void onError(String message, String code, Exception e) {
                Log.i("TRADE_LOG", "There was a problem connecting! " +
                        "\ncode: " + code +
                        "\nmessage: " + message +
                        "\nException: " + e
                );
            }
        }, ConnectionState.ALL);

        // The channel name is the trade id as text; for example, trade 42 listens on "42", the
        // same channel the messages screen subscribes to.
        Channel channel = pusher.subscribe(String.valueOf(trade.getId()));

        channel.bind("chat-event", new SubscriptionEventListener() {
            @Override
            public void onEvent(PusherEvent event) {
                Log.i("TRADE_LOG", "Received event with data: " + event.getData());
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(event.getData()).getAsJsonObject();
                TradeMessage tradeMessage = gson.fromJson(object.getAsJsonObject("message").toString(), TradeMessage.class);
                // Only a message whose sender id is 0 refreshes the details, and messages from any
                // other sender are ignored here. The refresh is a full GET rather than a change
                // taken from the event, and the calling activity's result is marked OK.
                if (tradeMessage.getSender().getId() == 0) {
                    getTradeDetails();
                    getActivity().setResult(Activity.RESULT_OK);
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The push connection, the pending requests and the queue's threads belong to this view; a
        // new view makes its own.
        pusher.disconnect();
        queue.cancelAll(request -> true);
        queue.stop();
    }

    private void getTradeDetails() {
        // The locale and credentials go in the query string, and the URL is kept in the url field,
        // which only this method writes.
        url = getActivity().getString(R.string.server_host_api) + "trades/" +
                trade.getId() + "?lang=" + prefManager.getSelectedLocale() +
                "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken();

        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A body that fails to parse is replaced by an empty Trade, and the
                            // views are then redrawn from whatever the trade field holds.
                            trade = gson.fromJson(response, Trade.class);
                        } catch (Exception e) {
                            trade = new Trade();
                        }
                        setupViews();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Caching is turned off for every request in this class, so each fetch goes to the server.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    public void setupViews() {
        // Each getter chain below expects the trade, its state, offer, offer user, both methods
        // and the currency to be present.
        state.setText(trade.getState().getName());
        tradeDate.setText(trade.getDate());
        seller.setText(trade.getOffer().getUser().getName());
        offerDate.setText(trade.getOffer().getDate());
        sellMethod.setText(trade.getOffer().getSellMethod().getName());
        buyMethod.setText(trade.getOffer().getBuyMethod().getName());
        // The price gets the R.string.dzd text appended, while the amount gets the offer
        // currency's symbol instead.
        price.setText(trade.getOffer().getPrice() + " " + getString(R.string.dzd));
        amount.setText(trade.getAmount() + " " + trade.getOffer().getCurrency().getSymbol());

        // State ids 1 to 4 each set the four action controls; any other id leaves their visibility
        // as it was.
        switch (trade.getState().getId()) {
            // In state 1, the pay and cancel buttons appear only for the user whose username
            // matches the trade's client, and feedback stays hidden.
            case 1:
                feedbackArea.setVisibility(View.GONE);
                submitFeedback.setVisibility(View.GONE);
                if (trade.getClient().getUsername().equals(prefManager.getUsername())) {
                    markAsPaid.setVisibility(View.VISIBLE);
                    cancelTrade.setVisibility(View.VISIBLE);
                } else {
                    markAsPaid.setVisibility(View.GONE);
                    cancelTrade.setVisibility(View.GONE);
                }
                break;
            // State 2 hides every action control for both sides.
            case 2:
                feedbackArea.setVisibility(View.GONE);
                submitFeedback.setVisibility(View.GONE);
                markAsPaid.setVisibility(View.GONE);
                cancelTrade.setVisibility(View.GONE);
                break;
            // State 3 splits the roles: the client may only cancel, and any other user may only
            // mark the trade as paid.
            case 3:
                if (trade.getClient().getUsername().equals(prefManager.getUsername())) {
                    feedbackArea.setVisibility(View.GONE);
                    submitFeedback.setVisibility(View.GONE);
                    markAsPaid.setVisibility(View.GONE);
                    cancelTrade.setVisibility(View.VISIBLE);
                } else {
                    feedbackArea.setVisibility(View.GONE);
                    submitFeedback.setVisibility(View.GONE);
                    markAsPaid.setVisibility(View.VISIBLE);
                    cancelTrade.setVisibility(View.GONE);
                }
                break;
            // State 4 shows the feedback form to both sides and hides the pay and cancel buttons.
            case 4:
                feedbackArea.setVisibility(View.VISIBLE);
                submitFeedback.setVisibility(View.VISIBLE);
                markAsPaid.setVisibility(View.GONE);
                cancelTrade.setVisibility(View.GONE);
                break;
        }

        // Feedback is fetched only in state 4, so every redraw in that state issues a new feedback
        // request, including the redraw after submitting feedback.
        if (trade.getState().getId() == 4) {
            getFeedbacks();
        }
    }

    private void getFeedbacks() {
        // The trade parameter limits the list to this trade, and the credentials again go in the
        // query string.
        String feedbacksUrl = getString(R.string.server_host_api) + "feedbacks?" +
                "lang=" + prefManager.getSelectedLocale() + "&" +
                "username=" + prefManager.getUsername() + "&" +
                "token=" + prefManager.getSessionToken() + "&" +
                "trade=" + trade.getId();

        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, feedbacksUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            feedbacks = gson.fromJson(
                                    response,
                                    new TypeToken<List<Feedback>>() {
                                    }.getType()
                            );
                        } catch (Exception e) {
                            feedbacks = new ArrayList<>();
                        }
                        // So does an empty body or "null", which parses to null.
                        if (feedbacks == null) {
                            feedbacks = new ArrayList<>();
                        }

                        // An entry whose user matches the current username fills the editable
                        // form; any other entry fills the other party's panel, and if several do,
                        // the last one wins. Both branches relabel the submit button as an update
                        // once any feedback is present.
                        for (int i = 0; i < feedbacks.size(); i++) {
                            if (feedbacks.get(i).getUser().getUsername().equals(prefManager.getUsername())) {
                                feedback.setText(feedbacks.get(i).getFeedback());
                                // A rate of -1 selects the dislike option, and any other value,
                                // such as 1, selects like.
                                if (feedbacks.get(i).getRate() == -1) {
                                    rate.check(R.id.dislike);
                                } else {
                                    rate.check(R.id.like);
                                }
                                submitFeedback.setText(R.string.update_feedback);
                            } else {
                                // The other party's panel is made visible only here, so a response
                                // without such an entry leaves it as the layout defines it.
                                traderFeedbackArea.setVisibility(View.VISIBLE);
                                traderFeedback.setText(feedbacks.get(i).getFeedback());
                                traderName.setText(feedbacks.get(i).getUser().getName());
                                if (feedbacks.get(i).getRate() == -1) {
                                    disliked.setVisibility(View.VISIBLE);
                                    liked.setVisibility(View.GONE);
                                } else {
                                    disliked.setVisibility(View.GONE);
                                    liked.setVisibility(View.VISIBLE);
                                }
                                submitFeedback.setText(R.string.update_feedback);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            }
        });

        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    private void submitAFeedback() {
        // The success and error listeners below both dismiss this dialog.
        progressDialog.show();
        String url = getString(R.string.server_host_api) + "feedbacks";

        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        // The response body is not read. setupViews redraws from the current trade
                        // and, in state 4, fetches the feedback again.
                        setupViews();
                        // Sets the host activity's result to OK, so the screen that started it
                        // receives RESULT_OK when it finishes.
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("username", prefManager.getUsername());
                params.put("token", prefManager.getSessionToken());
                params.put("trade", String.valueOf(trade.getId()));
                params.put("feedback", feedback.getText().toString());
                // Any checked option other than like, including no choice at all, is sent as -1.
                if (rate.getCheckedRadioButtonId() == R.id.like) {
                    params.put("rate", String.valueOf(1));
                } else {
                    params.put("rate", String.valueOf(-1));
                }
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    private void markTradeAsPaid() {
        progressDialog.show();
        // The PUT carries only the credentials as form fields, and the trade id is in the path.
        String url = getString(R.string.server_host_api) + "trades/" + trade.getId();

        StringRequest stringRequest = new StringRequest(StringRequest.Method.PUT, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply is not parsed; the views are redrawn from the trade held in
                        // this fragment.
                        setupViews();
                        progressDialog.dismiss();
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("username", prefManager.getUsername());
                params.put("token", prefManager.getSessionToken());
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    private void cancelTrade() {
        progressDialog.show();
        // Unlike the PUT and POST, this request has no getParams override, so the credentials go
        // in the query string.
        String url = getString(R.string.server_host_api) + "trades/" + trade.getId() + "?" +
                "username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken();

        StringRequest stringRequest = new StringRequest(StringRequest.Method.DELETE, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setupViews();
                        progressDialog.dismiss();
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            }
        });

        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }
}
