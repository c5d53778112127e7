/*
 * Drives a ListView of shopping cart rows. Each row shows the item name, "count @ unit price", the
 * line total, a remove icon and a count field. The remove icon asks for confirmation, then removes
 * the item by index from the application cart, refreshes the owning SShoppingCartView and notifies
 * the adapter. Tapping the count opens a numeric dialog. A positive count is written to the
 * application cart item and to this adapter's list item at the same index, and the footer subtotal
 * is recalculated from the application cart. setFooterView must be called before any row is drawn,
 * because getView looks up the subtotal view in the footer.
 */
package com.solrafen.snappii.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.ShoppingCartItem;
import com.solrafen.snappii.ui.view.SShoppingCartView;
import com.solrafen.snappii.utils.StylingUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class ShoppingItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {

	private final static String TAG = ShoppingItemArrayAdapter.class.getName();

	private final Context context;
	private final List<ShoppingCartItem> values;

	private final SShoppingCartView shoppingCartView;

	/**
	 * Must be set before the first getView, which dereferences it to find txt_subtotal_price.
	 */
	private View footerView = null;

	public ShoppingItemArrayAdapter(SShoppingCartView shoppingCartView, List<ShoppingCartItem> values) {
		super(shoppingCartView.getContext(), R.layout.shopping_item_row_layout, values);

		this.context = shoppingCartView.getContext();
		this.shoppingCartView = shoppingCartView;
		this.values = values;

		// A toast with the item count appears each time an adapter is built, for example "3 items
		// in cart.".
		Toast.makeText(context, values.size() + " items in cart.", Toast.LENGTH_LONG)
				.show();
	}

	public void setFooterView(View footerView) {
		this.footerView = footerView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Parity as the view type makes ListView hand back only rows of the same parity. For example,
	 * row 2 can only reuse a view inflated for row 0 or another even row. This keeps the
	 * background colour set at inflation correct.
	 */
	@Override
	public int getItemViewType(int position) {
		return position % 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Config config = SnappiiApplication.getConfig();

		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.shopping_item_row_layout, parent, false);

			// The background is set only when a row is first inflated; recycled rows keep theirs
			// through the view type.
			int rowBgColor;
			if ((position % 2) == 0) {
				rowBgColor = config.getListBackgroundColor().toColor();
			} else {
				rowBgColor = config.getListAltBackgroundColor().toColor();
			}

			rowView.setBackgroundColor(rowBgColor);
		}

		Typeface typeFace = StylingUtils.getAppTypeFace();

		final ShoppingCartItem item = values.get(position);

		TextView txtName = (TextView) rowView.findViewById(R.id.shopping_item_name);
		txtName.setTypeface(typeFace);
		txtName.setText(item.getName());
		txtName.setTextColor(config.getListHeaderColor().toColor());

		double itemPrice = 0.;
		try {
			// "$" is stripped and the last comma or dot is the decimal point, e.g. "$1,50" → 1.5. An
			// unparseable price logs and stays 0.
			itemPrice = Double.parseDouble(SShoppingCartView.normalizePrice(item.getPrice()));
		} catch (NumberFormatException e) {
			Log.e(TAG, "Invalid price " + item.getPrice());
		}

		TextView txtPrice = (TextView) rowView.findViewById(R.id.shopping_item_price_count);
		txtPrice.setTypeface(typeFace);
		// The formatting follows the default locale. For example, count 3 at price 1.5 shows "3 @
		// $1.5" here and "$4.5" in the line total below.
		txtPrice.setText(item.getCount() + " @ $" + DecimalFormat.getNumberInstance().format(itemPrice));
		txtPrice.setTextColor(config.getListHeaderColor().toColor());

		txtPrice = (TextView) rowView.findViewById(R.id.shopping_item_price);
		txtPrice.setTypeface(typeFace);
		txtPrice.setText("$" + DecimalFormat.getNumberInstance().format(item.getCount() * itemPrice));
		txtPrice.setTextColor(config.getListHeaderColor().toColor());

		ImageView viewRemove = (ImageView) rowView.findViewById(R.id.shopping_item_remove);
		// The tag carries the row index, which the click handler reads back when the icon is
		// tapped.
		viewRemove.setTag(position);
		viewRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int deleteId = (Integer) v.getTag();

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Delete item from shopping cart?")
						.setCancelable(false)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Nothing is deleted unless the user presses OK.
								delete(deleteId);
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		final EditText editItemCount = (EditText) rowView.findViewById(R.id.shopping_item_count);
		editItemCount.setTypeface(typeFace);
		editItemCount.setTextColor(config.getListHeaderColor().toColor());

		// The tag gives the count dialog the index to update in both lists.
		editItemCount.setTag(position);
		editItemCount.setInputType(InputType.TYPE_CLASS_NUMBER);
		editItemCount.setText(String.valueOf(item.getCount()));

		final TextView txtSubtotalPrice = (TextView) footerView.findViewById(R.id.txt_subtotal_price);

		editItemCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				final EditText editText = new EditText(getContext());
				editText.setText(editItemCount.getText());
				editText.setSelection(editText.getText().length());

				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				editText.setSelection(editText.getText().length());

				builder.setMessage("Enter item count")
						.setCancelable(false)
						.setView(editText)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Empty or non-numeric input becomes 0. Any count of 0 or less is
								// ignored and the dialog closes without changes.
								int count = 0;
								try {
									count = Integer.parseInt(editText.getText().toString());
								} catch (Exception exc) {
									count = 0;
								}

								if (count > 0) {
									editItemCount.setText(String.valueOf(count));

									Integer tag = (Integer) editItemCount.getTag();

									// The same index is updated in the application cart and in
									// this adapter's list, so both show the new count.
									List<ShoppingCartItem> shoppingCart = SnappiiApplication.getInstance().getShoppingCart().getItems();
									ShoppingCartItem curItem = shoppingCart.get(tag);
									curItem.setCount(count);

									ShoppingCartItem curValue = values.get(tag);
									curValue.setCount(count);

									// The subtotal gets a trailing "$", for example 5.0 shows as
									// "5$". This differs from the leading "$" used in the rows.
									txtSubtotalPrice.setText(DecimalFormat.getNumberInstance().format(calcSubTotal()) + "$");
									ShoppingItemArrayAdapter.this.notifyDataSetChanged();
								}

								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		txtSubtotalPrice.setTypeface(typeFace);
		return rowView;
	}

	/**
	 * Removes from the application cart by index, then redraws the cart view and this list. Any
	 * exception is logged and the list is left as it was.
	 */
	private void delete(int position) {
		try {
			SnappiiApplication.getInstance().getShoppingCart().remove(position);
			shoppingCartView.refresh();
			notifyDataSetChanged();
		} catch (Exception exc) {
			Log.e(TAG, "On item delete.", exc);
		}
	}

	/**
	 * Sums count × price in BigDecimal over the application cart, not over this adapter's list,
	 * and returns the total as a double.
	 */
	private double calcSubTotal() {
		BigDecimal total = BigDecimal.ZERO;
		List<ShoppingCartItem> shoppingCart = SnappiiApplication.getInstance().getShoppingCart().getItems();
		for (ShoppingCartItem item : shoppingCart) {
			try {
				// e.g. "$ 2,50" × 2 adds 5.0. Items with unparseable prices are skipped.
				BigDecimal price = new BigDecimal(SShoppingCartView.normalizePrice(item.getPrice()));

				BigDecimal count = new BigDecimal(item.getCount());
				total = total.add(count.multiply(price));
			} catch (Exception exc) {
				Log.e(TAG, "Wrong price format " + item.getPrice(), exc);
			}
		}
		return total.doubleValue();
	}
}
