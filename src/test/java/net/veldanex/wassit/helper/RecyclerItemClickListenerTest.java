/*
 * Checks that RecyclerItemClickListener reports the position of a tapped row and nothing for a tap
 * outside the rows.
 */
package net.veldanex.wassit.helper;

import static net.veldanex.wassit.StubTest.tap;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.veldanex.wassit.adapter.TradeMethodAdapter;
import net.veldanex.wassit.model.TradeMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecyclerItemClickListenerTest {

    @Test
    public void reportsTheTappedRowOnly() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new TradeMethodAdapter(new Gson().fromJson("[{name:'CCP'},{name:'BaridiMob'},{name:'Cash'}]",
                new TypeToken<List<TradeMethod>>() {}.getType()), context));
        List<Integer> taps = new ArrayList<>();
        list.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent event) {
                taps.add(position);
            }
        }));
        // An exact 320 by 1000 layout gives the three rows real bounds, which both taps rely on.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 1000);

        tap(list, 1);
        // This tap lands near the bottom edge, where the test expects no row, so only position 1
        // should be recorded.
        tap(list, 10, 990);

        assertEquals(List.of(1), taps);
    }
}
