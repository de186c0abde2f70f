/*
 * Builds one transaction from a JSON object, using a default for each missing key.
 */
package app.route;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionInfo {
    public Date date;
    public String description;
    public float amount;

    public TransactionInfo(JSONObject json) throws JSONException {
        // tDate is in epoch seconds, e.g. 1000 becomes 1,000,000 ms. Missing keys give a null
        // date, a null description and an amount of 0.
        date = json.has("tDate") ? new Date(TimeUnit.SECONDS.toMillis(json.getLong("tDate"))) : null;
        description = json.has("tDesc") ? json.getString("tDesc") : null;
        amount = json.has("tAmount") ? (float) json.getDouble("tAmount") : 0f;
    }
}
