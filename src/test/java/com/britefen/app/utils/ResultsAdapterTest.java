/*
 * Checks that ResultsAdapter resets a recycled row. The first product has a discount and a url,
 * and the second has neither. Drawing the second into the first's view must hide the discount view
 * and leave a product view whose click starts no activity. Gson reads the Products from lenient
 * JSON with unquoted names and single quotes.
 */
package com.britefen.app.utils;

import android.view.View;
import android.widget.FrameLayout;

import com.britefen.app.AppTest;
import com.britefen.app.R;
import com.britefen.app.ResultsActivity;
import com.britefen.app.model.Product;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ResultsAdapterTest extends AppTest {
	@Test
	public void aReusedRowKeepsNothingOfTheEarlierProduct() throws Exception {
		Gson gson = new Gson();
		Product discounted = gson.fromJson("{name: 'Tea', price: '90', priceOriginal: '100', discount: '10% off',"
				+ " url: 'https://shop.example/tea'}", Product.class);
		Product plain = gson.fromJson("{name: 'Coffee', price: '80', priceOriginal: '85'}", Product.class);
		ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class).setup().get();
		ResultsAdapter adapter = new ResultsAdapter(activity, R.layout.results_list_item, Arrays.asList(discounted, plain));
		FrameLayout parent = new FrameLayout(activity);

		View row = adapter.getView(0, null, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.product_price_discount).getVisibility());
		// Feeding the Tea row back as convertView means any view state the adapter does not reset
		// for Coffee would still show Tea's discount or link.
		row = adapter.getView(1, row, parent);
		assertEquals(View.GONE, row.findViewById(R.id.product_price_discount).getVisibility());
		row.findViewById(R.id.productView).performClick();
		// Coffee has no url, so a click on its product view must start nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
