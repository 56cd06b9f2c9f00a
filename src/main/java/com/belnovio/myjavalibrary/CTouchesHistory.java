/*
 * Keeps recent touch samples in a fixed-size ring with the newest at mHead. push copies fields
 * into preallocated slots and overwrites the oldest once the ring is full; pop reads backwards
 * from the newest. A push after any pop clears the ring first.
 */
package com.belnovio.myjavalibrary;

public class CTouchesHistory {

	public static class EVENT {
		public float value;
		public float xPos;
		public long time;
	};

	private EVENT[] pEvents; // history buffer

	private int mHead;
	private boolean mbHasBeenPoped;
	private int mMaxSize;
	private int mCurSize;

	public CTouchesHistory (int size)
	{
		mMaxSize=size;
		mHead=-1;
		mCurSize=0;
		mbHasBeenPoped=false;
		pEvents = new EVENT[mMaxSize];
		int i;
		for (i=0; i<mMaxSize; i++)
			pEvents[i]=new EVENT();
	}

	public boolean empty()
	{
		if(mCurSize==0)
			return true;
		return false;
	}

	EVENT pop()
	{
		mbHasBeenPoped=true;
		EVENT RetItem=pEvents[mHead--];
		mCurSize--;
		if(mHead<0)
		{
			mHead=mMaxSize-1;
		}
		return RetItem;
	}

	void push(EVENT pEvent)
	{
		// Start again if we were poped
		if(mbHasBeenPoped) {
			mbHasBeenPoped=false;
			reset();
		}
		mHead++;
		mCurSize++;
		// With size 3, a fourth push wraps mHead to 0 and leaves mCurSize at 3.
		if(mHead>=mMaxSize)
			mHead=0;
		if(mCurSize>mMaxSize)
			mCurSize=mMaxSize;
		pEvents[mHead].time=pEvent.time;
		pEvents[mHead].value=pEvent.value;
		pEvents[mHead].xPos=pEvent.xPos;
	}

	public void reset()
	{
		mHead=-1;
		mCurSize=0;
		mbHasBeenPoped=false;
	}

	public long size ()
	{
		return mCurSize;
	}
}
