/*
 * A plain holder for a code, a label and a boxed Float rate that may be null.
 */
package app.route;

public class RateEntry {

    public String code;
    public String label;
    public Float rate;

    public RateEntry(String code, String label, Float rate) {
        this.code = code;
        this.label = label;
        this.rate = rate;
    }
}
