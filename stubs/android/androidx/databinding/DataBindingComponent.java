// Stand-in for the DataBindingComponent interface that the data binding compiler generates for an app (no compiler runs here).
package androidx.databinding;

/**
 * Holds the instance binding adapters of an app's layouts. The app declares none, so it is empty.
 */
public interface DataBindingComponent {
}
