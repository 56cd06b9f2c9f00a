/*
 * Callbacks MySeekBar makes as a touch goes down, moves, lifts or is cancelled, plus precision and
 * accessibility-focus changes. The precision values run from the finest tier back to regular.
 */
package com.belnovio.myjavalibrary;

public interface MySeekBarInterface {
	public void 	onSeekBarActionDown(MySeekBar seekBar);
	public void 	onSeekBarActionDownRepeat(MySeekBar seekBar);
	public void 	onSeekBarActionMove(MySeekBar seekBar, float fPrecisePos);
	/**
	 * fromUser is false after a touch lift and true for TalkBack or key changes.
	 */
	public void 	onSeekBarActionUp(MySeekBar seekBar, float fPrecisePos, boolean fromUser);
	public void 	onSeekBarActionCancel(MySeekBar seekBar);
	public void 	onSeekBarActionSetPrecision(MySeekBar seekBar, CURRENT_PRECISION currentPrecision);
	public void 	onSeekBarActionGotFocus(MySeekBar seekBar);
	
	public static enum CURRENT_PRECISION {
	    MSUIS_REGULAR_PRECISION,
	    MSUIS_GOOD_PRECISION,
	    MSUIS_BETTER_PRECISION,
	    MSUIS_BEST_PRECISION,
	    MSUIS_SUPER_PRECISION,
	    MSUIS_SUPER_DUPER_PRECISION
	    }	
}
