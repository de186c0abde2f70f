/*
 * Downloads an image from a path under a fixed base URL and shows it in the profile activity's
 * driverImage view. The network read happens on the thread that calls run, and only the
 * setImageBitmap call is posted to the UI thread, because views must be changed there.
 */
package app.ui.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telbeno.drvpartner.RideE_Profile;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoaderRunnable implements Runnable {

    public final String url;
    public final RideE_Profile.ProfileLoadTask owner;

    public ImageLoaderRunnable(RideE_Profile.ProfileLoadTask profileLoadTask, String url) {
        this.owner = profileLoadTask;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection con = (HttpURLConnection)
                            (new URL("https://api.example/"+url)).openConnection();
            con.setUseCaches(true);
            // decodeStream returns null when the bytes are not an image, and that null is then set
            // on the view.
            final Bitmap bitmap = BitmapFactory.decodeStream(con.getInputStream());
            owner.activity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    owner.activity.driverImage.setImageBitmap(bitmap);
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Every exception is only printed, so a failed download leaves the view as it was.
            e.printStackTrace();
        }

    }
}
