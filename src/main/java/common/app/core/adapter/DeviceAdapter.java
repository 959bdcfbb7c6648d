/*
 * Binds the devices read from DeviceRegistry to RecyclerView rows and routes row taps, button taps
 * and drag-handle touches to the one Listener set by the page. Each holder keeps the Device it was
 * last bound to, so its handlers report that device rather than a position. During a drag,
 * onItemSelected marks the device on the adapter so a rebind keeps the highlight. onItemMove
 * reorders the list and writes every position to DeviceDb, and onItemClear restores the background
 * and reports the drop. The handlers call the listener without a null check, so it must be set
 * before rows can be touched.
 */
package common.app.core.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;
import core.common.app.model.Device;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.view.touch.ItemTouchListener;
import com.lanvolio.standalone.view.touch.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the saved devices in the device list page. A row is opened by a tap, edited or deleted
 * by its buttons, and dragged by its handle; a drag saves the new order at once.
 */
public class DeviceAdapter
		extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder>
		implements ItemTouchListener
{
	/**
	 * What the rows report to the page
	 */
	public interface Listener
	{
		void onDeviceSelected( Device device );

		void onEditRequested( Device device );

		void onDeleteRequested( Device device );

		/** The drag handle of the row was touched: the page starts the drag. */
		void onDragStart( RecyclerView.ViewHolder viewHolder );

		/** The dragged row was dropped. */
		void onDragEnded( RecyclerView.ViewHolder viewHolder );
	}

	/**
	 * One device row
	 */
	public class DeviceHolder
			extends RecyclerView.ViewHolder
			implements ItemTouchViewHolder
	{
		final TextView nameText;
		final TextView addressText;
		final Button editButton;
		final Button deleteButton;
		final ImageView dragHandle;
		/** Background of the row when it is not dragged */
		final Drawable normalBackground;
		/** The device shown by the row */
		Device device;

		@SuppressLint( "ClickableViewAccessibility" )
		DeviceHolder( View itemView )
		{
			super( itemView );
			nameText = itemView.findViewById( R.id.device_name_text );
			addressText = itemView.findViewById( R.id.device_address_text );
			editButton = itemView.findViewById( R.id.edit_btn );
			deleteButton = itemView.findViewById( R.id.delete_btn );
			dragHandle = itemView.findViewById( R.id.drag_handle );
			// Kept so that the highlight is undone by restoring the layout's own background, not a
			// fixed colour.
			normalBackground = itemView.getBackground();

			// The handlers read device at click time, so they follow whatever a recycled holder
			// was last bound to.
			itemView.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					listener.onDeviceSelected( device );
				}
			} );
			editButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					listener.onEditRequested( device );
				}
			} );
			deleteButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					listener.onDeleteRequested( device );
				}
			} );
			dragHandle.setOnTouchListener( new View.OnTouchListener()
			{
				@Override
				public boolean onTouch( View v, MotionEvent event )
				{
					// The touch is not consumed, so the ItemTouchHelper goes on receiving it.
					if( event.getActionMasked() == MotionEvent.ACTION_DOWN )
					{
						// A drag starts only from the handle, on touch down.
						listener.onDragStart( DeviceHolder.this );
					}
					return false;
				}
			} );
		}

		@Override
		public void onItemSelected()
		{
			// Remembered on the adapter so that onBindViewHolder keeps the highlight if the row is
			// rebound mid-drag.
			selectedDevice = device;
			itemView.setBackgroundResource( R.color.gray_dd );
		}

		@Override
		public void onItemClear()
		{
			// selectedDevice stays set here; only clearSelection drops it.
			itemView.setBackground( normalBackground );
			listener.onDragEnded( this );
		}
	}

	private final Context context;
	private Listener listener;
	/** The saved devices in list order */
	private final List<Device> devices = new ArrayList<>();
	/** The row being dragged, null when none */
	private Device selectedDevice = null;

	public DeviceAdapter( Context context )
	{
		this.context = context;
		// Filled at once, so getItemCount is right before the first layout.
		reload();
	}

	public void setListener( Listener listener )
	{
		this.listener = listener;
	}

	/**
	 * Reads the device list again from DeviceRegistry. The caller refreshes the view.
	 */
	public void reload()
	{
		devices.clear();
		// Fills the adapter's own list; reordering it changes nothing in the registry until
		// onItemMove hands it over.
		devices.addAll( DeviceRegistry.getDevices() );
	}

	public boolean hasDevices()
	{
		return( !devices.isEmpty() );
	}

	/**
	 * Drops the drag highlight. The caller refreshes the view.
	 */
	public void clearSelection()
	{
		selectedDevice = null;
	}

	@Override
	public DeviceHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		View view = LayoutInflater.from( context ).inflate( R.layout.item_device, parent, false );
		return( new DeviceHolder( view ) );
	}

	@Override
	public void onBindViewHolder( DeviceHolder holder, int position )
	{
		Device device = devices.get( position );
		// Set before anything else, since the click handlers read it.
		holder.device = device;
		holder.nameText.setText( device.name );
		// A MagicIP address is a device id, not a host, so it has no port.
		if( device.useMagicIp )
		{
			holder.addressText.setText( device.address );
		}
		else
		{
			holder.addressText.setText( device.address + ":" + device.port );
		}

		// Compared by reference, so only the exact object stored by onItemSelected is highlighted.
		if( device == selectedDevice )
		{
			holder.itemView.setBackgroundResource( R.color.gray_dd );
		}
		else
		{
			// Needed because a recycled holder may still carry another row's highlight.
			holder.itemView.setBackground( holder.normalBackground );
		}
	}

	@Override
	public int getItemCount()
	{
		return( devices.size() );
	}

	/**
	 * Swipe is off for this list, so nothing is dismissed.
	 */
	@Override
	public void onItemDismiss( int position )
	{
	}

	/**
	 * Moves the dragged row one step and saves the order: every device gets its new 1-based
	 * position (the saved ones may have gaps after a delete) and is saved, and DeviceRegistry gets
	 * the new list.
	 */
	@Override
	public boolean onItemMove( int fromPosition, int toPosition )
	{
		// Remove then insert shifts the rows in between; e.g. moving 0 to 2 in [A, B, C] gives [B,
		// C, A].
		Device moved = devices.remove( fromPosition );
		devices.add( toPosition, moved );
		notifyItemMoved( fromPosition, toPosition );

		// Every device is rewritten on each step of a drag, since any position between the two
		// indexes may have changed.
		for( int i = 0; i < devices.size(); i++ )
		{
			Device device = devices.get( i );
			// Numbering starts at 1 because DeviceDb.save treats position 0 as unplaced and would
			// move the device to the end.
			device.position = i + 1;
			DeviceDb.save( device );
		}
		DeviceRegistry.setDevices( devices );
		return( true );
	}
}
