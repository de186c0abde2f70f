/*
 * Runs the whole app in a test JVM and prints what it shows. It also holds the tap vocabulary
 * other tests use through perform, view and dialog. start launches the app, then alternates settle
 * and print for each tap. settle runs the main looper in 100 ms steps with a GPS fix every second,
 * until no new screen opens for two real seconds. print lists notifications, newly opened screens,
 * and the texts of the top screen and its dialog. perform parses a tap and finds its target with
 * view, dialog, find, focused and clickable, each walking the view tree from a window's decor
 * view.
 */
package com.telbeno.drvpartner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telbeno.drvpartner.services.PushMessagesTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on this machine, as a tap on its icon does, and prints each screen it shows: its class and
 * its visible texts. Run: mvn -B -q test -Dtest=StartApp [-Dapp.signin=huawei] [-Dapp.driver=new@example.com]
 * [-Dapp.taps="tap:Accept;back"]. Taps, in order, once the app has settled: tap:<view id or text>,
 * row:<n> (a list row), menu:<menu item id>, type:<view id>=<text>, back; tap and type reach a dialog the screen shows.
 * Also item:<n> (an item of the dialog's list), inbox:<e-mail or phone> (types the code last sent there) and
 * push:<key>=<value>&... (a push data message to the app's service). Posted notifications are printed too; on the
 * locked phone a full-screen one opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The fixed point settle feeds to the device GPS.
     */
    static final double KLCC_LAT = 3.1579, KLCC_LNG = 101.7123;

    @Test
    public void start() throws Exception {
        // hms.available switches RideTrip's sign-in and push delivery to the Huawei path; it is
        // cleared at the end.
        if ("huawei".equals(System.getProperty("app.signin"))) System.setProperty("hms.available", "true");
        String driver = System.getProperty("app.driver", "driver@example.com");
        AppHost host = new AppHost();
        host.launch();
        print(host, settle(host, driver));
        // An unset app.taps gives "", which split turns into one empty entry, skipped below.
        for (String tap : System.getProperty("app.taps", "").split(";")) {
            if (tap.isEmpty()) continue;
            System.out.println(">> " + tap);
            perform(host.top(), tap);
            print(host, settle(host, driver));
        }
        System.clearProperty("hms.available");
    }

    /** Runs the app until nothing new happens for two seconds; signs in on the stand-ins' sign-in screens. */
    static List<Activity> settle(AppHost host, String driver) {
        List<Activity> opened = new ArrayList<>();
        long quietSince = System.currentTimeMillis();
        // Quiet time is measured on the wall clock, so the loop ends two real seconds after the
        // last new screen. Each tick advances device time by 100 ms and also sleeps 100 ms of real
        // time.
        for (int tick = 0; System.currentTimeMillis() - quietSince < 2000; tick++) {
            // the device's clock runs with the real one, and its GPS gives a fix every second
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Every tenth tick, one fix per second of device time.
            if (tick % 10 == 0) host.gpsFix(KLCC_LAT, KLCC_LNG);
            List<Activity> now = host.step();
            if (!now.isEmpty()) quietSince = System.currentTimeMillis();
            opened.addAll(now);
            for (Activity screen : now) AppHost.signIn(screen, driver);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return opened;
    }

    static void print(AppHost host, List<Activity> opened) {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints every notification posted so far, not only the new ones.
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            System.out.println("== notification: " + posted.extras.getString(Notification.EXTRA_TITLE) + ": " + posted.extras.getString(Notification.EXTRA_TEXT));
        }
        for (Activity screen : opened) System.out.println("== " + screen.getClass().getName());
        // An empty screens list means every screen has finished.
        if (host.screens.isEmpty()) {
            System.out.println("(the app has closed)");
            return;
        }
        System.out.println("== on screen: " + host.top().getClass().getName());
        for (String text : AppHost.texts(host.top())) System.out.println("   " + text.replace('\n', ' '));
        Dialog dialog = dialog(host.top());
        if (dialog == null) return;
        System.out.println("== dialog:");
        for (String text : AppHost.texts(dialog.getWindow().getDecorView())) System.out.println("   " + text.replace('\n', ' '));
    }

    static void perform(Activity screen, String tap) {
        // A limit of 2 keeps later colons in the value: "push:a=b:c" gives "push" and "a=b:c". A
        // tap without a colon gets an empty value.
        String[] parts = tap.split(":", 2);
        String what = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "back":
                screen.onBackPressed();
                break;
            case "menu":
                shadowOf(screen).clickMenuItem(screen.getResources().getIdentifier(what, "id", screen.getPackageName()));
                break;
            case "row":
                RecyclerView list = find(screen.getWindow().getDecorView(), RecyclerView.class);
                // Without measure and layout the list has no children. Row numbers count laid-out
                // children only, so a row below 1920 px cannot be tapped.
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1920);
                // The click goes to the row or its nearest ancestor with a listener.
                clickable(list.getChildAt(Integer.parseInt(what))).performClick();
                break;
            case "item":   // an item of the list in the dialog on top
                find(dialog(screen).getWindow().getDecorView(), ListView.class).performItemClick(null, Integer.parseInt(what), 0);
                break;
            case "inbox":   // the driver types the code last sent to this address or phone, key by key
                // An address with no code gives null and throws here. Each key goes to whichever
                // field has focus at that moment, so a screen that moves focus on input spreads
                // the code over its boxes.
                for (char key : AppHost.backend.state.inbox.get(what).toCharArray()) {
                    ((EditText) focused(screen.getWindow().getDecorView())).append(String.valueOf(key));
                }
                break;
            case "push":   // the push host hands the app a data message: push:<key>=<value>&...
                // The push goes to the provider matching hms.available: hms when set, fcm
                // otherwise.
                PushMessagesTest.deliver(System.getProperty("hms.available") != null ? "hms" : "fcm", what);
                break;
            case "type":
                // A limit of 2 keeps any "=" inside the typed text.
                String[] field = what.split("=", 2);
                ((EditText) view(screen, field[0])).setText(field[1]);
                break;
            default:
                // Every other verb, tap included, lands here and looks up the value as an id name
                // or a text.
                View view = view(screen, what);
                // A row of a dialog's list needs performItemClick with its position, so the list's
                // item listener runs rather than the row's own click.
                if (view.getParent() instanceof AdapterView) {   // an item of a dialog's list
                    AdapterView<?> items = (AdapterView<?>) view.getParent();
                    items.performItemClick(view, items.getPositionForView(view), 0);
                } else clickable(view).performClick();
        }
    }

    /** The view with this id name, or else with this text: on the dialog showing over the screen, or else on the screen. */
    static View view(Activity screen, String idOrText) {
        Dialog dialog = dialog(screen);
        // The dialog is searched first, so its button wins over a view with the same text beneath
        // it.
        View found = dialog != null ? view(screen, dialog.getWindow().getDecorView(), idOrText) : null;
        if (found == null) found = view(screen, screen.getWindow().getDecorView(), idOrText);
        if (found == null) throw new IllegalArgumentException("no view " + idOrText + " on " + screen.getClass().getSimpleName());
        return found;
    }

    static View view(Activity screen, View root, String idOrText) {
        // getIdentifier returns 0 for an unknown name, which moves on to the text search.
        int id = screen.getResources().getIdentifier(idOrText, "id", screen.getPackageName());
        View found = id != 0 ? root.findViewById(id) : null;
        if (found == null) {
            ArrayList<View> matches = new ArrayList<>();
            // Android matches text here case-insensitively and as a substring, so "Send" also
            // finds "Send code". The loop keeps the last exact match, else the first match.
            root.findViewsWithText(matches, idOrText, View.FIND_VIEWS_WITH_TEXT);
            if (!matches.isEmpty()) found = matches.get(0);
            for (View match : matches) if (((TextView) match).getText().toString().equals(idOrText)) found = match;
        }
        return found;
    }

    /** The screen's dialog showing on top, if any. */
    static Dialog dialog(Activity screen) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, so the topmost showing dialog of this screen is returned.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (owner == screen && shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    static View focused(View root) {
        // Depth-first: a focused root returns itself, an unfocused leaf returns null.
        if (root.isFocused() || !(root instanceof android.view.ViewGroup)) return root.isFocused() ? root : null;
        for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = focused(((android.view.ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static View clickable(View view) {
        View v = view;
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        return v.hasOnClickListeners() ? v : view;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first in child order, root included; null when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
