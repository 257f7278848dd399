/*
 * Header row for a list built from the list_header layout. The constructor inflates the layout
 * into this view, binds the date value and the item count into their views through binders, and
 * sets the background of the trade plate header container. Nothing is kept after construction.
 */
package app.draw;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import au.com.telvito.R;

import app.binding.IntBinder;
import app.binding.StringBinder;
import app.binding.ViewCast;
import app.binding.ViewQuery;

/**
* Header row of a list showing a date, an item count and a background
* 
*/
public final class ListHeaderView extends RelativeLayout {
    public ListHeaderView(Context context, int dateValue, int itemCount, int backgroundResId) {
        super(context);

        // With attachToRoot set to true the inflated views become children of this layout, so the
        // finds below search this header.
        LayoutInflater.from(getContext()).inflate(R.layout.list_header, this, true);

        ViewQuery headerHolder = new ViewQuery(this);

        ViewQuery dateHolder = headerHolder.find(R.id.list_header_date);
        IntBinder dateBinder = new IntBinder(dateValue);
        View dateView = ViewCast.cast(dateHolder.view, dateBinder.viewClass);
        // The binder is applied only when the cast yields a view.
        if (dateView != null) {
            dateBinder.apply(dateView);
        }

        ViewQuery itemCountHolder = headerHolder.find(R.id.list_header_item_count);
        // The count is shown as decimal text, so 12 becomes "12".
        String itemCountText = String.valueOf(itemCount);
        StringBinder itemCountBinder = new StringBinder(itemCountText);
        View itemCountView = ViewCast.cast(itemCountHolder.view, itemCountBinder.viewClass);
        if (itemCountView != null) {
            itemCountBinder.apply(itemCountView);
        }

        ViewQuery tradePlateTypeHolder = headerHolder.find(R.id.trade_plate_list_header);
        Class<LinearLayout> tradePlateListHeaderClass = LinearLayout.class;
        View tradePlateListHeaderViewRaw = tradePlateTypeHolder.view;
        LinearLayout tradePlateListHeaderView = ViewCast.cast(tradePlateListHeaderViewRaw,  tradePlateListHeaderClass);

        tradePlateListHeaderView.setBackgroundResource(backgroundResId);
    }
}
