/*
 * Sliding options panel that lists the current screen's option items, lets the user drag them into
 * a new order while in edit mode, and passes a chosen item to that screen. setupContent builds the
 * list and adapter, then onSetupComplete sets the panel width, hides it without animation and
 * tells Main it is ready. hideMenu and showMenu move the panel's root view sideways and fade a
 * dimmed layer owned by the activity. Both use menuWidth and handleSize, which stay 0 until
 * onSetupComplete has run. loadSceneMenu refills the list from a screen's items and restores their
 * saved order and hidden count.
 */
package com.lanvolio.standalone.scene.menu;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.shared.core.adapter.OptionMenuAdapter;
import core.common.app.model.OptionItem;
import core.common.app.util.CrashReporter;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.utils.BaseDeviceFragment;
import com.lanvolio.standalone.view.touch.ItemTouchCallback;

import java.util.List;

public class OptionMenu extends BaseDeviceFragment
{
	private OptionMenuAdapter	menuAdapter			= null;
	private RecyclerView		menuList			= null;
	private ItemTouchHelper		touchHelper			= null;

	private View				mainDimmedLayer		= null;
	private ImageButton			editButton			= null;
	private ImageButton			restoreButton		= null;
	private String				prefixKey			= null;
	private int					menuWidth			= 0;
	private int					handleSize			= 0;

	/**
	 * Builds the adapter and list; the adapter's editMode flag is shared by the buttons here,
	 * hideMenu and loadSceneMenu.
	 */
	private void setupList( ViewGroup content )
	{
		Context context = getContext();
		if ( context == null )
			return;

		// Menu
		menuAdapter = new OptionMenuAdapter( context );
		menuAdapter.setListener( new OptionMenuAdapter.Listener()
		{
			@Override
			public void onItemGrabbed( RecyclerView.ViewHolder viewHolder )
			{ touchHelper.startDrag( viewHolder ); }

			@Override
			public void onItemReleased( RecyclerView.ViewHolder viewHolder )
			{}

			@Override
			public void onItemMoved( int fromIndex, int toIndex )
			{}

			@Override
			public void onItemSelected( int keyIndex )
			{
				Main activity = ((Main) getActivity());
				if ( activity == null )
					return;

				BaseDeviceFragment screen = activity.getCurrentScreen();
				if ( screen != null )
					screen.setPageMode( keyIndex );
			}
		} );

		menuList = content.findViewById( R.id.option_menu_list );
		menuList.setHasFixedSize( true );
		menuList.setLayoutManager( new LinearLayoutManager( getContext() ) );
		menuList.setAdapter( menuAdapter );

		ItemTouchCallback callback = new ItemTouchCallback( menuAdapter );
		touchHelper = new ItemTouchHelper( callback );
		touchHelper.attachToRecyclerView( menuList );

		// Edit button
		editButton = content.findViewById( R.id.option_menu_edit_button );
		editButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// Leaving edit mode commits the new order and saves it; entering it saves nothing.
				if ( menuAdapter.editMode )
				{
					menuAdapter.commitChanges();
					menuAdapter.saveSettings();
				}

				menuAdapter.editMode = !menuAdapter.editMode;
				menuAdapter.setEditMode( menuAdapter.editMode );
				menuAdapter.notifyDataSetChanged();

				editButton.setSelected( menuAdapter.editMode );
				restoreButton.setVisibility( menuAdapter.editMode ? View.VISIBLE : View.INVISIBLE );
			}
		} );

		restoreButton = content.findViewById( R.id.option_menu_restore_button );
		restoreButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// The defaults are shown at once but saved only when edit mode is left.
				menuAdapter.restoreDefaults();
				menuAdapter.notifyDataSetChanged();
			}
		} );
	}

	/**
	 * Any edit in progress is ended and its settings saved first. The panel is then shifted by
	 * menuWidth minus handleSize, so a strip handleSize wide stays where the panel was.
	 */
	public void hideMenu( boolean animate )
	{
		ViewGroup content = (ViewGroup) getView();
		if ( content == null )
			return;

		if ( menuAdapter.editMode )
		{
			menuAdapter.editMode = false;
			menuAdapter.saveSettings();
			menuAdapter.notifyDataSetChanged();

			editButton.setSelected( false );
			restoreButton.setVisibility( View.INVISIBLE );
		}

		float currentX = content.getTranslationX();
		float toX = menuWidth - handleSize;
		// Duration is the distance in dp times 0.8 ms: at density 2, sliding 600 px from 0 gives
		// 300 dp and 240 ms. It is 0 when the panel is already hidden.
		long time = (long) ( ( Math.abs( toX - currentX ) / CrashReporter.getDensity() ) * 0.8f );
		if ( animate )
		{
			AccelerateInterpolator interpolator = new AccelerateInterpolator();

			content.animate().translationX( menuWidth - handleSize ).setInterpolator( interpolator ).setDuration(
				time ).start();

			mainDimmedLayer.animate().alpha( 0.0f ).setInterpolator( interpolator ).setDuration(
				time ).setListener( new Animator.AnimatorListener()
				{
				@Override
				public void onAnimationStart( Animator animation ) {}

				@Override
				public void onAnimationEnd( Animator animation )
				{
					// The layer is made invisible only once the fade ends, so it stays visible
					// while it fades out.
					mainDimmedLayer.setVisibility( View.INVISIBLE );
				}

				@Override
				public void onAnimationCancel( Animator animation ) {}

				@Override
				public void onAnimationRepeat( Animator animation ) {}
				} ).start();
		}
		else
		{
			content.setTranslationX( menuWidth - handleSize );

			mainDimmedLayer.setAlpha( 0.0f );
			mainDimmedLayer.setVisibility( View.INVISIBLE );
		}
	}

	public int getMenuWidth() { return menuWidth; }

	public List<Integer> getItemOrder() {return menuAdapter.getOrder(); }

	/**
	 * Always slides to translation 0, with the duration worked out the same way as in hideMenu but
	 * from the current offset alone.
	 */
	public void showMenu( boolean animate )
	{
		ViewGroup content = (ViewGroup) getView();
		if ( content == null )
			return;

		float currentX = content.getTranslationX();
		long time = (long) ( ( Math.abs( currentX ) / CrashReporter.getDensity() ) * 0.8f );
		if ( animate )
		{
			DecelerateInterpolator interpolator = new DecelerateInterpolator();

			content.animate().translationX( 0.0f ).setInterpolator( interpolator ).setDuration(
				time ).start();

			mainDimmedLayer.setVisibility( View.VISIBLE );
			mainDimmedLayer.animate().alpha( 1.0f ).setInterpolator( interpolator ).setDuration(
				time ).setListener( null ).start();
		}
		else
		{
			content.setTranslationX( 0.0f );
			mainDimmedLayer.setAlpha( 1.0f );
			mainDimmedLayer.setVisibility( View.VISIBLE );
		}
	}

	public void setItemEnabled( int id, boolean enabled )
	{
		menuAdapter.setItemEnabled( id, enabled );
		menuAdapter.notifyDataSetChanged();
	}

	public void setItemSelected( int id, boolean selected )
	{
		menuAdapter.setItemSelected( id, selected );
		menuAdapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing during edit mode so an order being edited is not replaced. The storage keys
	 * come from the screen's page title; a title "Live" gives "LiveOrder" and "LiveHideCount".
	 */
	public void loadSceneMenu( BaseDeviceFragment screen )
	{
		if ( menuAdapter.editMode )
			return;

		// Keys of the stored item order and hidden count
		prefixKey = screen.getPageTitle();
		String orderKey = prefixKey + "Order";
		String hideCntKey = prefixKey + "HideCount";

		List<OptionItem> items = screen.getOptionItems();
		// update menu items
		menuAdapter.clearItems();
		// Items are always cleared. Stored order and hidden count are applied only when there is an
		// item list.
		if ( items != null )
		{
			menuAdapter.setItems( items );
			menuAdapter.loadSettings( orderKey, hideCntKey );
		}
		menuAdapter.notifyDataSetChanged();
	}

	@Override
	protected void setupContent( ViewGroup content )
	{
		Activity activity = (Main) getActivity();
		if ( activity == null )
			return;

		mainDimmedLayer = activity.findViewById( R.id.main_dimmed_layer );

		View menuLayer = content.findViewById( R.id.option_menu_layer );
		// Consumes every touch on the panel, so touches on it never reach views beneath it.
		menuLayer.setOnTouchListener( new View.OnTouchListener()
		{
			@Override
			@SuppressLint( "ClickableViewAccessibility" )
			public boolean onTouch( View view, MotionEvent event )
			{ return true; }
		} );

		// List
		setupList( content );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );

		View content = getView();
		if ( content == null )
			return;
	}

	/**
	 * The width is the display width capped at option_menu_max_width: a 1080 px display with an
	 * 800 px cap gives 800. The stored width and handle size feed hideMenu, which is why the panel
	 * is hidden only after they are set.
	 */
	@Override
	protected void onSetupComplete( ViewGroup content )
	{
		Main main = (Main)getActivity();
		if (main == null)
			return;

		int displayWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
		int maxWidth = (int) getResources().getDimension( R.dimen.option_menu_max_width );
		if ( displayWidth > maxWidth )
		{
			displayWidth = maxWidth;
		}

		ViewGroup.LayoutParams params = content.getLayoutParams();
		params.width = displayWidth;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		content.setLayoutParams( params );
		content.requestLayout();

		menuWidth = displayWidth;
		handleSize = (int) getResources().getDimension( R.dimen.menu_handle_size );

		hideMenu( false );
		// Main is notified after the panel is sized and hidden.
		main.onOptionMenuReady();
	}

	@Override
	protected int getLayoutResId() { return R.layout.fragment_option_menu; }

	@Override
	public List<OptionItem> getOptionItems() { return null; }

	@Override
	public String getPageTitle() { return null; }

	@Override
	public void setPageMode( int mode ) {}
}
