/*
 * Shows one notification passed in the Intent extra "messageInfo". Its title goes in the action
 * bar, and its body is rendered as HTML with clickable links. Both the action-bar home button and
 * the layout's back button close the screen.
 */
package com.telbeno.drvpartner;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.textview.MaterialTextView;
import com.telbeno.drvpartner.models.NotificationMessage;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class xtvtTNotificationMessageDetail extends AppCompatActivity {

    public MaterialTextView titleView;

    public MaterialTextView bodyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras, no layout is set and the screen stays empty.
        if (getIntent().getExtras() != null)
        {
            // The key must match the one the sender used; the message arrives through
            // NotificationMessage's Parcelable creator.
            NotificationMessage messageInfo = getIntent().getParcelableExtra("messageInfo");
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ActionBar actionBar = this.getSupportActionBar();
            actionBar.setTitle(messageInfo.title);
            this.setContentView(R.layout.xtvt_t_notification_detail);
            this.findViewById(R.id.xtvt_t_back_button).setOnClickListener(this.backClickListener);
            this.titleView = this.findViewById(R.id.xtvt_t_msg_title);
            this.bodyView = this.findViewById(R.id.xtvt_t_msg_body);
            // The title already appears in the action bar, so its view in the layout is hidden.
            this.titleView.setVisibility(View.GONE);

            this.bodyView.setText(Html.fromHtml(messageInfo.body));
            // Without LinkMovementMethod, links in the HTML body would be styled but would not
            // respond to taps.
            this.bodyView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            // The listener checks the view id, so it does nothing if attached to any other view.
            if (id == R.id.xtvt_t_back_button) {
                xtvtTNotificationMessageDetail.this.finish();
            }
        }
    };
}
