/*
 * Binds Product items to rows inflated from a layout the caller supplies, filling name,
 * description, prices, attribution and image. Each optional field is shown only when present and
 * hidden otherwise, and every bind rewrites text, visibility and the click listener because rows
 * are recycled. A click on a row whose product has a URL hands the product to the context, which
 * must then be a ResultsActivity.
 */
package com.britefen.app.utils;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britefen.app.R;
import com.britefen.app.ResultsActivity;
import com.britefen.app.model.Product;

import java.util.List;

public class ResultsAdapter extends ArrayAdapter<Product>
{
	Context context;
	int layoutResourceId;
	/**
	 * Assigned on the first inflation in getView, not in the constructor.
	 */
	LayoutInflater inflater;

	public ResultsAdapter(Context context, int layoutResourceId,
						  List<Product> items)
	{
		super(context, layoutResourceId, items);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ItemHolder holder = null;
		final Product product = getItem(position);

		// A new holder is filled only for a freshly inflated row; the tag is set after the branch
		// on both paths, which for a recycled row stores the same holder again.
		if (convertView == null)
		{
			holder = new ItemHolder();

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResourceId, parent, false);

			holder.imageView = (ImageView) row.findViewById(R.id.product_image);
			holder.name = (TextView) row.findViewById(R.id.product_name);
			holder.description = (TextView) row
					.findViewById(R.id.product_description);
			holder.productPrice = (TextView) row.findViewById(R.id.product_price);
			holder.productPriceOriginal = (TextView) row.findViewById(R.id.product_price_original);
			holder.productPriceDiscount = (TextView) row.findViewById(R.id.product_price_discount);
			holder.productAttribution = (TextView) row.findViewById(R.id.product_attribution);
			holder.productView = row.findViewById(R.id.productView);

		} else
			holder = (ItemHolder) row.getTag();

		row.setTag(holder);

		holder.name.setText(product.getName());
		if(product.getDescription()!=null) {
			holder.description.setText(product.getDescription());
			holder.description.setVisibility(View.VISIBLE);
		} else {
			holder.description.setVisibility(View.GONE);
		}
		if(product.getPrice()!=null) {
			holder.productPrice.setText(Html.fromHtml(product.getPrice()));
			holder.productPrice.setVisibility(View.VISIBLE);
		} else {
			holder.productPrice.setVisibility(View.GONE);
		}

		// The original price shows only when it differs from the current price, e.g. original "20"
		// with price "15"; a null current price also counts as different. The discount can appear
		// only alongside the original price, and equal prices hide both.
		if(product.getPriceOriginal()!=null && !product.getPriceOriginal().equals(product.getPrice())) {
			holder.productPriceOriginal.setText(Html.fromHtml(product.getPriceOriginal()));
			// The strike-through flag is added to the view's existing paint flags rather than
			// replacing them.
			holder.productPriceOriginal.setPaintFlags(holder.productPriceOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.productPriceOriginal.setVisibility(View.VISIBLE);
			if(product.getDiscount()!=null) {
				holder.productPriceDiscount.setText(Html.fromHtml(product.getDiscount()));
				holder.productPriceDiscount.setVisibility(View.VISIBLE);
			} else {
				holder.productPriceDiscount.setVisibility(View.GONE);
			}
		} else {
			holder.productPriceOriginal.setVisibility(View.GONE);
			holder.productPriceDiscount.setVisibility(View.GONE);
		}

		if(product.getUrl()!=null) {
			holder.productView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ResultsActivity) context).openProductView(product);
				}
			});
		} else {
			// Clearing the listener keeps a recycled row from opening the previous product.
			holder.productView.setOnClickListener(null);
		}

		// Without an image URL the placeholder replaces whatever a recycled row last showed.
		if(product.getImage()!=null)
			DrawableManager.getInstance(context).fetchDrawableOnThread(product.getImage(), holder.imageView);
		else
			holder.imageView.setImageResource(R.drawable.placeholder);

		if(product.getAttribution()!=null) {
			holder.productAttribution.setVisibility(View.VISIBLE);
			holder.productAttribution.setText(product.getAttribution());
		} else {
			holder.productAttribution.setVisibility(View.GONE);
		}

		return row;
	}

	/**
	 * Cached child views of one row, created once per inflated row and kept in its tag.
	 */
	public static class ItemHolder
	{
		ImageView imageView;
		TextView name;
		TextView description;
		TextView productPrice;
		TextView productPriceOriginal;
		TextView productPriceDiscount;
		TextView productAttribution;
		View productView;
	}

}
