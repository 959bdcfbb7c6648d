/*
 * Lays out up to 32 video channels from a RenderView as cells on a ViewportTransform, maps touch
 * points back to channel indices, and animates channels between layouts and while one is dragged.
 * Subclasses size the content and cells in layoutPages and supply findChannelAt and selectChannel.
 * This base routes tap, touch, fling and select events and handles page flips. On each update it
 * advances the transform, moves the dragged channel toward the last touch, then steps every
 * channel's animation with the transform's current values. Screen size and render view must be set
 * before layoutPages can place anything, because subclass layouts read both.
 */
package com.lanvolio.standalone.view.layout;

import android.util.Log;
import android.view.MotionEvent;

import com.lanvolio.standalone.view.RenderView;
import com.lanvolio.standalone.view.channel.VideoChannel;
import core.common.app.util.CrashReporter;
import core.common.app.util.DebugConfig;

public abstract class ChannelLayout {

  /**
   * Auto-scroll step applied while dragging near a screen edge: 5 units times the display density,
   * so density 2 gives 10; dragChannel picks the sign.
   */
  protected static final float scrollSpeed = CrashReporter.getDensity() * 5.0f;

  /** Renderer */
  protected RenderView renderView = null;
  /** Layout transform */
  protected ViewportTransform transform = null;

  /** Screen size */
  protected float screenWidth = 0.0f;
  protected float screenHeight = 0.0f;

  /** Channel layout size */
  protected float channelWidth = 0.0f;
  protected float channelHeight = 0.0f;

  /** Paging configuration */
  protected int columns = 0;
  protected int rows = 0;
  protected int itemWidth = 0;
  protected int itemHeight = 0;
  /**
   * Extra height per row, as a fraction of item height, reserved for a header; setHasHeader sets
   * it to 0.18 or 0.
   */
  protected float verticalOffsetRatio = 0.0f;

  /**
   * True while a channel is being dragged; isAnimating reports true for that whole time.
   */
  protected boolean floating = false;
  /**
   * Index of the dragged channel, or -1 when none; update drags it on every frame while it is not
   * -1.
   */
  protected int selectedChannel = -1;
  /**
   * Last touch point in screen coordinates, stored by handleTouch and read by update to drag the
   * selected channel.
   */
  protected float touchX = 0.0f;
  protected float touchY = 0.0f;

  /**
   * @param target transform that receives the state of this layout's transform
   */
  private void copyTransformTo(ViewportTransform target) {
    // Called by copyFrom on the source layout so its transform state reaches the copy; nothing is
    // copied when the source has no transform.
    if (transform != null) {
      transform.copyTo(target);
    }
  }

  /**
   * @param x touch location
   * @param y touch location
   * @return the index of the element under the touch location
   */
  abstract protected int findChannelAt(float x, float y);

  /**
   * @param channel float channel to drag in the layout
   * @param x touch location
   * @param y touch location
   */
  private void dragChannel(VideoChannel channel, float x, float y) {
    if (channel == null || transform == null || renderView == null) return;

    final int channelCount = renderView.getChannelCount();

    float touchXLocal = x;
    float touchYLocal = y;
    // Undo the transform to get content coordinates, translation first and then scale: touch x
    // 300, translation -100 and scale 2 give (300 + 100) / 2 = 200.
    float transformScale = 1.0f / transform.getScale();
    float transformX = transform.getTranslationX();
    float transformY = transform.getTranslationY();
    touchXLocal = (touchXLocal - transformX) * transformScale;
    touchYLocal = (touchYLocal - transformY) * transformScale;
    // The dragged channel's target follows the finger; channel.update animates it toward that
    // point.
    channel.targetX = touchXLocal;
    channel.targetY = touchYLocal;

    // A touch in the outer 20% on a side scrolls at scrollSpeed, positive near the left or top and
    // negative near the right or bottom. On a 1000-wide screen x < 200 gives +, x > 800 gives -,
    // and the middle sets zero, which stops the scroll.
    final float safeZoneHeight = screenHeight * 0.2f;
    final float safeZoneWidth = screenWidth * 0.2f;
    float scrollX = 0.0f;
    float scrollY = 0.0f;
    if (x < safeZoneWidth) {
      scrollX = scrollSpeed;
    } else if (x > screenWidth * 0.8f) {
      scrollX = -scrollSpeed;
    }
    if (y < safeZoneHeight) {
      scrollY = scrollSpeed;
    } else if (y > screenHeight * 0.8f) {
      scrollY = -scrollSpeed;
    }
    transform.setAutoScroll(scrollX, scrollY);

    // Nothing is reordered when the finger is off the grid, still over the dragged slot, or past
    // the last channel.
    final int index = findChannelAt(x, y);
    if (index < 0 || index == selectedChannel || index >= channelCount) {
      // No changes
      return;
    }

    // Find the first channel of the current page
    final int size = columns * rows;
    // Guards the page search below, which steps by size and would never advance with a size of
    // zero.
    if (size < 1) {
      if (DebugConfig.enabled) {
        Log.w("3R_RenderModule", "Invalid size: " + columns + " by " + rows);
      }
      return;
    }
    int position = 0;
    // position becomes the first index of the page holding currentChannel: with 4 per page and
    // current 6 it is 4. It stays 0 when no page holds currentChannel.
    for (int i = 0; i < channelCount; i += size) {
      if (renderView.currentChannel >= i && renderView.currentChannel < i + size) {
        position = i;
        break;
      }
    }

    // The old index is kept so moveChannel gets both ends of the move, and selectedChannel is
    // updated first so later frames compare against the new slot.
    final int former = selectedChannel;
    selectedChannel = index;

    renderView.moveChannel(former, selectedChannel);

    // Relay out the channels in the current page
    for (int j = 0; j < rows; ++j) {
      for (int i = 0; i < columns && position < channelCount; ++i) {
        // The dragged slot is skipped, so its cell stays empty and its target stays under the
        // finger; the other channels shrink to 0.8 and animate into their cells.
        if (position == selectedChannel) {
          position += 1;
          continue;
        }
        final VideoChannel pageChannel = renderView.getChannel(position);
        layoutChannel(pageChannel, i, j, 0.8f);
        setChannelAnimated(pageChannel, true);
        position += 1;
      }
    }
  }

  /**
   * Animate transitions between two layouts
   */
  public void update() {
    // Runs once per frame. The transform is stepped before its translation and scale are read, so
    // every channel is drawn with this frame's values.
    if (renderView == null) {
      return;
    }

    final long currentTimeMillis = System.currentTimeMillis();

    if (transform != null) {
      transform.update();
    }
    if (selectedChannel > -1) {
      final VideoChannel channel = renderView.getChannel(selectedChannel);
      dragChannel(channel, touchX, touchY);
    }

    if (transform != null) {
      final float translationX = transform.getTranslationX();
      final float translationY = transform.getTranslationY();
      final float scale = transform.getScale();

      // Every one of the 32 fixed slots is stepped, and empty slots are skipped.
      for (int i = 0; i < 32; ++i) {
        final VideoChannel channel = renderView.getChannel(i);
        if (channel == null) {
          continue;
        }
        channel.update(currentTimeMillis, translationX, translationY, scale);
      }
    }
  }

  protected void setChannelAnimated(VideoChannel channel, boolean animated) {
    if (channel == null) {
      return;
    }
    // Duration 300 ms when animated, else -1, which isAnimating reads as idle; the start time is
    // cleared to -1 on each call.
    channel.animationDuration = animated ? 300L : -1L;
    channel.animationStartTime = -1L;
  }

  /**
   * Event callback from Renderer
   */
  public void handleTap(MotionEvent event) {
    if (renderView == null) {
      return;
    }
    // Detect the channel under the touch
    final int index = findChannelAt(event.getX(), event.getY());
    // The controller is shown only for an index that names an existing channel.
    if (index > -1 && index < renderView.getChannelCount()) {
      // Show controller for this media
      renderView.showController(event, index);
    }
  }

  public void handleTouch(MotionEvent event, int action) {
    touchX = event.getX();
    touchY = event.getY();
    // A down on a channel starts a drag through selectChannel. Other non-negative actions only
    // record the touch, which update then uses to move the dragged channel.
    if (action == MotionEvent.ACTION_DOWN) {
      final int index = findChannelAt(event.getX(), event.getY());
      if (index > -1) {
        selectChannel(index, event.getX(), event.getY());
      }
    } else if (action < 0) {
      // Drop the selected channel
      selectChannel(-1, 0.0f, 0.0f);
    }
  }

  public void handleFling(MotionEvent event) {
    if (renderView == null || transform == null) {
      return;
    }
    // The transform gets the fling first, and no page flip is tried unless it reports one.
    if (!transform.handleFling(event)) {
      // No fling detected
      return;
    }

    // Determine the page flipping direction
    final float velocityX = transform.getVelocityX();
    final float velocityY = transform.getVelocityY();
    final float vX = velocityX < 0 ? -velocityX : velocityX;
    final float vY = velocityY < 0 ? -velocityY : velocityY;

    // A flip needs more than 30 horizontal speed and more than twice the vertical speed: vX -100
    // with vY 40 passes, since 100 > 80, and asks for the next page.
    if (vX > 30.0f && vX > vY * 2.0f) {
      // Fast and mostly horizontal fling
      if (renderView.pageController == null) {
        return;
      }

      // No flip while the transform is still scrolling.
      if (transform.isScrolling()) {
        return;
      }
      if (velocityX > 0) {
        if (!canPageUp()) {
          return;
        }
        // With no high-res channel the layout flips its own page when it has one that way;
        // otherwise the page controller changes the page.
        if (renderView.getHighResChannel() < 0 && hasPreviousPage()) {
          previousPage();
        } else {
          // Let the page controller handle the page change
          renderView.pageController.changePage(false);
        }
      } else if (velocityX < 0) {
        if (!canPageDown()) {
          return;
        }
        if (renderView.getHighResChannel() < 0 && hasNextPage()) {
          nextPage();
        } else {
          // Let the page controller handle the page change
          renderView.pageController.changePage(true);
        }
      }
    }
  }

  public void handleSelect(MotionEvent event) {
    if (renderView == null) {
      return;
    }
    // The transform always gets the touch, even when selection is locked.
    if (transform != null) {
      transform.handleTouch(event);
    }
    if (!renderView.isSelectionLocked()) {
      // Check if we can select a channel at this location
      final int index = findChannelAt(event.getX(), event.getY());
      if (index > -1 && index < renderView.getChannelCount()) {
        // currentChannel moves only for an index that names an existing channel, and a render is
        // then requested.
        renderView.currentChannel = index;
        renderView.requestRender();
      }
    }
  }

  public float getVerticalOffsetRatio() {
    return verticalOffsetRatio;
  }

  public boolean isAnimating() {
    if (floating) {
      return true;
    }
    if (renderView == null || transform == null) {
      return false;
    }

    for (int j = 0; j < 32; ++j) {
      final VideoChannel channel = renderView.getChannel(j);
      if (channel == null) {
        continue;
      }
      if (channel.animationDuration > -1) {
        return true;
      }
    }
    if (transform != null && transform.isAnimating()) {
      return true;
    }
    return false;
  }

  public boolean canPageUp() {
    if (renderView == null || transform == null) {
      return false;
    }

    final VideoChannel highresVideo = renderView.getHighresVideo();

    if (highresVideo != null) {
      // With a high-res video, paging back is allowed when it is not zoomed, or when its left edge
      // is past -1, within one pixel of the screen's left edge.
      if (highresVideo.zoomLevel == 0 || highresVideo.getLeft() > -1.0f) {
        return true;
      }
      return false;
    }

    // Without one, paging back needs the content translated no further left than one pixel.
    return transform.getTranslationX() > -1.0f;
  }

  public boolean canPageDown() {
    if (renderView == null || transform == null) {
      return false;
    }

    final VideoChannel highresVideo = renderView.getHighresVideo();

    if (highresVideo != null) {
      // With a high-res video, paging forward is allowed when it is not zoomed, or when its right
      // edge is within one pixel of the screen's right edge.
      if (highresVideo.zoomLevel == 0 || highresVideo.getRight() < screenWidth + 1.0f) {
        return true;
      }
      return false;
    }

    final float scale = transform.getScale();
    // minX is the translation that puts the right edge of the scaled grid on the screen's right
    // edge: screen 1000 with 2 columns of 600 at scale 1 gives -200, so paging needs a translation
    // below -199.
    final float minX = screenWidth - columns * itemWidth * scale;

    return transform.getTranslationX() < minX + 1.0f;
  }

  public abstract boolean hasNextPage();
  public abstract boolean hasPreviousPage();
  public abstract void layoutPages(boolean animated);
  public void nextPage() {
    if (renderView == null) {
      return;
    }

    final int channelCount = renderView.getChannelCount();
    final int size = columns * rows;
    final float quotient = channelCount / (float) size;
    // Index just past the last, possibly partial, page: 10 channels at 4 per page give ceil(2.5) *
    // 4 = 12.
    final int maxPosition = (int) Math.ceil(quotient) * size;

    renderView.currentChannel += size;
    // With 10 channels and 4 per page, current 6 moves to 10, which is below 12 but past the last
    // channel, so it becomes 9. Current 9 moves to 13, which is at least 12, so it wraps to 0.
    if (renderView.currentChannel >= maxPosition) {
      // Go to first page
      renderView.currentChannel = 0;
    } else if (renderView.currentChannel >= channelCount) {
      // Set current position
      renderView.currentChannel = channelCount - 1;
    }

    layoutPages(true);
  }
  public void previousPage() {
    if (renderView == null) {
      return;
    }

    final int channelCount = renderView.getChannelCount();
    final int size = columns * rows;

    renderView.currentChannel -= size;
    // Stepping back past the start wraps to the last channel: current 2 with 4 per page gives -2,
    // then channelCount - 1.
    if (renderView.currentChannel < 0) {
      // Go to the last position that can be displayed on last page
      renderView.currentChannel = channelCount - 1;
    }

    layoutPages(true);
  }
  protected void resetChannel(VideoChannel channel, float scale) {
    if (channel == null) {
      return;
    }

    // Save the previous rect
    final float currentTextureWidth = channel.getWidth();
    final float currentTextureHeight = channel.getHeight();
    channel.startX = channel.getX();
    channel.startY = channel.getY();
    channel.startWidth = currentTextureWidth;
    channel.startHeight = currentTextureHeight;

    // Target keeps the current position with the scaled item size
    channel.targetX = channel.getX();
    channel.targetY = channel.getY();
    channel.targetWidth = itemWidth * scale;
    channel.targetHeight = itemHeight * scale;
  }
  protected void placeChannel(VideoChannel channel, float currentX, float currentY, float scale) {
    if (channel == null) {
      return;
    }

    final float currentTextureWidth = channel.getWidth();
    final float currentTextureHeight = channel.getHeight();

    // A channel with a real size animates from where it is now. One with no size yet starts at the
    // target point with a size of minus the item size.
    if (currentTextureWidth > 0 && currentTextureHeight > 0) {
      channel.startX = channel.getX();
      channel.startY = channel.getY();
      channel.startWidth = currentTextureWidth;
      channel.startHeight = currentTextureHeight;
    } else {
      channel.startX = currentX;
      channel.startY = currentY;
      channel.startWidth = -itemWidth;
      channel.startHeight = -itemHeight;
    }

    channel.targetX = currentX;
    channel.targetY = currentY;
    channel.targetWidth = itemWidth * scale;
    channel.targetHeight = itemHeight * scale;
  }

  protected void layoutChannel(VideoChannel channel, int i, int j, float scale) {
    if (channel == null) {
      return;
    }
    // Cell centre plus one header gap per row so far: item 320 by 180 with ratio 0.18 at i = 1, j
    // = 0 gives x 480 and y 90 + 32.4 = 122.4.
    float currentX = i * itemWidth + itemWidth * 0.5f;
    float currentY = j * itemHeight + itemHeight * 0.5f;
    currentY += (j + 1) * itemHeight * verticalOffsetRatio;
    placeChannel(channel, currentX, currentY, scale);
  }

  public void setColumns(int columns) {
    // Takes effect at the next layoutPages, where subclasses may raise it to their minimum.
    this.columns = columns;
  }

  /** A dirty layout is laid out again at once, with animation. */
  public void setDirty(boolean dirty) {
    if (dirty) {
      layoutPages(true);
    }
  }

  public void setScreenSize(float width, float height) {
    // No relayout happens here; subclass computeLayout refuses sizes under 1 pixel.
    screenWidth = width;
    screenHeight = height;
  }

  /** Update headers margin */
  public void setHasHeader(boolean hasHeader) {
    this.verticalOffsetRatio = hasHeader ? 0.18f : 0.0f;
  }

  protected abstract void selectChannel(int index, float x, float y);

  public void setRenderView(RenderView renderView) {
    this.renderView = renderView;
  }

  /**
   * Copies grid and screen settings and the transform state, but not the render view, item size or
   * drag state, so setRenderView and layoutPages are still needed.
   */
  public void copyFrom(ChannelLayout other) {
    this.columns = other.columns;
    this.rows = other.rows;
    this.screenWidth = other.screenWidth;
    this.screenHeight = other.screenHeight;
    this.verticalOffsetRatio = other.verticalOffsetRatio;
    if (this.transform != null) {
      other.copyTransformTo(this.transform);
    }
  }
}
