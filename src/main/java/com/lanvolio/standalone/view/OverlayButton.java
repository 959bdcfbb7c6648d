/*
 * Keeps two groups of child buttons hidden until shown, then stacks them upward from the anchor
 * view on each layout pass. setUpperButtons and setLowerButtons add the views as children that
 * share one click handler, so a tap on any button closes the popup before the listener hears of
 * it. A touch that reaches the popup itself closes it on release. show, hide and toggle act only
 * when the visibility really changes, so onVisibilityChanged fires once per open or close.
 * Positions come from the window coordinates of the anchor and of this view; with no anchor the
 * buttons keep FrameLayout's own placement.
 */
package com.lanvolio.standalone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of buttons over the page, stacked above its anchor button: the upper buttons on top,
 * then the lower buttons next to the anchor. It lines the buttons up with the anchor's left edge,
 * or its right edge when the anchor is in the right half, indented by the indent offset.<br>
 * A tap on a button hides the popup and reports the button; a tap elsewhere hides it. Hidden
 * (GONE) at start.
 */
public class OverlayButton extends FrameLayout
{
	/**
	 * Both calls come through hide or the shared click handler. onItemSelected always follows
	 * onVisibilityChanged(false) when the popup was open, because the handler hides first.
	 */
	public interface OverlayListener
	{
		/** @param view the button that was tapped */
		void onItemSelected(View view);

		/** @param shown true when the popup opened, false when it closed */
		void onVisibilityChanged(boolean shown);
	}

	/**
	 * Pixels per dp, read once. The Dp setters multiply by it and truncate, e.g. 5 dp at density
	 * 2.75 gives 13 px.
	 */
	private final float density;
	/**
	 * View the buttons line up with; while null, onLayout leaves FrameLayout's placement as it is.
	 */
	private View anchor = null;
	private OverlayListener listener = null;
	private final List<View> upperButtons = new ArrayList<>();
	private final List<View> lowerButtons = new ArrayList<>();
	/** Horizontal indent of the buttons from the anchor's edge, px */
	private int indentOffset = 0;
	/** Space between the anchor and the buttons, and between the two groups, px */
	private int buttonOffset = 0;
	/**
	 * Scratch buffer for getLocationInWindow, reused on each layout pass. It is overwritten twice
	 * per pass, so each value is copied out before the next call.
	 */
	private final int[] location = new int[2];

	/**
	 * Set on every button by setButtons. Hiding comes before the report, so the listener already
	 * sees the popup closed.
	 */
	private final View.OnClickListener buttonClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			hide();
			if(null != listener)
				listener.onItemSelected(view);
		}
	};

	public OverlayButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		// Starting hidden makes the first show() the first call that reports a change.
		setVisibility(GONE);
	}

	public void setAnchor(View anchor)
	{
		this.anchor = anchor;
	}

	public void setOnOverlayListener(OverlayListener listener)
	{
		this.listener = listener;
	}

	public void setIndentOffsetDp(int dp)
	{
		// Truncates toward zero. requestLayout makes onLayout run again, so the buttons move on
		// the next layout pass.
		indentOffset = (int)(dp * density);
		requestLayout();
	}

	public void setButtonOffsetDp(int dp)
	{
		buttonOffset = (int)(dp * density);
		requestLayout();
	}

	/** @param buttons the upper buttons, top first (replaces the former ones) */
	public void setUpperButtons(View... buttons)
	{
		setButtons(upperButtons, buttons);
	}

	/** @param buttons the lower buttons, top first (replaces the former ones) */
	public void setLowerButtons(View... buttons)
	{
		setButtons(lowerButtons, buttons);
	}

	/** @param labels texts of the upper buttons, in their order */
	public void setLabels(String[] labels)
	{
		// Stops at the shorter of labels and upper buttons: extra labels are dropped and extra
		// buttons keep their text. Each upper button must be a TextView, or the cast throws
		// ClassCastException.
		for(int i = 0; i < labels.length && i < upperButtons.size(); ++i)
			((TextView)upperButtons.get(i)).setText(labels[i]);
	}

	public void show()
	{
		// The early return keeps the listener from hearing a second open while the popup is
		// already visible.
		if(getVisibility() == VISIBLE)
			return;
		setVisibility(VISIBLE);
		if(null != listener)
			listener.onVisibilityChanged(true);
	}

	public void hide()
	{
		// Any state but VISIBLE counts as closed, so both INVISIBLE and GONE return without a
		// report.
		if(getVisibility() != VISIBLE)
			return;
		setVisibility(GONE);
		if(null != listener)
			listener.onVisibilityChanged(false);
	}

	public void toggle()
	{
		if(getVisibility() == VISIBLE)
			hide();
		else
			show();
	}

	private void setButtons(List<View> list, View[] buttons)
	{
		// Old buttons are detached before the list is cleared. A view passed in again is removed
		// and then added back, so it ends up in the new order.
		for(View button: list)
			removeView(button);
		list.clear();
		for(View button: buttons) {
			button.setOnClickListener(buttonClick);
			// WRAP_CONTENT lets FrameLayout measure each button to its own size, which placeButton
			// then reads.
			addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			list.add(button);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if(null == anchor)
			return;

		// Anchor position in this view's coordinates
		getLocationInWindow(location);
		final int originX = location[0], originY = location[1];
		anchor.getLocationInWindow(location);
		final int anchorX = location[0] - originX;
		// Aligns right when the anchor's centre lies right of this view's centre, e.g. anchorX
		// 600, anchor width 100 and view width 1080 give 650 > 540.
		final boolean alignRight = anchorX + anchor.getWidth() / 2 > getWidth() / 2;

		// From the anchor upwards: the lower buttons, a gap, the upper buttons.
		int y = location[1] - originY - buttonOffset;
		// Starts one buttonOffset above the anchor's top, in this view's coordinates. The lists
		// are top first, so they are walked from the end: each placeButton returns the new top,
		// which becomes the bottom of the button before it.
		for(int i = lowerButtons.size() - 1; i >= 0; --i)
			y = placeButton(lowerButtons.get(i), anchorX, y, alignRight);
		// The gap between the groups appears only when there are lower buttons, so a popup with
		// upper buttons alone sits one buttonOffset above the anchor.
		if(!lowerButtons.isEmpty())
			y -= buttonOffset;
		for(int i = upperButtons.size() - 1; i >= 0; --i)
			y = placeButton(upperButtons.get(i), anchorX, y, alignRight);
	}

	/** @return top of the placed button */
	private int placeButton(View button, int anchorX, int bottom, boolean alignRight)
	{
		final int width = button.getMeasuredWidth();
		final int height = button.getMeasuredHeight();
		// Right alignment ends the button indentOffset short of the anchor's right edge, e.g.
		// anchorX 600, anchor width 100, indent 8 and button width 200 give x = 492.
		final int x = alignRight? anchorX + anchor.getWidth() - indentOffset - width: anchorX + indentOffset;
		button.layout(x, bottom - height, x + width, bottom);
		return bottom - height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A touch outside the buttons closes the popup.
		if(event.getActionMasked() == MotionEvent.ACTION_UP)
			hide();
		// Consuming every event, ACTION_DOWN included, is what makes the later ACTION_UP arrive
		// here.
		return true;
	}
}
