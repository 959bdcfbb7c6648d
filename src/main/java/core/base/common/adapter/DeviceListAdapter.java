/*
 * Fills a drop-down with device names from its own copy of the list, set by setDevices or reload.
 * getView inflates or reuses a TextView per row and makes the row whose index matches the
 * remembered device bold and selected. setDevices and clearItems leave the refresh to the caller,
 * while reload notifies by itself.
 */
package core.base.common.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import core.common.app.data.DeviceRegistry;
import core.common.app.model.Device;

import com.lanvolio.hcncctv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the device drop-down list in the title bar: the device names, the selected device in
 * bold.
 */
public class DeviceListAdapter extends BaseAdapter
{
	private final Context context;
	private final List<Device> devices = new ArrayList<>();
	/** The device shown by the page, null when none */
	private Device selected = null;

	public DeviceListAdapter(Context context)
	{
		this.context = context;
	}

	/**
	 * @param selected the device to mark
	 * @param devices the devices to list
	 */
	public void setDevices(Device selected, List<Device> devices)
	{
		this.selected = selected;
		this.devices.clear();
		this.devices.addAll(devices);
	}

	public void clearItems()
	{
		// Drops the mark too, unlike reload.
		selected = null;
		devices.clear();
	}

	/**
	 * Reads the device list again from DeviceRegistry and refreshes the rows; the mark stays on
	 * the selected device.
	 */
	public void reload()
	{
		devices.clear();
		devices.addAll(DeviceRegistry.getDevices());
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return devices.size();
	}

	/**
	 * @return the Device of the row
	 */
	@Override
	public Object getItem(int position)
	{
		return devices.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row position doubles as id, so ids change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view = (TextView)convertView;
		if(view == null)
			view = (TextView)LayoutInflater.from(context).inflate(R.layout.item_device_list, parent, false);

		Device device = devices.get(position);
		// Devices are matched by their id, since a reload brings new Device objects.
		boolean isSelected = selected != null && selected.index == device.index;
		view.setText(device.name);
		view.setSelected(isSelected);
		// Both style and selected state are set every time, since a reused view still carries the
		// previous row's.
		view.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
		return view;
	}
}
