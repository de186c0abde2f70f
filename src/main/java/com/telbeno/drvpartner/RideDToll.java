package com.telbeno.drvpartner;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import g.b.c.h_2;
import g.b.c.s;
import g.n.b.p_2;
import g.t.b.o_2;

import app.driver.ride.AddTollDialog;
import app.driver.ride.SwipeToDeleteCallback;
import app.route.RateEntry;
import app.ui.adapters.TollListAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for editing the toll list of the current ride. It adds entries from AddTollDialog and
 * shows the running total of all rates.
 */
public class RideDToll extends h_2 implements AddTollDialog.TollDialogListener,
        TollListAdapter.OnTollClickListener {

    public final String tag = getClass().getSimpleName();
    public RecyclerView tollList;
    public TollListAdapter adapter;
    /**
     * This is the same list object as RideDOnBoard.tollItems, not a copy. Entries added here are
     * visible through that field too.
     */
    public List<RateEntry> tollItems = RideDOnBoard.tollItems;
    public FirebaseAuth auth;

    @Override
    public void onCancelled(g.n.b.b dialog) {
        Log.d(tag, "Cancel Pressed");
    }

    /**
     * Refreshes the adapter and recomputes the total from scratch on every call. An empty list
     * shows "0.00", and 1234.5 is shown as "1,234.50".
     */
    public void updateTotal() {
        adapter.a_4.b();

        float sum = 0;
        for (int i = 0; i < tollItems.size(); i++) {
            sum += tollItems.get(i).rate;
        }
        DecimalFormat df = new DecimalFormat("###,##0.00");
        TextView totalToll = findViewById(R.id.totalTollValue);
        totalToll.setText(df.format(sum));
    }

    @Override
    public void onTollAdded(g.n.b.b dialog, String startPoint, String amount) {
        Log.d(tag, String.format("Enter Pressed, %s, %s", startPoint, amount));
        // The id is the list size plus one, taken before the add, so the first entry gets "1". A
        // non-numeric amount throws NumberFormatException before the list changes.
        tollItems.add(new RateEntry(String.valueOf(tollItems.size() + 1),
                startPoint, Float.parseFloat(amount)));
        adapter.a_4.b();
        updateTotal();
    }

    @Override
    public void onBackPressed() {
        // The result is set before leaving so the calling screen receives RESULT_OK with "Result"
        // = "Done".
        Intent intent = new Intent();
        intent.putExtra("Result", "Done");
        setResult(RESULT_OK, intent);
        e_2.a();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        K().d(true);
        ((s) K()).g_4.setTitle("Toll Fare Details");
        setContentView(R.layout.activity_d_toll);
        auth = FirebaseAuth.getInstance();
        tollList = findViewById(R.id.rvTollFareList);
        // Orientation 1 is LinearLayoutManager.VERTICAL. The list is not reversed.
        tollList.setLayoutManager(new LinearLayoutManager(1, false));
        adapter = new TollListAdapter(this, tollItems);
        adapter.onTollClickListener = this;
        tollList.setAdapter(adapter);
        o_2 itemTouchHelper = new o_2(new SwipeToDeleteCallback(adapter));
        // Attach the swipe helper to the toll list, detaching it from any previous list first
        RecyclerView previousList = itemTouchHelper.r;
        // A freshly built helper has no list yet, so only the attach branch below runs here.
        if (previousList != tollList) {
            if (previousList != null) {
                previousList.f0(itemTouchHelper);
                RecyclerView oldList = itemTouchHelper.r;
                RecyclerView.q touchListener = itemTouchHelper.A;
                oldList.z.remove(touchListener);
                if (oldList.A == touchListener) {
                    oldList.A = null;
                }
                List<RecyclerView.o_2> childAttachListeners = itemTouchHelper.r.M;
                if (childAttachListeners != null) {
                    childAttachListeners.remove(itemTouchHelper);
                }
                for (int i = itemTouchHelper.p.size() - 1; i >= 0; i--) {
                    o_2.f_2 recoverAnimation = itemTouchHelper.p.get(0);
                    recoverAnimation.g.cancel();
                    itemTouchHelper.m.a(recoverAnimation.e);
                }
                itemTouchHelper.p.clear();
                itemTouchHelper.w = null;
                itemTouchHelper.x = -1;
                VelocityTracker velocityTracker = itemTouchHelper.t;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    itemTouchHelper.t = null;
                }
                o_2.e gestureListener = itemTouchHelper.z;
                if (gestureListener != null) {
                    gestureListener.a = false;
                    itemTouchHelper.z = null;
                }
                if (itemTouchHelper.y != null) {
                    itemTouchHelper.y = null;
                }
            }
            itemTouchHelper.r = tollList;
            if (tollList != null) {
                // Swipe thresholds and touch slop are read from the new list's resources before
                // the helper is registered on it.
                Resources resources = tollList.getResources();
                itemTouchHelper.f = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_velocity);
                itemTouchHelper.g_4 = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_max_velocity);
                itemTouchHelper.q_2 = ViewConfiguration.get(itemTouchHelper.r.getContext()).getScaledTouchSlop();
                itemTouchHelper.r.g(itemTouchHelper);
                RecyclerView newList = itemTouchHelper.r;
                RecyclerView.q touchListener = itemTouchHelper.A;
                newList.z.add(touchListener);
                RecyclerView attachedList = itemTouchHelper.r;
                if (attachedList.M == null) {
                    attachedList.M = new ArrayList<>();
                }
                attachedList.M.add(itemTouchHelper);
                itemTouchHelper.z = itemTouchHelper.new e();
                itemTouchHelper.y = new g.i.j.d(itemTouchHelper.r.getContext(), itemTouchHelper.z);
            }
        }
        // Shows the total for entries already in the shared list when the screen opens.
        updateTotal();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On a null auth instance the screen returns result code 5, closes and opens Ride0PreAuth.
        if (auth == null) {
            setResult(5, null);
            finish();
            startActivity(new Intent(this, Ride0PreAuth.class));
        }
    }

    public void popUpToll(View view) {

        g.n.b.b popUpBox = new AddTollDialog();
        p_2 fragmentManager = F();
        // Show the dialog by adding it to the fragment manager under the "addToll" tag
        popUpBox.m = false;
        popUpBox.n = true;
        g.n.b.a transaction = new g.n.b.a(fragmentManager);
        transaction.e(0, popUpBox, "addToll", 1);
        transaction.c();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen without setting the result that the back button sets.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
