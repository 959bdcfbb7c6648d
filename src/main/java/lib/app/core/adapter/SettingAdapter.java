/*
 * Shows settings rows as title and value pairs, held as Item objects in the order they are added.
 * Callers fill the list with addItem, and the list view reads it through getCount, getItem and
 * getView. clear does not notify the view, unlike the manual adapter, so the caller refreshes
 * after refilling.
 */
package lib.app.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolio.hcncctv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the settings page: a title and its value.
 */
public class SettingAdapter extends BaseAdapter
{
	/**
	 * One settings row
	 */
	public static class Item
	{
		/** 0 the app version, 1 the P2P server switch */
		public final int type;
		/**
		 * Title and value are mutable, so a caller can change a row in place and then refresh the
		 * view.
		 */
		public String title;
		public String value;

		public Item(int type)
		{
			this.type = type;
		}
	}

	private final Context context;
	private final List<Item> items = new ArrayList<>();

	public SettingAdapter(Context context)
	{
		this.context = context;
	}

	public void addItem(Item item)
	{
		items.add(item);
	}

	public void clear()
	{
		items.clear();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	/**
	 * @return the Item of the row
	 */
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// Rows are reused by the list, so both texts are set every time rather than only on
		// inflation.
		if(view == null)
			view = LayoutInflater.from(context).inflate(R.layout.item_setting, parent, false);

		Item item = items.get(position);
		TextView titleText = view.findViewById(R.id.title_text);
		TextView valueText = view.findViewById(R.id.value_text);
		titleText.setText(item.title);
		valueText.setText(item.value);
		return view;
	}
}
