/*
 * Shows one page at a time of a square grid, columns by columns with at least 2, fitted to a 16:9
 * box on the screen. layoutPages finds the page holding currentChannel, stores it in currentPage,
 * and places only that page's channels, reporting their slots to the page controller as a bit
 * mask. findChannelAt and hasNextPage read currentPage. Flipping pages goes through the base
 * nextPage and previousPage, which move currentChannel and lay out again. Dragging reorders
 * channels within the current page.
 */
package com.lanvolio.standalone.view.layout;

import android.util.Log;

import com.lanvolio.standalone.view.channel.VideoChannel;
import core.common.app.util.DebugConfig;

public class PagedGridLayout extends ChannelLayout {

  /** Index of the page that holds the current channel */
  private int currentPage = -1;

  public PagedGridLayout() {
    super();
    this.transform = new ViewportTransform();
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

    // In square layout
    if (columns < 2) {
      columns = 2;
    }

    rows = columns;

    // Compute a horizontal viewport
    final float hOccupancy = 1.0f - verticalOffsetRatio;
    // Width of a 16:9 box filling the screen height minus the header share. If that is wider than
    // the screen, the box is bound by the width instead.
    final float usableWidth = (16.0f / 9.0f) * screenHeight * hOccupancy;

    // Reserve space for header
    final float fullWidthHeight = 0.5625f * screenWidth;
    final float usableHeight = fullWidthHeight + verticalOffsetRatio * fullWidthHeight;
    // Screen 1920 by 1080 with ratio 0 gives usableWidth 1920, which is not wider, so the box is
    // 1920 by 1080. Screen 1080 by 1920 with ratio 0.18 gives 2798.9, so the box is 1080 wide and
    // 607.5 * 1.18 = 716.85 high.
    if (usableWidth > screenWidth) {
      channelWidth = screenWidth;
      channelHeight = usableHeight;
    } else {
      channelWidth = usableWidth;
      channelHeight = screenHeight;
    }

    final float spaceRatio = 0.33f;
    // A third of the unused height goes above: 1920 - 716.85 = 1203.15 gives a top of 397.04 and a
    // bottom of 806.11.
    final float unusedSpace = screenHeight - channelHeight;
    float marginTop = unusedSpace * spaceRatio;
    float marginBottom = unusedSpace - marginTop;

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

    // Check index
    final float cellWidth = this.channelWidth / columns;
    final float cellHeight = this.channelHeight / rows;
    final int c = (int) Math.floor(localX / cellWidth);
    final int r = (int) Math.floor(localY / cellHeight);
    // Page offset plus cell: a 2 by 2 grid on page 1 at r 1, c 0 gives 4 + 2 + 0 = 6.
    int index = currentPage * columns * rows + r * columns + c;

    return index;
  }

  @Override
  public boolean hasNextPage() {
    int channelCount = renderView.getChannelCount();
    int channelsPerPage = columns * rows;
    // 9 channels at 4 per page give 3 pages, so there is a next page while currentPage is below 2.
    int pageCount = (int) Math.ceil(channelCount / (float) channelsPerPage);
    return currentPage < pageCount - 1;
  }

  @Override
  public boolean hasPreviousPage() {
    return currentPage > 0;
  }

  @Override
  public void layoutPages(boolean animated) {
    // Get the portion of the screen that each channel should take
    if (!computeLayout()) {
      return;
    }

    final int channelCount = this.renderView.getChannelCount();
    final int channelsPerPage = columns * rows;

    // Find current page
    currentPage = 0;
    int position = 0;
    // currentPage counts the pages passed before the one holding currentChannel. If none holds it,
    // the loop ends with currentPage equal to the page count and position 0.
    for (int i = 0; i < channelCount; i += channelsPerPage) {
      if (renderView.currentChannel >= i && renderView.currentChannel < i + channelsPerPage) {
        position = i;
        break;
      }
      currentPage += 1;
    }

    float headerHeight = 1.0f + verticalOffsetRatio;
    itemWidth = (int) (channelWidth / columns);
    // Item height leaves out the header share: 716.85 / 1.18 / 2 gives 303.75, truncated to 303.
    itemHeight = (int) (channelHeight / headerHeight / rows);

    if (transform != null && !animated) {
      transform.reset();
    }

    for (int i = 0; i < 32; ++i) {
      final VideoChannel channel = renderView.getChannel(i);
      resetChannel(channel, -1.0f);
      setChannelAnimated(channel, animated);
    }

    // Relay out the channels in the current page
    int activeChannels = 0;
    for (int j = 0; j < rows; ++j) {
      for (int i = 0; i < columns && position < channelCount; ++i) {
        final VideoChannel channel = renderView.getChannel(position++);
        if (channel == null) {
          continue;
        }
        layoutChannel(channel, i, j, 1.0f);
        // Each placed channel sets the bit for its slot. Java takes the shift count mod 32, so
        // only slots 0 to 31 get distinct bits.
        activeChannels |= 1 << channel.slot;
      }
    }

    if (renderView.pageController != null) {
      renderView.pageController.setActiveChannels(activeChannels);
    }
  }

  @Override
  protected void selectChannel(int index, float x, float y) {
    if (renderView == null || transform == null) {
      return;
    }
    floating = index > -1;
    selectedChannel = index;
    final int channelCount = renderView.getChannelCount();

    final int size = columns * rows;
    if (size < 1) {
      if (DebugConfig.enabled) {
        Log.w("3R_RenderModule", "Invalid size: " + columns + " by " + rows);
      }
      return;
    }

    int position = 0;
    // Same page search as layoutPages, so the drag loop below walks only the current page's cells.
    for (int i = 0; i < channelCount; i += size) {
      if (renderView.currentChannel >= i && renderView.currentChannel < i + size) {
        position = i;
        break;
      }
    }

    // Inside the page, the dragged channel follows the touch at 1.2 scale while the others shrink
    // to 0.8 in their cells.
    if (floating) {
      // Start dragging of a channel
      for (int j = 0; j < rows; ++j) {
        for (int i = 0; i < columns && position < channelCount; ++i) {
          final VideoChannel channel = renderView.getChannel(position++);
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
    }
  }
}
