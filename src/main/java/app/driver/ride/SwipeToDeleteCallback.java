/*
 * Lets the user delete a toll row in a RecyclerView by swiping it left or right, with dragging
 * turned off. onSwiped asks the adapter to remove the item at the swiped position. onChildDraw
 * moves the row with the finger and paints a red strip with a delete icon into the gap the row
 * leaves behind.
 */
package app.driver.ride;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telbeno.drvpartner.R;

import app.ui.adapters.TollListAdapter;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public final TollListAdapter adapter;
    public Drawable deleteIcon;
    public final ColorDrawable background;

    public SwipeToDeleteCallback(TollListAdapter adapter) {
        // Zero drag directions disable reordering, and both horizontal swipe directions lead to
        // onSwiped.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
        this.deleteIcon = adapter.context.getDrawable(R.drawable.ic_delete_white_24);
        this.background = new ColorDrawable(Color.RED);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        //Remove swiped item from adapter
        this.adapter.removeItem(viewHolder.getAdapterPosition());
    }

    /**
     * The superclass drawing is never called, so this method lifts and translates the row itself.
     * During an active swipe with no saved elevation in the tag, the row is raised one above its
     * highest sibling; siblings at 2 and 4, for example, give 5. The old value goes into the tag,
     * so later frames skip this step while the tag is set.
     */
    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;

        // This following if block is to prevent elevation overlaying issue
        if (isCurrentlyActive) {
            if (itemView.getTag(R.id.item_touch_helper_previous_elevation) == null) {
                Float originalElevation = ViewCompat.getElevation(itemView);
                float newElevation = 0.0f;
                int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = recyclerView.getChildAt(i);
                    if (child != itemView) {
                        float cElevation = ViewCompat.getElevation(child);
                        if (cElevation > newElevation) {
                            newElevation = cElevation;
                        }
                    }
                }
                ViewCompat.setElevation(itemView, newElevation + 1);
                itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
            }
        }
        itemView.setTranslationX(dX);
        itemView.setTranslationY(dY);

        View itemV = viewHolder.itemView;
        // The icon is centred vertically, and the same gap is kept from the side edge. A 120 px
        // row with a 24 px icon gives a 48 px margin both ways.
        int iconMargin = (itemV.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        int iconTop = itemV.getTop() + (itemV.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + deleteIcon.getIntrinsicHeight();

        if (dX > 0) { // Swiping to the right
            int iconLeft = itemV.getLeft() + iconMargin;
            int iconRight = itemV.getLeft() + iconMargin + deleteIcon.getIntrinsicWidth();
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            // The strip reaches 20 px past the swipe distance. At dX 100 on a row whose left edge
            // is 0, it covers 0 to 120.
            background.setBounds(itemV.getLeft(), itemV.getTop(),
                    itemV.getLeft() + ((int) dX) + 20, itemV.getBottom());

        } else if (dX < 0) { // Swiping to the left
            int iconLeft = itemV.getRight() - iconMargin - deleteIcon.getIntrinsicWidth();
            int iconRight = itemV.getRight() - iconMargin;
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            background.setBounds(itemV.getRight() + ((int) dX) - 20,
                    itemV.getTop(), itemV.getRight(), itemV.getBottom());

        } else { // view is unSwiped
            // With no offset, both drawables get empty bounds, so nothing shows behind the row.
            deleteIcon.setBounds(0, 0, 0, 0);
            background.setBounds(0, 0, 0, 0);
        }

        // The background is drawn first so the icon is painted on top of it.
        background.draw(canvas);
        deleteIcon.draw(canvas);

    }
}
