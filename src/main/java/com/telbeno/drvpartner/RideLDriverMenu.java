/*
 * Driver menu screen with five entries (home, profile, wallet, ride history, messages), each with
 * an icon view and a text view routed to one listener. Home and the Up arrow just finish this
 * screen. The other entries start their activity with FLAG_ACTIVITY_NEW_TASK and then finish this
 * menu, so it does not stay on the back stack beneath them.
 */
package com.telbeno.drvpartner;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class RideLDriverMenu extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Up arrow shown here is handled by the android.R.id.home case in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_l_menu);

        findViewById(R.id.xtvt_l_home_icon).setOnClickListener(menuClickListener);
        findViewById(R.id.xtvt_l_home_txt).setOnClickListener(menuClickListener);

        findViewById(R.id.xtvt_l_profile_icon).setOnClickListener(menuClickListener);
        findViewById(R.id.xtvt_l_profile_txt).setOnClickListener(menuClickListener);

        findViewById(R.id.xtvt_l_wallet_icon).setOnClickListener(menuClickListener);
        findViewById(R.id.xtvt_l_wallet_txt).setOnClickListener(menuClickListener);

        findViewById(R.id.xtvt_l_rides_icon).setOnClickListener(menuClickListener);
        findViewById(R.id.xtvt_l_rides_txt).setOnClickListener(menuClickListener);

        findViewById(R.id.messageIcon).setOnClickListener(menuClickListener);
        findViewById(R.id.messageTxt).setOnClickListener(menuClickListener);
    }

    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Icon and text ids share each case, so tapping either part of an entry does the same
            // thing. Ids not listed are ignored.
            switch (view.getId()) {
                case R.id.xtvt_l_home_txt:
                case R.id.xtvt_l_home_icon:
                    seeHome(view);
                    break;
                case R.id.xtvt_l_profile_txt:
                case R.id.xtvt_l_profile_icon:
                    seeProfile(view);
                    break;
                case R.id.xtvt_l_wallet_txt:
                case R.id.xtvt_l_wallet_icon:
                    seeWallet(view);
                    break;
                case R.id.xtvt_l_rides_txt:
                case R.id.xtvt_l_rides_icon:
                    seeRideHistory(view);
                    break;
                case R.id.messageTxt:
                case R.id.messageIcon:
                    seeMessages(view);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Finishing returns to the screen beneath this menu.
     */
    public void seeHome(View view) {
        finish();
    }

    public void seeProfile(View view) {
        openActivity(RideE_Profile.class);
    }

    public void seeRideHistory(View view) {
        openActivity(RideMRideHistory.class);
    }

    public void seeWallet(View view) {
        openActivity(RideFWalletInfo.class);
    }

    public void seeMessages(View view) {
        openActivity(xtvtSNotificationMessage.class);
    }

    /**
     * Takes the class of the target activity. The menu finishes right after starting it, so Back
     * from the target does not return here.
     */
    public void openActivity(Class activity) {
        Intent intent = new Intent(this, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // determines the id of the menu item
                finish();

                return true; // returning true implies that you have handled the event
        }

        return super.onOptionsItemSelected(item);
    }
}
