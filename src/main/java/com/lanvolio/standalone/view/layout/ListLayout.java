/*
 * Places every channel in one vertically scrolling grid of full-width 16:9 cells, with as many
 * rows as the channels need. computeLayout sizes the content and gives the transform half-screen
 * margins above and below. layoutPages first resets all 32 slots and then places the channels in
 * row order. selectChannel starts or ends a drag of one channel inside that grid. Paging is off,
 * since both page checks return false.
 */
package com.lanvolio.standalone.view.layout;

import android.util.Log;

import com.lanvolio.standalone.view.channel.VideoChannel;
import core.common.app.util.DebugConfig;

public class ListLayout extends ChannelLayout {

  public ListLayout() {
    super();
    this.transform = new ViewportTransform();
  }

  /**
   * Screen 1080 by 1920 with 2 columns and 5 channels gives 3 rows and items 540 by 303. Row
   * height with ratio 0.18 is 357.54, so the content is 1072.62 high.
   */
  public boolean computeLayout() {
    // Check for a valid screen size
    final float minScreenSize = 1.0f;
    if (screenWidth < minScreenSize || screenHeight < minScreenSize) {
      if (DebugConfig.enabled) {
        Log.w("3R_RenderModule", "Invalid screen size: " + screenWidth + ", " + screenHeight);
      }
      return false;
    }

    if (columns < 1) {
      // Fewer than one column is raised to one, which also keeps the division below from being by
      // zero.
      columns = 1;
    }

    // Needs the render view set, since the row count comes from its channel count.
    rows = (int) Math.ceil(this.renderView.getChannelCount() / (float) columns);

    final float usableWidth = this.screenWidth;
    itemWidth = (int) (usableWidth / columns);
    itemHeight = (int) (itemWidth * (9.0f / 16.0f));
    // Row height including the header
    final float rowHeight = itemHeight + itemHeight * verticalOffsetRatio;

    channelWidth = screenWidth;
    channelHeight = rowHeight * rows;
    // Half-screen margins above and below the content are handed to the transform.
    float marginTop = screenHeight * 0.5f;
    float marginBottom = marginTop;

    if (transform != null) {
      transform.setContentSize(screenWidth, channelHeight);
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
    if (localX > this.channelWidth) {
      return -1;
    }
    if (localY > this.channelHeight) {
      return -1;
    }

    // Check index
    final float cellWidth = this.channelWidth / columns;
    final float cellHeight = this.channelHeight / rows;
    final int c = (int) Math.floor(localX / cellWidth);
    final int r = (int) Math.floor(localY / cellHeight);
    int index = r * columns + c;

    return index;
  }

  @Override
  public void layoutPages(boolean animated) {
    // Get the portion of the screen that each channel should take
    if (!computeLayout()) {
      return;
    }

    final int channelCount = this.renderView.getChannelCount();

    // A non-animated layout also resets the transform.
    if (transform != null && !animated) {
      transform.reset();
    }

    // Every slot is reset first, so a slot with no channel in the grid keeps the negative target
    // size from resetChannel.
    for (int i = 0; i < 32; ++i) {
      final VideoChannel channel = this.renderView.getChannel(i);
      resetChannel(channel, -1.0f);
      setChannelAnimated(channel, animated);
    }

    // Relay out all the channels
    int position = 0;
    for (int j = 0; j < this.rows; ++j) {
      for (int i = 0; i < this.columns && position < channelCount; ++i) {
        final VideoChannel channel = this.renderView.getChannel(position++);
        layoutChannel(channel, i, j, 1.0f);
      }
    }

    if (this.renderView.pageController != null) {
      // -1 has all 32 bits set as an int mask, so every channel is marked active.
      this.renderView.pageController.setActiveChannels(-1);
    }
  }

  @Override
  protected void selectChannel(int index, float x, float y) {
    if (this.renderView == null || transform == null) {
      return;
    }
    floating = index > -1;
    selectedChannel = index;
    final int channelCount = this.renderView.getChannelCount();

    // The dragged channel goes to the touch point in content coordinates at 1.2 scale, and every
    // other channel shrinks in its cell to 0.8.
    if (floating) {
      // Start dragging of a channel
      int position = 0;
      for (int j = 0; j < rows; ++j) {
        for (int i = 0; i < columns && position < channelCount; ++i) {
          final VideoChannel channel = this.renderView.getChannel(position++);
          if (position - 1 == selectedChannel) {
            // Drag this channel
            this.renderView.setFloatingChannel(channel);

            float touchX = x;
            float touchY = y;
            float transformScale = 1.0f / transform.getScale();
            float transformX = transform.getTranslationX();
            float transformY = transform.getTranslationY();
            touchX = (touchX - transformX) * transformScale;
            touchY = (touchY - transformY) * transformScale;

            placeChannel(channel, touchX, touchY, 1.2f);
            setChannelAnimated(channel, true);
          } else {
            layoutChannel(channel, i, j, 0.8f);
            setChannelAnimated(channel, true);
          }
        }
      }
    } else {
      // Drop channel
      transform.setAutoScroll(0.0f, 0.0f);
      layoutPages(true);
      this.renderView.onChannelDropped();
      this.renderView.setFloatingChannel(null);
    }
  }

  @Override
  public boolean hasNextPage() {
    return false;
  }

  @Override
  public boolean hasPreviousPage() {
    return false;
  }
}
