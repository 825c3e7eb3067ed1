/*
 * Callbacks for ZalvaZoCustomTimer, each given the address passed to its constructor.
 */
package com.zalvazo.childrenwatch.common;

public abstract class ZalvaZoCustomTimerCallback
{
	protected abstract void onTimeout(String address);

	protected abstract void onTick(String address, int timeTick);
}
