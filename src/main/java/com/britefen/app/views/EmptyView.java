/*
 * Placeholder view that inflates empty_view into itself and fills its image and text from
 * attributes set in layout XML; setText replaces the text later.
 */
package com.britefen.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britefen.app.R;

public class EmptyView extends LinearLayout {
    private final ImageView imageView;
    private final TextView textView;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.empty_view, this);
        imageView = (ImageView) this.findViewById(R.id.empty_image);
        textView = (TextView) this.findViewById(android.R.id.empty);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EmptyView);
        imageView.setImageDrawable(a.getDrawable(R.styleable.EmptyView_image));
        textView.setText(a.getString(R.styleable.EmptyView_text));
        // The TypedArray is recycled after reading because the platform pools these arrays.
        a.recycle();
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
