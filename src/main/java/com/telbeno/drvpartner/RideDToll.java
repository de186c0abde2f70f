/*
 * Shows and edits the toll charges for a ride. A vertical list is backed by a list shared with
 * RideDOnBoard, a dialog adds entries, rows can be swiped away, and a running total sits under the
 * list. Each add goes through onTollAdded, which appends to the shared list and recomputes the
 * total through updateTotal. Leaving with the back key hands RESULT_OK back to the caller.
 */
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.driver.ride.AddTollDialog;
import app.driver.ride.SwipeToDeleteCallback;
import app.route.RateEntry;
import app.ui.adapters.TollListAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RideDToll extends AppCompatActivity implements AddTollDialog.TollDialogListener,
        TollListAdapter.OnTollClickListener {

    public final String tag = getClass().getSimpleName();
    public RecyclerView tollList;
    public TollListAdapter adapter;
    /**
     * Refers to the same list object as RideDOnBoard.tollItems, not a copy, so entries added here
     * are still in that list after this screen closes.
     */
    public List<RateEntry> tollItems = RideDOnBoard.tollItems;
    public FirebaseAuth auth;

    @Override
    public void onCancelled(DialogFragment dialog) {
        Log.d(tag, "Cancel Pressed");
    }

    /**
     * Refreshes the rows, then adds up every rate and writes the sum to the total view. An empty
     * list shows 0.00, and rates 12.5 and 1000 show as 1,012.50 with the grouping separator.
     */
    public void updateTotal() {
        adapter.notifyDataSetChanged();

        float sum = 0;
        for (int i = 0; i < tollItems.size(); i++) {
            sum += tollItems.get(i).rate;
        }
        DecimalFormat df = new DecimalFormat("###,##0.00");
        TextView totalToll = findViewById(R.id.totalTollValue);
        totalToll.setText(df.format(sum));
    }

    @Override
    public void onTollAdded(DialogFragment dialog, String startPoint, String amount) {
        Log.d(tag, String.format("Enter Pressed, %s, %s", startPoint, amount));
        // The new entry's id is the list size plus one, so with two entries the added one gets id
        // "3". A non-numeric amount makes Float.parseFloat throw NumberFormatException here.
        tollItems.add(new RateEntry(String.valueOf(tollItems.size() + 1),
                startPoint, Float.parseFloat(amount)));
        adapter.notifyDataSetChanged();
        updateTotal();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, which finishes the activity. The Up button
        // in onOptionsItemSelected finishes without setting it, so on that path the caller gets
        // RESULT_CANCELED.
        Intent intent = new Intent();
        intent.putExtra("Result", "Done");
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Toll Fare Details");
        setContentView(R.layout.activity_d_toll);
        auth = FirebaseAuth.getInstance();
        tollList = findViewById(R.id.rvTollFareList);
        tollList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter gets this activity as its row click listener, and the swipe helper below
        // works through the same adapter.
        adapter = new TollListAdapter(this, tollItems);
        adapter.onTollClickListener = this;
        tollList.setAdapter(adapter);
        new ItemTouchHelper(new SwipeToDeleteCallback(adapter)).attachToRecyclerView(tollList);
        // Shows a starting total for entries that are already in the shared list.
        updateTotal();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (auth == null) {
            setResult(5, null);
            finish();
            startActivity(new Intent(this, Ride0PreAuth.class));
        }
    }

    public void popUpToll(View view) {

        DialogFragment popUpBox = new AddTollDialog();
        // Show the dialog by adding it to the fragment manager under the "addToll" tag
        popUpBox.show(getSupportFragmentManager(), "addToll");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
