/*
 * Shows a list of items as rows of fixed-size cells in a RecyclerView, one cell per column,
 * reading each cell's value by reflection through a "get" plus column-name method on the item
 * class. Columns come from the caller or, when none are given, from the "set" methods declared on
 * the item class. onCreateViewHolder builds a row whose cells are tagged with their column names,
 * the holder maps those tags to views, and onBindViewHolder fills them; "Eum" and "CI_" columns
 * are loaded asynchronously through EsupFactory into read-only spinners. A click or long click
 * records the row's position, rebinds every row to move the highlight and passes the item to the
 * listener.
 */
package com.garmeria.esupcommon.views;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.adapters.CISpinnerAdapter;
import com.garmeria.esupcommon.adapters.EnumSpinnerAdapter;
import com.garmeria.esupcommon.contracts.CI;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class DataGridAdapter<ItemType> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Width in dp for columns whose width is negative; addField converts it to pixels.
	 */
	private static final int CELL_DEFAULT_WIDTH = 100;
	static final int CELL_DEFAULT_TEXT_SIZE = 12;
	/**
	 * Row height in dp for every cell.
	 */
	private static final int CELL_DEFAULT_HEIGHT = 30;
	private Context context;
	private Cookie cookie;
	private Class<ItemType> itemClass;
	private List<ItemType> items;
	private List<DataGridColumn> columns;
	/**
	 * Replaces the column list without notifying, so rows that already exist keep the cells they
	 * were built with.
	 */
	public void setColumns(List<DataGridColumn> value){
		columns = value;
	}
	/**
	 * Read only in createTextField, so it affects just the rows created after it changes.
	 */
	private boolean wrapCellContents = false;
	/**
	 * Adapter position of the highlighted row; -1 means no row is highlighted.
	 */
	private int lastClickPosition = -1;
	private DataGridListener<ItemType> listener;
	/**
	 * Passed to every EsupFactory enum and CI lookup; it stays null when the four-argument
	 * constructor is used.
	 */
	private String ciDomain;

	/**
	 * With null columns, one column per setter suffix is built, so a setter setName yields a
	 * column named Name that onBindViewHolder reads through getName.
	 */
	public DataGridAdapter(Context context, Cookie cookie, Class<ItemType> itemClass, List<DataGridColumn> columns) {
		this.context = context;
		this.cookie = cookie;
		this.itemClass = itemClass;
		items = new ArrayList<>();
		this.columns = columns;
		if (this.columns == null) {
			this.columns = new ArrayList<>();
			List<String> fields = getFields(itemClass);
			for (String field : fields)
				this.columns.add(new DataGridColumn(field, field, -1));
		}
	}
	/**
	 * Same as the four-argument constructor, plus the domain later used for enum and CI lookups.
	 */
	public DataGridAdapter(Context context, Cookie cookie, Class<ItemType> itemClass, List<DataGridColumn> columns, String ciDomain) {
		this(context, cookie, itemClass, columns);
		this.ciDomain = ciDomain;
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
		LinearLayout view = new LinearLayout(context);
		view.setGravity(Gravity.CENTER);
		for (DataGridColumn column : columns)
			addField(view, column.getName(), column.getWidth());
		return new DataGridViewHolder<>(view, itemClass);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Holders are recycled, so the background is reset first; otherwise a reused row would
		// keep the highlight of an earlier position.
		final DataGridViewHolder viewHolder = (DataGridViewHolder) holder;
		//Clear old selection highlight
		viewHolder.rowContainer.setBackgroundColor(Color.TRANSPARENT);
		//Select current clicked position containing item
		if (position == lastClickPosition)
			viewHolder.rowContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.md_indigo_a200));
		//Set click listeners
		viewHolder.rowContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRowClick(viewHolder);
			}
		});
		//Set long click listeners
		viewHolder.rowContainer.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return onRowLongClick(viewHolder);
			}
		});
		//Fill fields
		for (DataGridColumn column : columns)
			try {
				// Each column is filled on its own, so a missing getter or a failing call only
				// prints a stack trace and leaves the other cells filled.
				final String fieldName = column.getName();
				// The "index" column shows the 1-based position, e.g. position 0 displays "1",
				// instead of reading the item.
				if (fieldName.equals("index"))
					//Fill index field
					fillField(viewHolder, position, fieldName, String.valueOf(position + 1));
				else {
					//Get field data
					Method method = itemClass.getMethod("get" + fieldName);
					Object object = method.invoke(items.get(position));
					fillField(viewHolder, position, fieldName, object == null ? "" : object.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Appends to the current items and rebinds every row.
	 */
	public void addItems(List<ItemType> value) {
		items.addAll(value);
		notifyDataSetChanged();
	}

	public void clearItems() {
		items.clear();
		notifyDataSetChanged();
	}

	List<DataGridColumn> getColumns() {
		return columns;
	}

	/**
	 * Only text cells created after the call follow the new setting, since createTextField reads
	 * it when building a row.
	 */
	public void setWrapCellContents(boolean value) {
		wrapCellContents = value;
	}

	public void setDataGridListener(DataGridListener<ItemType> listener) {
		this.listener = listener;
	}

	//Methods

	private List<String> getFields(Class<ItemType> clazz) {
		// getDeclaredMethods skips inherited setters and returns them in no fixed order, so the
		// default columns follow that order; the length check drops a method named just "set".
		List<String> fields = new ArrayList<>();
		//Return all set methods as fields
		for (Method method : clazz.getDeclaredMethods())
			if (method.getName().startsWith("set") && method.getName().length() > 3)
				fields.add(method.getName().substring(3));
		return fields;
	}

	private void addField(LinearLayout view, String fieldName, int cellWidth) {
		LinearLayout cell = new LinearLayout(context);
		// A negative width selects the default, e.g. -1 gives 100 dp converted to pixels, and any
		// other value is taken as dp.
		int width = cellWidth > -1 ? Utils.dip2pix(context, cellWidth) : Utils.dip2pix(context, CELL_DEFAULT_WIDTH);
		cell.setLayoutParams(new LinearLayout.LayoutParams(width, Utils.dip2pix(context, CELL_DEFAULT_HEIGHT)));
		cell.setGravity(Gravity.CENTER);
		View fieldView;
		// Column names starting with "Eum" or "CI_" get a spinner, because fillField fills those
		// columns from an asynchronous lookup instead of as text.
		if (fieldName.startsWith("Eum") || fieldName.startsWith("CI_")) {
			//Specified field is an enum or CI
			fieldView = createSpinnerField();
			cell.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		} else
			fieldView = createTextField();
		//Add fieldView to specified table row
		fieldView.setTag(fieldName);
		cell.addView(fieldView);
		view.addView(cell);
	}

	private Spinner createSpinnerField() {
		Spinner spinnerField = new Spinner(context);
		spinnerField.setGravity(Gravity.END | Gravity.TOP);
		// Disabled so the spinner only displays the matching entry and the user cannot change it.
		spinnerField.setEnabled(false);
		return spinnerField;
	}

	private TextView createTextField() {
		TextView textField = new TextView(context);
		textField.setGravity(Gravity.CENTER);
		// Without wrapping, each text cell is limited to one line.
		if (!wrapCellContents) {
			textField.setSingleLine(true);
			textField.setMaxLines(1);
		}
		return textField;
	}

	/**
	 * Enum and CI columns are filled from callbacks, and the spinner is looked up again by name
	 * when the result arrives; other columns are set directly on their TextView.
	 */
	private void fillField(final DataGridViewHolder holder, final int position, final String name, final String value) {
		if (name.startsWith("Eum"))
			EsupFactory.getEnum(context, cookie, name, ciDomain, new EsupFactory.GetEnumCallback() {
				@Override
				public void onResult(com.garmeria.esupcommon.contracts.Enum[] result) {
					// The holder may have been rebound to another position before the callback
					// runs, so the spinner shows whatever value this call captured.
					Spinner view = (Spinner) holder.cells.get(name);
					if (view != null) {
						//Set to spinner view
						if (result != null) {
							view.setAdapter(new EnumSpinnerAdapter(context, result) {
								@NonNull
								@Override
								public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
									TextView view = (TextView) super.getView(position, convertView, parent);
									setTextSize(view);
									return view;
								}
							});
							// The cell text is parsed as a byte and compared with each enum id;
							// when several ids match, the last one ends up selected.
							for (int i = 0; i < result.length; i++)
								if (Byte.parseByte(value) == ((com.garmeria.esupcommon.contracts.Enum) view.getItemAtPosition(i)).getId())
									view.setSelection(i);
						}
					}
				}
			});
		else if (name.startsWith("CI_")) {
			EsupFactory.getCI(context, cookie, name, ciDomain, new EsupFactory.GetCICallback() {
				@Override
				public void onResult(CI[] result) {
					Spinner view = (Spinner) holder.cells.get(name);
					if (view != null && result != null) {
						view.setAdapter(new CISpinnerAdapter(context, result) {
							@NonNull
							@Override
							public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
								TextView view = (TextView) super.getView(position, convertView, parent);
								setTextSize(view);
								return view;
							}
						});
						// The cell text is parsed as an int and compared with each CI id,
						// selecting the matching entry.
						for (int i = 0; i < result.length; i++)
							if (Integer.parseInt(value) == ((CI) view.getItemAtPosition(i)).getId())
								view.setSelection(i);
					}
				}
			});
		} else {
			TextView textField = (TextView) holder.cells.get(name);
			if (textField != null) {
				//Set to text view
				textField.setText(value);
				setTextSize(textField);
				// Gives taps on the text the same click and long-click handling as the row
				// container.
				textField.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onRowClick(holder);
					}
				});
				textField.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						return onRowLongClick(holder);
					}
				});
			} else
				Log.w("DataGridAdapter", "Bad Field : " + name);
		}
	}

	private void onRowClick(DataGridViewHolder holder) {
		//Clear previous selected row
		lastClickPosition = holder.getAdapterPosition();
		// Rebinds every row so the previous highlight is cleared and the new position is coloured
		// in onBindViewHolder.
		notifyDataSetChanged();
		//Send item click back to listener
		if (listener != null && lastClickPosition >= 0 && items.size() > lastClickPosition)
			listener.onItemClick(items.get(lastClickPosition));
	}

	private boolean onRowLongClick(DataGridViewHolder holder) {
		//Clear previous selected row
		lastClickPosition = holder.getAdapterPosition();
		// Same selection and rebinding as onRowClick, but reports a long click.
		notifyDataSetChanged();
		//Send item long click back to listener
		if (listener != null && lastClickPosition >= 0 && items.size() > lastClickPosition)
			listener.onItemLongClick(items.get(lastClickPosition));
		// Returning true consumes the long click, so no normal click follows it.
		return true;
	}

	private void setTextSize(TextView view) {
		// Converts 12 dp to pixels and sets the size in pixels, so cells and spinner entries share
		// one text size.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dip2pix(view.getContext(), CELL_DEFAULT_TEXT_SIZE));
	}

	//Classes

	static class DataGridViewHolder<ItemType> extends RecyclerView.ViewHolder {
		/**
		 * Maps a column name to its cell view; the value is null for names that have no tagged
		 * cell in the row.
		 */
		HashMap<String, View> cells = new HashMap<>();
		LinearLayout rowContainer;

		/**
		 * Holds "index" and each declared setter suffix, found by the tags addField set; suffixes
		 * without a matching column map to null, which fillField checks.
		 */
		DataGridViewHolder(View view, Class<ItemType> itemClass) {
			super(view);
			this.rowContainer = (LinearLayout) view;
			//Add index view to cells
			cells.put("index", view.findViewWithTag("index"));
			//Add all set methods to fields
			for (Method method : itemClass.getDeclaredMethods())
				if (method.getName().startsWith("set"))
					cells.put(method.getName().substring(3), view.findViewWithTag(method.getName().substring(3)));
		}
	}

	/**
	 * Receives the item at the clicked row; it is not called when the position is out of range.
	 */
	public interface DataGridListener<ItemType> {
		void onItemClick(ItemType item);
		void onItemLongClick(ItemType item);
	}
}
