package com.belnovio.asd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.AccessibilityUtils;

import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Lets the user move the current loop's start or end point by an offset set on three wheels
 * (seconds, 100 ms and 10 ms steps), then apply or revert it. Offsets are kept per point, so
 * switching points keeps the other point's unapplied value.
 */
public class TrimLoopsActivity extends Activity
{
	// -----------------------------------------------------------------------------------------------------------------
	// Intent extra key telling whether the start point (true) or the end point (false) is edited.
	// -----------------------------------------------------------------------------------------------------------------
	public static final String IS_START_POINT_String = "TrimLoops_IsStartPoint";
	/**
	 * True while the start point is edited. It comes from the intent extra on create (default
	 * true) and from the radio buttons afterwards.
	 */
	private boolean m_bIsStartPoint;

	// -----------------------------------------------------------------------------------------------------------------
	// Time out provider. See comment below.
	// -----------------------------------------------------------------------------------------------------------------
	private long m_anyButtonDownTimeMS = System.currentTimeMillis();

	// -----------------------------------------------------------------------------------------------------------------
	// The Java model of the player.
	// -----------------------------------------------------------------------------------------------------------------
	private PlayerModel m_playerModel;

	// -----------------------------------------------------------------------------------------------------------------
	// When this flag is true, during endpoint editing the player will restart 1 sec before the editing endpoint.
	// -----------------------------------------------------------------------------------------------------------------
	private boolean m_bRestartPlaybackWhenEditingEndPoint = true;

	// -----------------------------------------------------------------------------------------------------------------
	// Main UI controls..
	// -----------------------------------------------------------------------------------------------------------------
	private Button buttonApply;
	private Button buttonRegret;

	// -----------------------------------------------------------------------------------------------------------------
	// The current and previous new offset values computed from the combination of the 3 wheels.
	// -----------------------------------------------------------------------------------------------------------------
	private int m_curStartOffsetValueMS;
	/**
	 * Unapplied offsets in ms relative to the loop point; negative moves the point earlier. Apply
	 * copies them to the previous values and resets them to 0.
	 */
	private int m_curEndOffsetValueMS;
	/**
	 * Last applied offsets, kept so Regret can subtract them again. 0 means there is nothing to
	 * revert.
	 */
	private int m_prevStartOffsetValueMS;
	private int m_prevEndOffsetValueMS;

	// -----------------------------------------------------------------------------------------------------------------
	// The starting items for the 3 wheels are approximately in the middle.
	// -----------------------------------------------------------------------------------------------------------------
	private WheelView secondsWheel;
	/**
	 * The middle item index means zero offset. Each wheel's value is read as its item minus its
	 * middle.
	 */
	private int secondsWheelMiddleItem;
	private WheelView ms100Wheel;
	private int ms100WheelMiddleItem;
	private WheelView ms10Wheel;
	private int ms10WheelMiddleItem;


	// -----------------------------------------------------------------------------------------------------------------
	// The change listener when the wheel is rolling using the finger.
	// -----------------------------------------------------------------------------------------------------------------
	private OnWheelChangedListener anyListener = new OnWheelChangedListener() {
		// Runs on every item change, including the ones made further down. First it keeps the
		// lower wheels on the same side of the middle as a higher wheel that just crossed it. Then
		// it recomputes and clamps the offset, and last it carries overflow into the next wheel.
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (wheel == ms100Wheel)
			{
				// When the 100 ms wheel crosses below the middle while the 10 ms wheel still sits
				// at or above it, the 10 ms wheel is zeroed. Otherwise -100 and +50 would combine
				// to -50 ms instead of heading negative.
				if (newValue < ms100WheelMiddleItem
						&& oldValue >= ms100WheelMiddleItem
						&& ms10Wheel.getCurrentItem() >= ms10WheelMiddleItem)
					ms10Wheel.setCurrentItem(ms10WheelMiddleItem);
				else if (newValue > ms100WheelMiddleItem
						&& oldValue <= ms100WheelMiddleItem
						&& ms10Wheel.getCurrentItem() <= ms10WheelMiddleItem)
					ms10Wheel.setCurrentItem(ms10WheelMiddleItem);
			}
			else if (wheel == secondsWheel)
			{
				// Same rule for the seconds wheel, applied to both lower wheels.
				if (newValue < secondsWheelMiddleItem
						&& oldValue >= secondsWheelMiddleItem)
				{
					if (ms100Wheel.getCurrentItem() >= ms100WheelMiddleItem)
						ms100Wheel.setCurrentItem(ms100WheelMiddleItem);
					if (ms10Wheel.getCurrentItem() >= ms10WheelMiddleItem)
						ms10Wheel.setCurrentItem(ms10WheelMiddleItem);
				}
				else if (newValue > secondsWheelMiddleItem
						&& oldValue <= secondsWheelMiddleItem)
				{
					if (ms100Wheel.getCurrentItem() <= ms100WheelMiddleItem)
						ms100Wheel.setCurrentItem(ms100WheelMiddleItem);
					if (ms10Wheel.getCurrentItem() <= ms10WheelMiddleItem)
						ms10Wheel.setCurrentItem(ms10WheelMiddleItem);
				}
			}

			computeCurrentValue();

			// check if 1 sec has passed since any of the buttons has been clicked
			// if so, then pass current time to TalkBack
			// the 1 sec timeout is to avoid that the long converted-to-string text
			// to TalkBack might not have had time to play before a new
			// string value is passed to be spoken
			if (System.currentTimeMillis() > m_anyButtonDownTimeMS + 1000)
				AccessibilityUtils.sendAccessibilityTextHandler(getApplicationContext(), formatTimeStringForTalkBack(m_bIsStartPoint ? m_curStartOffsetValueMS : m_curEndOffsetValueMS));

			// handle the roll-over to the next wheel
			if (wheel == ms10Wheel)
			{
				// In use the wheel stays within middle ±9. Stepping past +9 takes away 10 items
				// (100 ms) and adds one 100 ms item, so the total is unchanged. Example: middle+10
				// becomes middle+0 plus one more 100 ms item.
				if (newValue > oldValue && newValue > ms10WheelMiddleItem + 9)
				{
					ms10Wheel.setCurrentItem(newValue - 10);
					ms100Wheel.setCurrentItem(ms100Wheel.getCurrentItem() + 1, true);
				}
				else if (newValue < oldValue && newValue < ms10WheelMiddleItem - 9)
				{
					ms10Wheel.setCurrentItem(newValue + 10);
					ms100Wheel.setCurrentItem(ms100Wheel.getCurrentItem() - 1, true);
				}
			}
			else if (wheel == ms100Wheel)
			{
				// Same carry between 100 ms and seconds: 10 items of 100 ms equal one second.
				if (newValue > oldValue && newValue > ms100WheelMiddleItem + 9)
				{
					ms100Wheel.setCurrentItem(newValue - 10);
					secondsWheel.setCurrentItem(secondsWheel.getCurrentItem() + 1, true);
				}
				else if (newValue < oldValue && newValue < ms100WheelMiddleItem - 9)
				{
					ms100Wheel.setCurrentItem(newValue + 10);
					secondsWheel.setCurrentItem(secondsWheel.getCurrentItem() - 1, true);
				}
			}
		}
	};


	// -----------------------------------------------------------------------------------------------------------------
	// The adapter containing the items, labelled in seconds or milliseconds.
	// -----------------------------------------------------------------------------------------------------------------
	private class SpeedAdapter extends NumericWheelAdapter
	{
		/**
		 * Step between items: 1 for seconds, 100 or 10 for the millisecond wheels. A step of 1
		 * also selects the "sec" label.
		 */
		private int step;
		private int maxValue;

		/**
		 * Items run from min/step to max/step. The label mapping assumes min == -max, because only
		 * then does index minus max/step equal index plus min/step. Example: -9000..9000 with step
		 * 100 gives 181 items, index 0 labelled "-9000 ms" and index 90 labelled "0 ms".
		 */
		public SpeedAdapter(Context context, int min, int max, int stepParam)
		{
			super(context, min / stepParam, max / stepParam);
			step = stepParam;
			maxValue = max / stepParam;
			setItemResource(R.layout.wheel_text_item);
			setItemTextResource(R.id.wheel_text);
		}

		public CharSequence getItemText(int index)
		{
			// An index outside the items gives null.
			if (index >= 0 && index < getItemsCount())
			{
				int value = (index - maxValue) * step;
				return step == 1 ? String.format(Locale.getDefault(), "%d sec", value) : String.format(Locale.getDefault(), "%d ms", value);
			}

			return null;
		}
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Runs on any list key event.
	// -----------------------------------------------------------------------------------------------------------------
	private class MyListKeyListener implements View.OnKeyListener
	{
		/**
		 * Only key-down events act, so one press moves one item. Other views and other key codes
		 * return false and keep their default handling.
		 */
		public boolean onKey(View view, int keyCode, KeyEvent event)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if (view != secondsWheel && view != ms100Wheel && view != ms10Wheel)
					return false;

				WheelView wheelView = (WheelView) view;

				if (keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT)
				{
					wheelView.setCurrentItem(wheelView.getCurrentItem() - 1);
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_NUMPAD_ADD)
				{
					wheelView.setCurrentItem(wheelView.getCurrentItem() + 1);
					return true;
				}
			}

			return false;
		}
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Compute the current offset from the wheels. If we are way out of bounds though
	// then just limit it.
	// -----------------------------------------------------------------------------------------------------------------
	private void computeCurrentValue()
	{
		// Example: seconds at middle+1, 100 ms at middle-3 and 10 ms at middle+0 give 1000 - 300 =
		// 700 ms.
		int currentItemOffsetMS = (secondsWheel.getCurrentItem() - secondsWheelMiddleItem) * 1000 +
				(ms100Wheel.getCurrentItem()- ms100WheelMiddleItem) * 100 +
				(ms10Wheel.getCurrentItem()- ms10WheelMiddleItem) * 10;

		int curLoopStartPositionMS = currentLoopStartPositionMS();
		int curLoopEndPositionMS = currentLoopEndPositionMS();

		// if we are editing the START point
		if (m_bIsStartPoint)
		{
			// The start may not move before 0 ms of the song.
			if (currentItemOffsetMS < 0)
			{
				if (curLoopStartPositionMS - Math.abs(currentItemOffsetMS) < 0)
				{
					currentItemOffsetMS = -curLoopStartPositionMS;
					setMinMaxWheelPositions(currentItemOffsetMS, false);
				}
			}
			else if (currentItemOffsetMS > 0)
			{
				// take away some time so that we have a difference between start and end point not zero
				curLoopEndPositionMS -= 1000;

				// The start must stay at least 1000 ms before the loop end. Example: start 5000,
				// end 8000, offset +2500. The limit is 7000, so the offset becomes 2000 and the
				// wheels are reset to show it.
				if (curLoopStartPositionMS + currentItemOffsetMS > curLoopEndPositionMS)
				{
					currentItemOffsetMS = curLoopEndPositionMS - curLoopStartPositionMS;
					setMinMaxWheelPositions(currentItemOffsetMS, false);
				}
			}

			m_curStartOffsetValueMS = currentItemOffsetMS;
		}
		// if we are editing the END point
		else
		{
			if (currentItemOffsetMS < 0)
			{
				// The end must stay at least 1000 ms after the start. Example: start 5000, end
				// 8000, offset -2500 gives 5500, which is below 6000, so the offset becomes -2000.
				if (curLoopEndPositionMS - Math.abs(currentItemOffsetMS) < curLoopStartPositionMS + 1000)
				{
					// take away some time so that we have a difference between start and end point not zero
					curLoopEndPositionMS -= 1000;
					currentItemOffsetMS = -(curLoopEndPositionMS - curLoopStartPositionMS);
					setMinMaxWheelPositions(currentItemOffsetMS, false);
				}
			}
			else if (currentItemOffsetMS > 0)
			{
				// The end may not pass the song's total length.
				if (curLoopEndPositionMS + currentItemOffsetMS > totalTimeMS())
				{
					currentItemOffsetMS = totalTimeMS() - curLoopEndPositionMS;
					setMinMaxWheelPositions(currentItemOffsetMS, false);
				}
			}

			m_curEndOffsetValueMS = currentItemOffsetMS;
		}

		// Apply is offered only for a non-zero offset.
		buttonApply.setEnabled(currentItemOffsetMS == 0 ? false : true);

		setRegretButtonState();
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Returns the time offset of the current loop end
	// -----------------------------------------------------------------------------------------------------------------
	private int currentLoopEndPositionMS()
	{
		// The model's positions are fractions of the song; Apply writes them back clamped to 0..1.
		// Example: 0.25 of a 200 sec song is 50000 ms. The result is truncated to whole ms.
		float totalTimeSec = m_playerModel.GetTotalPlayingTime();
		return (int) (m_playerModel.GetEndPosition() * totalTimeSec * 1000.0f);
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Returns the time offset of the current loop start
	// -----------------------------------------------------------------------------------------------------------------
	private int currentLoopStartPositionMS()
	{
		// Same conversion as for the end point.
		float totalTimeSec = m_playerModel.GetTotalPlayingTime();
		return (int) (m_playerModel.GetStartPosition() * totalTimeSec * 1000.0f);
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Take millisecond and format into 3 digit ms string to a length of 3 digits with rounding
	// -----------------------------------------------------------------------------------------------------------------
	private String formatTimeString(int timeMS)
	{
		// Formats as min:sec:ms with ms rounded to 10. Example: 75430 ms gives "1:15:430". The
		// rounding also absorbs a float result just below 430. It is done on the whole time first,
		// so 75996 ms carries into the seconds: "1:16:000".
		float totalTimeSec = Math.round(timeMS / 10.0f) / 100.0f;
		int sec = (int) totalTimeSec;
		int min = sec / 60;
		sec = sec % 60;

		float fractionComponent = totalTimeSec - (int) totalTimeSec;
		int ms3Digit = (int) (1000.0f * fractionComponent);

		// handle rounding
		int remainder = ms3Digit % 10;
		ms3Digit = remainder < 5 ? ms3Digit - remainder : ms3Digit + (10 - remainder);

		return String.format(Locale.getDefault(), "%d:%02d:%03d", min, sec, ms3Digit);
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Take millisecond and format into 3 digit ms string to a length of 3 digits with rounding, for TalkBack reporting
	// -----------------------------------------------------------------------------------------------------------------
	private String formatTimeStringForTalkBack(int timeMS)
	{
		// Same rounding as formatTimeString. When the whole seconds are 0 the text holds only ms
		// for TalkBack.
		float totalTimeSec = timeMS / 1000.0f;
		int sec = (int) totalTimeSec;
		int min = sec / 60;
		sec = sec % 60;

		float fractionComponent = totalTimeSec - (int) totalTimeSec;
		int ms3Digit = (int) (1000.0f * fractionComponent);

		// handle rounding
		int remainder = ms3Digit % 10;
		ms3Digit = remainder < 5 ? ms3Digit - remainder : ms3Digit + (10 - remainder);

		if (sec == 0)
			return String.format(Locale.getDefault(), "%d milli seconds", ms3Digit);

		return String.format(Locale.getDefault(), "%d seconds %d milli seconds", sec, ms3Digit);
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Depending on the timeOffsetMS value, set the 3 wheel positions accordingly.
	// The reported value is an offset around the mid value
	// Also pass a flag about doing it smoothly. When it's an external change to shift the wheel
	// then we want it to be smooth.
	// -----------------------------------------------------------------------------------------------------------------
	private void setMinMaxWheelPositions(int timeOffsetMS, boolean bDoSmoothSet)
	{
		// Splits the magnitude into seconds, 100 ms and 10 ms digits and puts all three on the
		// same side of the middle. Example: -2345 puts the wheels 2, 3 and 4 items below the
		// middle; the 5 ms are dropped.
		boolean bIsPositive = timeOffsetMS >= 0;
		timeOffsetMS = Math.abs(timeOffsetMS);

		int secondsMS = 0, ms100MS = 0, ms10MS = 0;
		if (timeOffsetMS > 0)
		{
			secondsMS = timeOffsetMS / 1000;
			ms100MS = (timeOffsetMS - secondsMS * 1000) / 100;
			ms10MS = ((timeOffsetMS - secondsMS * 1000) - ms100MS * 100) / 10;
		}

		if (bIsPositive)
		{
			secondsWheel.setCurrentItem(secondsMS + secondsWheelMiddleItem, bDoSmoothSet);
			ms100Wheel.setCurrentItem(ms100MS + ms100WheelMiddleItem, bDoSmoothSet);
			ms10Wheel.setCurrentItem(ms10MS + ms10WheelMiddleItem, bDoSmoothSet);
		}
		else
		{
			secondsWheel.setCurrentItem(secondsWheelMiddleItem - secondsMS, bDoSmoothSet);
			ms100Wheel.setCurrentItem(ms100WheelMiddleItem -ms100MS, bDoSmoothSet);
			ms10Wheel.setCurrentItem(ms10WheelMiddleItem - ms10MS, bDoSmoothSet);
		}
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Set the regret button state according to the saved previous and current offset
	// -----------------------------------------------------------------------------------------------------------------
	private void setRegretButtonState()
	{
		// Regret is offered only when an Apply for the point now edited left a non-zero previous
		// offset.
		if (m_bIsStartPoint)
			buttonRegret.setEnabled(m_prevStartOffsetValueMS == 0 ? false : true);
		else
			buttonRegret.setEnabled(m_prevEndOffsetValueMS == 0 ? false : true);
	}




	// -----------------------------------------------------------------------------------------------------------------
	// Set title according to what point (start or end) we are adjusting.
	// -----------------------------------------------------------------------------------------------------------------
	private void setTitleAndPosition()
	{
		if (m_bIsStartPoint)
			setTitle("Trim Loop    " + formatTimeString(currentLoopStartPositionMS()));
		else
			setTitle("Trim Loop    " + formatTimeString(currentLoopEndPositionMS()));
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Set title and what point (start or end) is selected, for TalkBack to read
	// -----------------------------------------------------------------------------------------------------------------
	private void setTitleAndPositionForTalkBack()
	{
		if (m_bIsStartPoint)
			setTitle("Start point " + formatTimeString(currentLoopStartPositionMS()));
		else
			setTitle("End point " + formatTimeString(currentLoopEndPositionMS()));
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Called when the activity is created.
	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trim_loops_layout);

		RadioButton m_radioButtonStartPoint = (RadioButton) findViewById(R.id.radioButtonStartPoint);
		RadioButton m_radioButtonEndPoint = (RadioButton) findViewById(R.id.radioButtonEndPoint);

		buttonApply = (Button) findViewById(R.id.buttonApply);
		buttonApply.setEnabled(false);

		buttonRegret = (Button) findViewById(R.id.buttonRegret);
		buttonRegret.setEnabled(false);

		// Opens on the start point when the extra is missing.
		m_bIsStartPoint = getIntent().getBooleanExtra(IS_START_POINT_String, true);

		m_radioButtonStartPoint.setChecked(m_bIsStartPoint);
		m_radioButtonEndPoint.setChecked(!m_bIsStartPoint);

		// Set before the wheels, since the change listener reads the model.
		m_playerModel = ((AmazingApplication) getApplication()).m_playerModel;

		secondsWheel = (WheelView) findViewById(R.id.sec);
		SpeedAdapter sec = new SpeedAdapter(this, -2, 2, 1);
		secondsWheel.setViewAdapter(sec);
		secondsWheelMiddleItem = (sec.getItemsCount() - 1) / 2;
		// The middle item is set before the listener is attached. The listener reads all three
		// wheels, and the wheels after this one do not exist yet. Example: -2..2 sec gives 5
		// items, middle 2.
		secondsWheel.setCurrentItem(secondsWheelMiddleItem);
		secondsWheel.addChangingListener(anyListener);
		secondsWheel.setOnKeyListener(new MyListKeyListener());

		ms100Wheel = (WheelView) findViewById(R.id.ms100);
		SpeedAdapter ms100 = new SpeedAdapter(this, -9000, 9000, 100);
		ms100Wheel.setViewAdapter(ms100);
		ms100WheelMiddleItem = (ms100.getItemsCount() - 1) / 2;
		ms100Wheel.setCurrentItem(ms100WheelMiddleItem);
		ms100Wheel.addChangingListener(anyListener);
		ms100Wheel.setOnKeyListener(new MyListKeyListener());

		ms10Wheel = (WheelView) findViewById(R.id.ms10);
		SpeedAdapter ms10 = new SpeedAdapter(this, -900, 900, 10);
		ms10Wheel.setViewAdapter(ms10);
		ms10WheelMiddleItem = (ms10.getItemsCount() -1) / 2;
		ms10Wheel.setCurrentItem(ms10WheelMiddleItem);
		ms10Wheel.addChangingListener(anyListener);
		ms10Wheel.setOnKeyListener(new MyListKeyListener());

		setTitleAndPosition();
		setTitleAndPositionForTalkBack();
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Total time (milliseconds) of the song.
	// -----------------------------------------------------------------------------------------------------------------
	private int totalTimeMS()
	{
		return (int) (m_playerModel.GetTotalPlayingTime() * 1000.0f);
	}


	// -----------------------------------------------------------------------------------------------------------------
	// All UI buttons pass through here.
	// Apply and Regret will be enabled or not depending on when the wheels will have any offset values to apply.
	// -----------------------------------------------------------------------------------------------------------------
	public void onButtonClicked(View view)
	{
		switch (view.getId())
		{
			// --------------------------------------
			// The radio button to select the point to edit.
			// --------------------------------------
			case R.id.radioButtonStartPoint:
				boolean bChecked = ((RadioButton) view).isChecked();
				if (bChecked)
				{
					m_bIsStartPoint = true;
					// Shows the start point's kept unapplied offset again.
					setMinMaxWheelPositions(m_curStartOffsetValueMS, true);
				}

				setRegretButtonState();
				setTitleAndPosition();
				// Set after the wheels start moving, so the value updates they cause stay unspoken
				// for 1 sec while the title is read.
				m_anyButtonDownTimeMS = System.currentTimeMillis();	// save time for TalkBack report timeout
				setTitleAndPositionForTalkBack();
				break;


			// --------------------------------------
			// The radio button to select the point to edit.
			// --------------------------------------
			case R.id.radioButtonEndPoint:
				bChecked = ((RadioButton) view).isChecked();
				if (bChecked)
				{
					m_bIsStartPoint = false;
					setMinMaxWheelPositions(m_curEndOffsetValueMS, true);
				}

				setRegretButtonState();
				setTitleAndPosition();
				m_anyButtonDownTimeMS = System.currentTimeMillis();	// save time for TalkBack report timeout
				setTitleAndPositionForTalkBack();
				break;


			// --------------------------------------
			// The "Apply" button, to apply the offset.
			// --------------------------------------
			case R.id.buttonApply:
				if (m_bIsStartPoint)
				{
					// New start as a fraction of the song, clamped to 0..1. Example: start 5000
					// ms, offset -1200, song 200000 ms gives 0.019.
					float newStartPositionPercent = (currentLoopStartPositionMS() + m_curStartOffsetValueMS) / (float) totalTimeMS();
					newStartPositionPercent = newStartPositionPercent < 0 ? 0 : newStartPositionPercent > 1 ? 1 : newStartPositionPercent;
					m_playerModel.SetStartSliderAction(newStartPositionPercent, false);
					// Keeping the applied offset lets Regret subtract it later. The current offset
					// returns to 0 to match the wheels going back to the middle.
					m_prevStartOffsetValueMS = m_curStartOffsetValueMS;
					m_curStartOffsetValueMS = 0;
					m_anyButtonDownTimeMS = System.currentTimeMillis();

					AccessibilityUtils.sendAccessibilityTextHandler(getApplicationContext(), "Start point set to " + formatTimeString(currentLoopStartPositionMS()));
				}
				else
				{
					float newEndPositionPercent = (currentLoopEndPositionMS() + m_curEndOffsetValueMS)/ (float) totalTimeMS();
					newEndPositionPercent = newEndPositionPercent < 0 ? 0 : newEndPositionPercent > 1 ? 1 : newEndPositionPercent;

					if (m_bRestartPlaybackWhenEditingEndPoint && m_playerModel.IsPlaying())
					{
						// While playing, jump to 1000 ms before the new end so playback runs into
						// it. This is skipped when that spot is at or before the loop start.
						// Example: new end 60000 gives 59000.
						float oneSecAheadDueToProcessingDelay = currentLoopEndPositionMS() + m_curEndOffsetValueMS - 1000;
						if (oneSecAheadDueToProcessingDelay > currentLoopStartPositionMS())
						{
							float restartingPositionPercent = oneSecAheadDueToProcessingDelay / (float) totalTimeMS();
							m_playerModel.SetCurrentPosition(restartingPositionPercent);
						}
					}

					m_playerModel.SetEndSliderAction(newEndPositionPercent, false);
					m_prevEndOffsetValueMS = m_curEndOffsetValueMS;
					m_curEndOffsetValueMS = 0;
					m_anyButtonDownTimeMS = System.currentTimeMillis();

					AccessibilityUtils.sendAccessibilityTextHandler(getApplicationContext(), "End point set to " + formatTimeString(currentLoopEndPositionMS()));
				}

				// reset everything to middle (neutral) and update title
				setMinMaxWheelPositions(0, true);
				setTitleAndPosition();
				break;


			// --------------------------------------
			// The "Revert" button, to revert to the previous offset.
			// --------------------------------------
			case R.id.buttonRegret:
				if (m_bIsStartPoint)
				{
					// Undoes the last Apply by subtracting its offset. Example: a start moved from
					// 5000 by -1200 to 3800 returns to 3800 + 1200 = 5000.
					float newStartPositionMS = currentLoopStartPositionMS() - m_prevStartOffsetValueMS;
					float newStartPosition = newStartPositionMS / (float) totalTimeMS();
					newStartPosition = newStartPosition < 0 ? 0 : newStartPosition > 1 ? 1 : newStartPosition;
					m_playerModel.SetStartSliderAction(newStartPosition, false);
					// The reverted offset goes back on the wheels as unapplied, so Apply can redo
					// it. Previous becomes 0, leaving nothing more to revert.
					m_curStartOffsetValueMS = m_prevStartOffsetValueMS;
					m_prevStartOffsetValueMS = 0;
					setMinMaxWheelPositions(m_curStartOffsetValueMS, true);
					m_anyButtonDownTimeMS = System.currentTimeMillis();

					AccessibilityUtils.sendAccessibilityTextHandler(getApplicationContext(),"Start point reset to " + formatTimeString((int) newStartPositionMS));
				}
				else
				{
					float newEndPositionMS = currentLoopEndPositionMS() - m_prevEndOffsetValueMS;
					float newEndPositionPercent = newEndPositionMS / (float) totalTimeMS();
					newEndPositionPercent = newEndPositionPercent < 0 ? 0 : newEndPositionPercent > 1 ? 1 : newEndPositionPercent;
					m_playerModel.SetEndSliderAction(newEndPositionPercent, false);
					m_curEndOffsetValueMS = m_prevEndOffsetValueMS;
					m_prevEndOffsetValueMS = 0;
					setMinMaxWheelPositions(m_curEndOffsetValueMS, true);
					m_anyButtonDownTimeMS = System.currentTimeMillis();

					AccessibilityUtils.sendAccessibilityTextHandler(getApplicationContext(), "End point reset to " + formatTimeString((int) newEndPositionMS));
				}

				// update title
				setTitleAndPosition();
				break;
		}
	}
}
