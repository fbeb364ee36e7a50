/*
 * Builds list rows for ParseUser records: each row shows the capitalized "name" field and its
 * first character as a letter placeholder. When the user has an "image" value, the letter is
 * hidden and DrawableManager loads the image into the row's ImageView.
 */
package com.britefen.app.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.britefen.app.R;

import java.util.List;

public class UserAdapter extends ArrayAdapter<ParseUser> {
    private final Context context;
    private final List<ParseUser> values;

    public UserAdapter(Context context, List<ParseUser> values) {
        super(context, R.layout.custom_list_item, values);
        this.context = context;
        // values is kept alongside the copy given to super so getView can read users by position.
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.contact_list_item, parent, false);
        ParseUser user = values.get(position);
        TextView textView = (TextView) rowView.findViewById(R.id.text1);
        textView.setText(StringUtils.capitalize(user.getString("name")));
        TextView resultImageText = (TextView) rowView.findViewById(R.id.resultImageText);
        // Uses the first character of the raw name, before capitalization.
        resultImageText.setText(String.valueOf(user.getString("name").charAt(0)));

        ImageView resultImage = (ImageView) rowView.findViewById(R.id.resultImage);
        // Without an image value, the letter and image view keep the visibility set in the layout.
        if (user.getString("image") != null) {
            resultImageText.setVisibility(View.GONE);
            resultImage.setVisibility(View.VISIBLE);
            DrawableManager manager = DrawableManager.getInstance(rowView.getContext());
            manager.fetchDrawableOnThread(user.getString("image"), resultImage);
        }

        return rowView;
    }
}
