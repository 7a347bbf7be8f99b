/*
 * Shows the chat for one trade, passed in as a JSON argument, and lets the user post to it.
 * getMessages loads the whole list into a new adapter and scrolls to the end. It runs when the
 * view is created, after each successful send, and on every chat event on the trade's push
 * channel. sendMessage posts the typed text and disables the send button until the server answers,
 * and onDestroyView disconnects the channel and cancels and stops the request queue.
 */
package net.veldanex.wassit.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import net.veldanex.wassit.adapter.TradeMessageAdapter;
import net.veldanex.wassit.helper.PrefManager;
import net.veldanex.wassit.model.Trade;
import net.veldanex.wassit.model.TradeMessage;

public class TradeMessagesFragment extends Fragment {
    private RequestQueue queue;
    private Gson gson;
    private PrefManager prefManager;
    private String url;
    private Trade trade;
    /**
     * The last fetched list. It is never null after a response, since both failed parses and null
     * bodies become an empty list.
     */
    private List<TradeMessage> tradeMessagesList;
    private ProgressDialog progressDialog;
    private Pusher pusher;


    private RecyclerView messages;
    private ProgressBar progress;
    private ImageView send;
    private EditText message;

    /**
     * Rebuilt on every fetch rather than updated, so each refresh replaces the whole list on
     * screen.
     */
    private TradeMessageAdapter tradeMessageAdapter;
    private RecyclerView.LayoutManager mLayoutManager;


    public TradeMessagesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_trade_messages, container, false);

        prefManager = new PrefManager(getActivity());
        queue = Volley.newRequestQueue(getActivity());
        gson = new Gson();

        // Requires the "trade" argument holding a Trade as JSON; only its id is used here, for
        // URLs, parameters and the channel name.
        trade = gson.fromJson(getArguments().getString("trade"), Trade.class);
        messages = v.findViewById(R.id.messages);
        progress = v.findViewById(R.id.progress);
        send = v.findViewById(R.id.send);
        message = v.findViewById(R.id.message);

        // A one-column grid lays the messages out as a plain vertical list.
        mLayoutManager = new GridLayoutManager(getActivity(), 1);
        messages.setLayoutManager(mLayoutManager);
        messages.setItemAnimator(new DefaultItemAnimator());

        // The spinner shows until the first fetch answers, and the list stays hidden until then.
        progress.setVisibility(View.VISIBLE);
        messages.setVisibility(View.GONE);
        getMessages();

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored, but text made only of spaces is still sent.
                if (message.getText().toString().length() > 0) {
                    sendMessage();
                }
            }
        });

        PusherOptions options = new PusherOptions();
        options.setCluster("eu");
        options.setHost(getString(R.string.pusher_host)).setWsPort(getResources().getInteger(R.integer.pusher_port)).setUseTLS(getResources().getBoolean(R.bool.pusher_use_tls));
        // onDestroyView disconnects it, which drops the channel and its listener too.
        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);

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

        // Same channel name as the details screen, the trade id as text, so when both are open one
        // event reaches both.
        Channel channel = pusher.subscribe(String.valueOf(trade.getId()));

        channel.bind("chat-event", new SubscriptionEventListener() {
            @Override
            public void onEvent(PusherEvent event) {
                Log.i("TRADE_LOG", "Received event with data: " + event.getData());
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(event.getData()).getAsJsonObject();
                // The parsed message is not used; any event simply triggers a full refetch, so an
                // event without a "message" object still throws here before the refetch.
                TradeMessage tradeMessage = gson.fromJson(object.getAsJsonObject("message").toString(), TradeMessage.class);
                // Refetches the full list rather than adding the pushed message.
                getMessages();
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

    private void getMessages() {
        // Stored in the url field; the locale, credentials and trade id all go in the query
        // string.
        url = getActivity().getString(R.string.server_host_api) + "messages?" +
                "lang=" + prefManager.getSelectedLocale() + "&" +
                "username=" + prefManager.getUsername() + "&" +
                "token=" + prefManager.getSessionToken() + "&" +
                "trade=" + trade.getId();

        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any answer, even one that fails to parse, swaps the spinner for the
                        // list.
                        progress.setVisibility(View.GONE);
                        messages.setVisibility(View.VISIBLE);

                        try {
                            tradeMessagesList = gson.fromJson(
                                    response,
                                    new TypeToken<List<TradeMessage>>() {
                                    }.getType()
                            );
                        } catch (Exception e) {
                            tradeMessagesList = new ArrayList<>();
                        }
                        // An empty body or "null" parses to null.
                        if (tradeMessagesList == null) {
                            tradeMessagesList = new ArrayList<>();
                        }

                        // A fresh adapter is made for each fetch, and attaching it to the
                        // RecyclerView redraws every row.
                        tradeMessageAdapter = new TradeMessageAdapter(tradeMessagesList, getActivity());
                        tradeMessageAdapter.notifyDataSetChanged();

                        if (messages != null) {
                            messages.setAdapter(tradeMessageAdapter);
                            tradeMessageAdapter.notifyDataSetChanged();
                            // Scrolls to the last item; for example, 12 messages scroll to
                            // position 11.
                            messages.scrollToPosition(tradeMessagesList.size() - 1);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the spinner is hidden, but the list stays hidden if no fetch has
                // succeeded yet.
                progress.setVisibility(View.GONE);
            }
        });
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    private void sendMessage() {
        // A new dialog is made for each send and kept in the field so that both listeners can
        // dismiss it.
        progressDialog = ProgressDialog.show(
                getActivity(),
                null,
                getActivity().getString(R.string.wait_connect_dialog), true
        );
        // Disabling send stops a second post of the same text while this one is pending; both
        // listeners enable it again.
        send.setEnabled(false);
        String url = getString(R.string.server_host_api) + "messages";

        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // The field is cleared only on success, so a failed send keeps the text
                        // for another try.
                        message.setText("");
                        send.setEnabled(true);
                        getMessages();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                send.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley reads these when it builds the body, so "content" is the field's text at
                // send time.
                Map<String, String> params = new HashMap<>();
                params.put("username", prefManager.getUsername());
                params.put("token", prefManager.getSessionToken());
                params.put("trade", String.valueOf(trade.getId()));
                params.put("content", message.getText().toString());
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }
}
