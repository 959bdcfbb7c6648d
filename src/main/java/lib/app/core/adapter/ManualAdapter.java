/*
 * Keeps manual pages as bitmaps in the order they are added and binds the one at each position to
 * a recycled or newly inflated row. addBitmap appends without refreshing, so a caller that adds
 * pages must call notifyDataSetChanged for them to show; clear empties the list and refreshes at
 * once.
 */
package lib.app.core.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvolio.hcncctv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the manual page: one page image each, in the order they were added.
 */
public class ManualAdapter extends BaseAdapter
{
	private final Context context;
	private final List<Bitmap> bitmaps = new ArrayList<>();

	public ManualAdapter(Context context)
	{
		this.context = context;
	}

	public void addBitmap(Bitmap bitmap)
	{
		bitmaps.add(bitmap);
	}

	/**
	 * Drops the pages and refreshes the list at once, since the caller does not refresh it before
	 * the next pages arrive.
	 */
	public void clear()
	{
		bitmaps.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return bitmaps.size();
	}

	@Override
	public Object getItem(int position)
	{
		return bitmaps.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as ids, so an id names a different page after clear and refill.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row already holds the inflated layout, so only its image is replaced.
		if(view == null)
			view = LayoutInflater.from(context).inflate(R.layout.item_manual, parent, false);

		ImageView image = view.findViewById(R.id.manual_image);
		image.setImageBitmap(bitmaps.get(position));
		return view;
	}
}
