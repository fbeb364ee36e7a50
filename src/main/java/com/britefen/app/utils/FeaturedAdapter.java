/*
 * getView builds a new FrameLayout cell every time and ignores convertView. Each cell is sized in
 * pixels from dips and the screen density. The image is loaded through DrawableManager, which sets
 * it later on the UI thread.
 */
package com.britefen.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.britefen.app.R;
import com.britefen.app.model.Featured;

import java.util.List;

/**
 * Cells of the home grid: the entry's image with its title over the lower edge, in the entry's
 * text colour when it has one. Cells are built in code.
 */
public class FeaturedAdapter extends ArrayAdapter<Featured> {
    private static final int CELL_HEIGHT_DIPS = 120;
    private static final int PADDING_DIPS = 8;

    private final Context context;

    public FeaturedAdapter(Context context, List<Featured> values) {
        super(context, 0, values);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Featured featured = getItem(position);
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0, the padding is 16 px and the cell is 240 px high.
        int padding = (int) (PADDING_DIPS * density);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The placeholder is the background, so it shows until a loaded image covers it.
        imageView.setBackgroundResource(R.color.placeholder);
        // Entries without an image keep the placeholder colour.
        if (featured.getImage() != null) {
            DrawableManager.getInstance(context).fetchDrawableOnThread(featured.getImage(), imageView);
        }

        TextView titleView = new TextView(context);
        titleView.setText(featured.getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding(padding, padding, padding, padding);
        // textColor must be a format Color.parseColor accepts, such as "#RRGGBB".
        if (featured.getTextColor() != null) {
            // Color.parseColor throws IllegalArgumentException for any other format.
            titleView.setTextColor(Color.parseColor(featured.getTextColor()));
        }

        FrameLayout cell = new FrameLayout(context);
        // AbsListView.LayoutParams because the cell is given directly to the grid. The width fills
        // its column and the height is fixed.
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (CELL_HEIGHT_DIPS * density)));
        cell.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the image, so it is drawn on top, anchored to the bottom edge.
        cell.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return cell;
    }
}
