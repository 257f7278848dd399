package app.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import au.com.telvito.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A grid of a fixed number of photo slots in the activity's photo_manager_grid. A slot shows a
 * spinner until its bitmap is set in adapter.items; tapping a loaded photo shows it in
 * photo_manager_image_fullscreen, and fullscreenBitmap holds it until the activity hides it.
 */
public class PhotoGallery implements AdapterView.OnItemClickListener {
    public final Activity activity;
    public final PhotoAdapter adapter;
    public Bitmap fullscreenBitmap = null;

    public PhotoGallery(int count, Activity activity) {
        this.activity = activity;
        this.adapter = new PhotoAdapter(count);
        GridView grid = (GridView) activity.findViewById(R.id.photo_manager_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bitmap bitmap = adapter.items.get(position);
        if (bitmap == null) {
            return;
        }
        fullscreenBitmap = bitmap;
        ImageView fullscreen = (ImageView) activity.findViewById(R.id.photo_manager_image_fullscreen);
        fullscreen.setImageBitmap(bitmap);
        fullscreen.setVisibility(View.VISIBLE);
        fullscreen.bringToFront();
    }

    /**
     * One square cell per slot, the width of the grid's columns; null items are still loading.
     */
    public class PhotoAdapter extends BaseAdapter {
        public final List<Bitmap> items;

        public PhotoAdapter(int count) {
            items = new ArrayList<Bitmap>(Collections.nCopies(count, (Bitmap) null));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bitmap bitmap = items.get(position);
            View cell;
            if (bitmap == null) {
                cell = new ProgressBar(activity);
            } else {
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(bitmap);
                cell = image;
            }
            int size = ((GridView) parent).getColumnWidth();
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            return cell;
        }
    }
}
