/*
 * Shows only the render view's current channel, in a 16:9 box fitted to the screen as in the paged
 * grid. Any touch inside the box maps to that channel. Dragging is disabled because selectChannel
 * always clears the drag state, and there is no paging. The constructor flag picks the margins: a
 * one-third and two-thirds split of the unused height, or half-screen margins on both sides.
 */
package com.lanvolio.standalone.view.layout;

import android.util.Log;

import com.lanvolio.standalone.view.channel.VideoChannel;
import core.common.app.util.DebugConfig;

public class SingleChannelLayout extends ChannelLayout {

  /**
   * Channel shown, copied from currentChannel by layoutPages; -1 until then, so findChannelAt
   * misses everything before the first layout.
   */
  private int selectedIndex = -1;
  private boolean splitHeader = false;

  public SingleChannelLayout(final boolean splitHeader) {
    super();
    this.transform = new ViewportTransform();
    this.splitHeader = splitHeader;
  }

  public boolean computeLayout() {
    // Check for a valid screen size
    final float minScreenSize = 1.0f;
    if (screenWidth < minScreenSize || screenHeight < minScreenSize) {
      if (DebugConfig.enabled) {
        Log.w("3R_RenderModule", "Invalid screen size: " + screenWidth + ", " + screenHeight);
      }
      return false;
    }

    // Compute a horizontal viewport
    final float hOccupancy = 1.0f - verticalOffsetRatio;
    final float usableWidth = (16.0f / 9.0f) * screenHeight * hOccupancy;

    // Reserve space for header
    final float fullWidthHeight = 0.5625f * screenWidth;
    final float usableHeight = fullWidthHeight + verticalOffsetRatio * fullWidthHeight;
    if (usableWidth > screenWidth) {
      channelWidth = screenWidth;
      channelHeight = usableHeight;
    } else {
      channelWidth = usableWidth;
      channelHeight = screenHeight;
    }

    float marginTop;
    float marginBottom;
    // Split header: 33% of the unused height goes above and the rest below. Otherwise each margin
    // is half the screen height.
    if (splitHeader) {
      final float spaceRatio = 0.33f;
      final float unusedSpace = screenHeight - channelHeight;
      marginTop = unusedSpace * spaceRatio;
      marginBottom = unusedSpace - marginTop;
    } else {
      marginTop = screenHeight * 0.5f;
      marginBottom = marginTop;
    }

    if (transform != null) {
      transform.setContentSize(channelWidth, channelHeight);
      transform.setViewportSize(screenWidth, screenHeight);
      transform.setVerticalMargins(marginTop, marginBottom);
    }

    return true;
  }

  @Override
  protected int findChannelAt(final float x, final float y) {
    if (transform == null) {
      return -1;
    }

    // Apply reverse transform
    final float scale = 1.0f / transform.getScale();
    final float translationX = transform.getTranslationX();
    final float translationY = transform.getTranslationY();
    final float localX = (x - translationX) * scale;
    final float localY = (y - translationY) * scale;

    // Check if this position is out of bounds
    if (localX < 0.0f) {
      return -1;
    }
    if (localY < 0.0f) {
      return -1;
    }
    if (localX > channelWidth) {
      return -1;
    }
    if (localY > channelHeight) {
      return -1;
    }

    // Any point inside the box maps to the one channel shown.
    return selectedIndex;
  }

  @Override
  public boolean hasNextPage() {
    return false;
  }

  @Override
  public boolean hasPreviousPage() {
    return false;
  }

  @Override
  public void layoutPages(boolean animated) {
    // Get the portion of the screen that each channel should take
    if (!computeLayout()) {
      return;
    }

    // Captured here so findChannelAt keeps returning this channel until the next layout.
    this.selectedIndex = this.renderView.currentChannel;

    float headerHeight = 1.0f + verticalOffsetRatio;
    this.itemWidth = (int) channelWidth;
    // Item height leaves out the header share, so the single item is the whole box width by the
    // box height divided by 1 + ratio.
    this.itemHeight = (int) (channelHeight / headerHeight);

    if (this.transform != null && !animated) {
      this.transform.reset();
    }

    // All slots are reset first, so the channels not shown keep the negative target size from
    // resetChannel.
    for (int i = 0; i < 32; ++i) {
      final VideoChannel channel = this.renderView.getChannel(i);
      resetChannel(channel, -1.0f);
      setChannelAnimated(channel, animated);
    }

    // Lay out the selected channel
    layoutChannel(this.renderView.getChannel(this.selectedIndex), 0, 0, 1.0f);
  }

  @Override
  protected void selectChannel(int index, float x, float y) {
    // Clears the drag state on every call, so handleTouch never starts a drag here.
    this.floating = false;
    this.selectedChannel = -1;
  }
}
