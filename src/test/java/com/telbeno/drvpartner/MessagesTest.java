/*
 * Drives the messages screen end to end under Robolectric. A signed-in driver opens it from the
 * main screen's menu and waits for the two messages the backend holds. The first row must show
 * title, body as plain text and the sent time as day/month/year. Tapping the row opens the detail
 * screen, which puts the title in the action bar, hides its own title view and keeps the body's
 * link tappable. Its back button returns to the list.
 */
package com.telbeno.drvpartner;

import static com.telbeno.drvpartner.WalletTest.field;
import static com.telbeno.drvpartner.WalletTest.row;
import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;


import com.firebase.ui.auth.SignInActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Test
    public void messagesListPlainTextWithUkDatesAndARowOpensItsHtmlWithLinks() throws Exception {
        AppHost host = new AppHost();
        RideAMain main = host.signedIn("driver@example.com", SignInActivity.class, RideAMain.class);
        xtvtSNotificationMessage messages = ProfileTest.fromMenu(host, main, R.id.messageTxt, xtvtSNotificationMessage.class);
        // The list fills asynchronously from the backend, so the rows below are read only after
        // both messages have arrived.
        AppHost.until("the messages", () -> messages.messages.size() == 2, 10000);

        View first = row(messages.findViewById(R.id.xtvt_s_notification_list), 0);
        assertEquals("Welcome on board", field(first, R.id.xtvt_s_rv_title).getText().toString());
        assertEquals("Thank you for driving with us. Read the driver guide.", field(first, R.id.xtvt_s_rv_body).getText().toString());
        // The expected text is formatted here with the same pattern and the JVM's default time
        // zone, so the check holds in whatever zone the test runs.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(1764547200000L)), field(first, R.id.xtvt_s_rv_dateSent).getText().toString());

        first.performClick();
        xtvtTNotificationMessageDetail detail = host.follow(xtvtTNotificationMessageDetail.class, 5000);
        assertEquals("Welcome on board", detail.getSupportActionBar().getTitle());
        assertEquals(View.GONE, detail.titleView.getVisibility());
        TextView body = detail.bodyView;
        // In the list the body is compared as plain text, but here it is read as Spanned: the
        // first URL span must carry the link the message body holds.
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals("https://backend.example/guide", links[0].getURL());
        // Without a LinkMovementMethod the span would be drawn but taps on it would not open the
        // link.
        assertEquals(true, body.getMovementMethod() instanceof LinkMovementMethod);

        detail.findViewById(R.id.xtvt_t_back_button).performClick();
        host.follow(xtvtSNotificationMessage.class, 5000);
    }
}
