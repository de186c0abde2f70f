/*
 * A plain holder pairing a title and note with a boxed Boolean selection flag that may be null.
 */
package app.route;

public class RouteItem {

    public String title;
    public String note;
    public Boolean selected;

    public RouteItem(String title, String note, Boolean selected) {
        this.title = title;
        this.note = note;
        this.selected = selected;
    }
}
