/*
 * Plain mutable holder: the constructor copies its three arguments into the public fields with no
 * checks, so any range rule on channel or size is the caller's to keep.
 */
package com.lanvolio.standalone.view.channel;

/**
 * A channel shown by the RenderView with the size of its stream, as handed to the frame capture.
 */
public class ChannelFrame
{
	/** Channel number (0-31) */
	public int channel;
	/** Size of the channel's stream in pixels, 0 before the first frame */
	public int width;
	public int height;

	public ChannelFrame(int channel, int width, int height)
	{
		this.channel = channel;
		this.width = width;
		this.height = height;
	}
}
