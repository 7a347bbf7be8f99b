/*
 * Checks the list adapters one row at a time, without a RecyclerView around them. Each test builds
 * an adapter from JSON through Gson, then creates and binds a holder for one position and reads
 * the bound views. The message rows also depend on the username saved in PrefManager.
 */
package net.veldanex.wassit.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import net.veldanex.wassit.R;
import net.veldanex.wassit.helper.PrefManager;
import net.veldanex.wassit.model.Currency;
import net.veldanex.wassit.model.TradeMessage;
import net.veldanex.wassit.model.TradeMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(context);

    /**
     * The TypeToken carries the element type past erasure, so Gson builds Currency, TradeMethod or
     * TradeMessage objects instead of generic maps.
     */
    private <T> List<T> list(String json, TypeToken<List<T>> type) {
        return new Gson().fromJson(json, type.getType());
    }

    /**
     * Always passes view type 0; the FrameLayout only serves as the parent that the row layout is
     * inflated against.
     */
    private <VH extends RecyclerView.ViewHolder> VH bind(RecyclerView.Adapter<VH> adapter, int position) {
        VH holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void currencyAndTradeMethodRowsShowInTheDefaultItem() {
        CurrencyAdapter currencies = new CurrencyAdapter(list("[{name:'Euro',symbol:'€'},{name:'US Dollar',symbol:'$'}]",
                new TypeToken<List<Currency>>() {}), context);
        TradeMethodAdapter methods = new TradeMethodAdapter(list("[{name:'CCP'}]", new TypeToken<List<TradeMethod>>() {}), context);

        assertEquals(2, currencies.getItemCount());
        // A currency row reads name, " - ", symbol, so position 1 gives "US Dollar - $".
        assertEquals("US Dollar - $", ((TextView) bind(currencies, 1).itemView.findViewById(R.id.name)).getText().toString());
        assertEquals(1, methods.getItemCount());
        assertEquals("CCP", ((TextView) bind(methods, 0).itemView.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void messagesArePlacedBySender() {
        // The saved username decides which messages count as the reader's own, so it must be set
        // before any row is bound.
        new PrefManager(context).setUsername("amine");
        TradeMessageAdapter adapter = new TradeMessageAdapter(list("["
                + "{sender:{id:0,name:'Wassit',username:'wassit'},content:'Trade opened'},"
                + "{sender:{id:1,name:'Amine',username:'amine'},content:'Paid'},"
                + "{sender:{id:2,name:'Karim',username:'karim'},content:'Thanks'}]",
                new TypeToken<List<TradeMessage>>() {}), context);
        // Row by row: the sender with id 0 is centred in yellow, the saved user amine goes to the
        // end in green, and anyone else goes to the start in blue.
        int[][] expected = {{Gravity.CENTER, R.color.msg_yellow}, {Gravity.END, R.color.msg_green}, {Gravity.START, R.color.msg_blue}};
        for (int i = 0; i < expected.length; i++) {
            CardView card = bind(adapter, i).itemView.findViewById(R.id.card_view);
            assertEquals(expected[i][0], ((CoordinatorLayout.LayoutParams) card.getLayoutParams()).gravity);
            // getCardBackgroundColor returns a ColorStateList, so its default colour is compared
            // with the resolved colour resource.
            assertEquals(context.getColor(expected[i][1]), card.getCardBackgroundColor().getDefaultColor());
        }
    }
}
