/*
 * Keeps a page's option menu as a RecyclerView list in which one items list is seen two ways:
 * outside edit mode listedItems leaves out the hidden ids, in edit mode every item is a row. The
 * owner calls setItems, then loadSettings with the page's preference keys to reorder and hide.
 * setEditMode(true) copies hidden into editHidden, and the checkboxes change only editHidden.
 * commitChanges copies editHidden back and sorts the hidden items last, and saveSettings writes
 * the order as a comma list plus the hidden count. Drags come in through onItemMove; taps and
 * handle touches go out through the Listener.
 */
package app.shared.core.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import core.common.app.data.PrefsHelper;
import core.common.app.model.OptionItem;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.view.touch.ItemTouchListener;
import com.lanvolio.standalone.view.touch.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Items of the option menu of the current page.
 * <p>
 * Outside edit mode only the shown items are listed; a tap on an enabled item runs it, and a
 * selected item (an option that is on) is highlighted. In edit mode every item is listed with a
 * drag handle and a checkbox: checked keeps the item shown, unchecked hides it. The order and the
 * number of hidden items are saved per page; the order lists the shown items first, so the last
 * "hide count" ids of the order are the hidden ones.
 */
public class OptionMenuAdapter
		extends RecyclerView.Adapter<OptionMenuAdapter.ItemHolder>
		implements ItemTouchListener
{
	/**
	 * What the menu reports to its owner
	 */
	public interface Listener
	{
		/** The drag handle of the row was touched: the owner starts the drag. */
		void onItemGrabbed( RecyclerView.ViewHolder viewHolder );

		/** The dragged row was dropped. */
		void onItemReleased( RecyclerView.ViewHolder viewHolder );

		/**
		 * A row moved from fromIndex to toIndex during a drag; called once per step, after the
		 * items list has already changed.
		 */
		void onItemMoved( int fromIndex, int toIndex );

		/** An item was tapped; keyIndex is the item id. */
		void onItemSelected( int keyIndex );
	}

	/**
	 * One menu row
	 */
	public class ItemHolder
			extends RecyclerView.ViewHolder
			implements ItemTouchViewHolder
	{
		final TextView titleText;
		final CheckBox checkBox;
		final ImageView dragHandle;
		/** Background of the row when it is neither selected nor dragged */
		final Drawable normalBackground;
		/** The item shown by the row */
		OptionItem item;

		/**
		 * The drag handle's touch listener never calls performClick, which this annotation lets
		 * lint accept.
		 */
		@SuppressLint( "ClickableViewAccessibility" )
		ItemHolder( View itemView )
		{
			super( itemView );
			titleText = itemView.findViewById( R.id.title_text );
			checkBox = itemView.findViewById( R.id.checkbox );
			dragHandle = itemView.findViewById( R.id.drag_handle );
			// The inflated layout's own background is kept so that onItemClear and
			// onBindViewHolder can put it back after the gray highlight has replaced it.
			normalBackground = itemView.getBackground();

			itemView.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					// item is set by onBindViewHolder before the row can be tapped. Taps in edit
					// mode do nothing, and a disabled id is ignored although its row is still
					// listed.
					if( !editMode && !disabled.contains( item.id ) )
						listener.onItemSelected( item.id );
				}
			} );
			checkBox.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					// The click has already toggled the checkbox, so its new state decides:
					// checked takes the id out of editHidden, unchecked puts it in. hidden itself
					// is untouched until commitChanges.
					if( checkBox.isChecked() )
						editHidden.remove( item.id );
					else
						editHidden.add( item.id );
				}
			} );
			dragHandle.setOnTouchListener( new View.OnTouchListener()
			{
				@Override
				public boolean onTouch( View v, MotionEvent event )
				{
					// The touch is not consumed, so the ItemTouchHelper goes on receiving it.
					if( editMode && event.getActionMasked() == MotionEvent.ACTION_DOWN )
						listener.onItemGrabbed( ItemHolder.this );
					return false;
				}
			} );
		}

		@Override
		public void onItemSelected()
		{
			// Gives the row the same gray that onBindViewHolder uses for an option that is on.
			itemView.setBackgroundResource( R.color.gray_dd );
		}

		@Override
		public void onItemClear()
		{
			// Puts the saved background back first, then tells the owner the row was released.
			itemView.setBackground( normalBackground );
			listener.onItemReleased( this );
		}
	}

	private final Context context;
	private Listener listener;

	/** Edit mode: all items listed with drag handles and hide checkboxes */
	public boolean editMode = false;

	/** The page's items in the order the page gives them */
	private final List<OptionItem> defaults = new ArrayList<>();
	/** The items in menu order */
	private final List<OptionItem> items = new ArrayList<>();
	/** Ids of the hidden items */
	private final Set<Integer> hidden = new HashSet<>();
	/** Ids unchecked in edit mode; they become hidden on commitChanges */
	private final Set<Integer> editHidden = new HashSet<>();
	/** Ids of the disabled items */
	private final Set<Integer> disabled = new HashSet<>();
	/** Preference keys of the current page, null when the page has no menu */
	private String orderKey = null;
	/**
	 * Both keys are set together by loadSettings and cleared together by clearItems, so
	 * saveSettings only needs to check orderKey.
	 */
	private String hideCountKey = null;

	public OptionMenuAdapter( Context context )
	{
		this.context = context;
	}

	public void setListener( Listener listener )
	{
		this.listener = listener;
	}

	/**
	 * Turns edit mode on or off. On, the checkboxes start from the items hidden now.
	 */
	public void setEditMode( boolean editMode )
	{
		// No notify call is made, so the owner refreshes the list after switching, since
		// getItemCount changes with the mode. Turning edit mode off leaves editHidden as it is;
		// without commitChanges the checkbox changes are dropped at the next setEditMode(true).
		this.editMode = editMode;
		if( editMode )
		{
			editHidden.clear();
			editHidden.addAll( hidden );
		}
	}

	/**
	 * Applies the checkboxes of edit mode: unchecked items become hidden and move after the shown
	 * ones.
	 */
	public void commitChanges()
	{
		hidden.clear();
		hidden.addAll( editHidden );
		// Keeps the hidden items at the end of items, the layout that saveSettings and
		// loadSettings rely on.
		sortHiddenLast();
	}

	/**
	 * Saves the order and the hidden count of the current page.
	 */
	public void saveSettings()
	{
		// A page without menu items has no keys; nothing of another page is overwritten.
		if( orderKey == null )
			return;

		// Sorting first keeps the last hidden.size() ids the hidden ones. Example: items 3,1,4,2
		// with id 1 hidden are saved as "3,4,2,1" with hide count 1.
		sortHiddenLast();
		StringBuilder order = new StringBuilder();
		for( OptionItem item : items )
		{
			// Commas go only between ids, so an empty items list saves an empty string.
			if( order.length() > 0 )
				order.append( ',' );
			order.append( item.id );
		}
		PrefsHelper.getPreferences( context ).edit()
			.putString( orderKey, order.toString() )
			.putInt( hideCountKey, hidden.size() )
			.apply();
	}

	/**
	 * Applies the saved order and hidden count of a page to the items set by setItems. Items the
	 * saved order does not know are shown after the saved shown ones.
	 */
	public void loadSettings( String orderKey, String hideCountKey )
	{
		this.orderKey = orderKey;
		this.hideCountKey = hideCountKey;

		SharedPreferences prefs = PrefsHelper.getPreferences( context );
		String order = prefs.getString( orderKey, null );
		// Nothing saved yet for this page, so the items keep the setItems order and the hidden set
		// is unchanged; the keys are still stored for a later saveSettings.
		if( order == null )
			return;
		// The order was saved but no count was, so every saved id counts as shown.
		int hideCount = prefs.getInt( hideCountKey, 0 );

		List<Integer> ids = new ArrayList<>();
		for( String id : order.split( "," ) )
		{
			// Empty pieces, such as from an empty saved string, are skipped; parseInt throws
			// NumberFormatException on a piece that is not a number.
			if( !id.isEmpty() )
				ids.add( Integer.parseInt( id ) );
		}

		// rest starts with every current item, and each id found is taken out of it. What remains
		// are the items the saved order does not name; unknown or repeated ids find nothing and
		// are skipped.
		List<OptionItem> rest = new ArrayList<>( items );
		List<OptionItem> shown = new ArrayList<>();
		List<OptionItem> hiddenItems = new ArrayList<>();
		for( int i = 0; i < ids.size(); i++ )
		{
			OptionItem item = takeItem( rest, ids.get( i ) );
			if( item == null )
				continue;
			// The position in the saved list decides, not the count of items found. With "3,4,2,1"
			// and hide count 1, index 3 (id 1) is hidden since 3 >= 4 - 1. A count at least the
			// list size hides every saved id, and unknown ids still use up their positions.
			if( i < ids.size() - hideCount )
				shown.add( item );
			else
				hiddenItems.add( item );
		}

		items.clear();
		items.addAll( shown );
		// Items new to the saved order go between the shown and hidden groups, so they are shown
		// and the hidden group stays last.
		items.addAll( rest );
		items.addAll( hiddenItems );
		hidden.clear();
		for( OptionItem item : hiddenItems )
			hidden.add( item.id );
	}

	/**
	 * Puts the items back in the page's order, all shown. Saved with the next saveSettings.
	 */
	public void restoreDefaults()
	{
		// Disabled ids and on states are kept, and the list is not notified here.
		items.clear();
		items.addAll( defaults );
		hidden.clear();
		editHidden.clear();
	}

	/**
	 * @return the ids of the shown items, in menu order
	 */
	public List<Integer> getOrder()
	{
		// Follows the order of items, so after sortHiddenLast this is the start of items up to the
		// first hidden one.
		List<Integer> order = new ArrayList<>();
		for( OptionItem item : items )
		{
			if( !hidden.contains( item.id ) )
				order.add( item.id );
		}
		return order;
	}

	/**
	 * Enables or disables an item; a disabled item is greyed and does not run.
	 *
	 * @param id item id
	 * @param enabled true to enable
	 */
	public void setItemEnabled( int id, boolean enabled )
	{
		// Only the set changes; the dimmed title appears at the next bind.
		if( enabled )
			disabled.remove( id );
		else
			disabled.add( id );
	}

	/**
	 * Sets the selected (on) state of an item.
	 *
	 * @param id item id
	 * @param selected true when the option is on
	 */
	public void setItemSelected( int id, boolean selected )
	{
		// Items that are hidden change too, and every item with that id is set; the highlight
		// shows at the next bind.
		for( OptionItem item : items )
		{
			if( item.id == id )
				item.checked = selected;
		}
	}

	/**
	 * Drops the items, their states and the page's preference keys.
	 */
	public void clearItems()
	{
		// Unlike restoreDefaults this also drops the disabled ids and the keys, so saveSettings
		// does nothing until loadSettings runs again.
		defaults.clear();
		items.clear();
		hidden.clear();
		editHidden.clear();
		disabled.clear();
		orderKey = null;
		hideCountKey = null;
	}

	public void setItems( List<OptionItem> items )
	{
		// defaults keeps the given order for restoreDefaults. hidden is not cleared here, so ids
		// hidden earlier stay hidden unless clearItems ran first.
		defaults.clear();
		defaults.addAll( items );
		this.items.clear();
		this.items.addAll( items );
	}

	@Override
	public ItemHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		View view = LayoutInflater.from( context ).inflate( R.layout.item_option_menu, parent, false );
		return( new ItemHolder( view ) );
	}

	@Override
	public void onBindViewHolder( ItemHolder holder, int position )
	{
		// position indexes listedItems, which outside edit mode is a new filtered list on every
		// call, so positions skip the hidden items.
		OptionItem item = listedItems().get( position );
		holder.item = item;
		holder.titleText.setText( item.title );

		if( editMode )
		{
			holder.checkBox.setVisibility( View.VISIBLE );
			// Checked means shown, the opposite of membership in editHidden.
			holder.checkBox.setChecked( !editHidden.contains( item.id ) );
			holder.dragHandle.setVisibility( View.VISIBLE );
			holder.titleText.setEnabled( true );
			holder.titleText.setAlpha( 1.0f );
			// The on state is not drawn in edit mode, so only the drag highlight turns a row gray
			// there.
			holder.itemView.setSelected( false );
			holder.itemView.setBackground( holder.normalBackground );
		}
		else
		{
			boolean enabled = !disabled.contains( item.id );
			holder.checkBox.setVisibility( View.GONE );
			holder.dragHandle.setVisibility( View.GONE );
			holder.titleText.setEnabled( enabled );
			// A disabled title is drawn at 40% opacity as well as disabled.
			holder.titleText.setAlpha( enabled ? 1.0f : 0.4f );
			holder.itemView.setSelected( item.checked );
			if( item.checked )
				holder.itemView.setBackgroundResource( R.color.gray_dd );
			else
				holder.itemView.setBackground( holder.normalBackground );
		}
	}

	@Override
	public int getItemCount()
	{
		// Outside edit mode this builds the filtered list anew on each call.
		return( listedItems().size() );
	}

	/**
	 * Swipe is off for this list, so nothing is dismissed.
	 */
	@Override
	public void onItemDismiss( int position )
	{
	}

	/**
	 * Moves a dragged item one step (edit mode lists every item, so positions are list indices).
	 */
	@Override
	public boolean onItemMove( int fromPosition, int toPosition )
	{
		// Moves within the full items list, which matches the row positions only because
		// listedItems returns items itself in edit mode. Example: from 0 to 2 in [A,B,C] gives
		// [B,C] after the removal, then [B,C,A].
		OptionItem moved = items.remove( fromPosition );
		items.add( toPosition, moved );
		notifyItemMoved( fromPosition, toPosition );
		listener.onItemMoved( fromPosition, toPosition );
		return( true );
	}

	/**
	 * @return the rows: every item in edit mode, else the shown ones
	 */
	private List<OptionItem> listedItems()
	{
		if( editMode )
			return items;

		List<OptionItem> shown = new ArrayList<>();
		for( OptionItem item : items )
		{
			if( !hidden.contains( item.id ) )
				shown.add( item );
		}
		return shown;
	}

	/**
	 * Moves the hidden items after the shown ones, each group keeping its order.
	 */
	private void sortHiddenLast()
	{
		List<OptionItem> hiddenItems = new ArrayList<>();
		// Walking backward means remove(i) never shifts an index still to be visited, and
		// inserting at 0 keeps the hidden group in its original order. Example: [3,1,4,2] with
		// {1,2} hidden: i=3 takes 2, i=1 puts 1 in front of it, giving [3,4,1,2].
		for( int i = items.size() - 1; i >= 0; i-- )
		{
			if( hidden.contains( items.get( i ).id ) )
				hiddenItems.add( 0, items.remove( i ) );
		}
		items.addAll( hiddenItems );
	}

	/**
	 * Removes the item with the id from the list.
	 *
	 * @return the item, null when the list has none with that id
	 */
	private static OptionItem takeItem( List<OptionItem> list, int id )
	{
		// Only the first item with the id is removed; any later one stays in the list.
		for( int i = 0; i < list.size(); i++ )
		{
			if( list.get( i ).id == id )
				return list.remove( i );
		}
		return null;
	}
}
