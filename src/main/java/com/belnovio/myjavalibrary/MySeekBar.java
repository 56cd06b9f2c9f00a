/*
 * A SeekBar whose touch handling is replaced so that a drag moves the thumb more finely the
 * farther the finger slides vertically from where it first touched, with optional jump-to-tap,
 * fixed-step nudging and double-tap detection. onTouchEvent sends ACTION_DOWN, MOVE, UP and CANCEL
 * to private handlers. These handlers share the hit point, the two previous finger points, the
 * finger-to-thumb offset and a float progress kept beside the SeekBar's int progress. The down
 * handler must run first: it resets the catch state and the history, and it sets the offset that
 * each move builds on. Each move stores a timed sample that the up handler can use to pick a
 * steadier final value, and every stage reports to the MySeekBarInterface delegate.
 */
package com.belnovio.myjavalibrary;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {
	
	/**
	 * Set only when the last two vertical steps agree in sense, judged against the hit point:
	 * above it, moving down counts as towards the slider; below it, moving up does.
	 */
	enum YDirection {
		TOWARDS_SLIDER,
		AWAY_FROM_SLIDER,
		NO_Y_CHANGE
	};
	enum XDirection {
		LEFT_DIRECTION,
		RIGHT_DIRECTION,
		NO_X_CHANGE
	};
	
	/**
	 * Called without a null check from the touch, key and TalkBack paths, so setDelegate must run
	 * before the view receives any input.
	 */
	private MySeekBarInterface delegate;
	
	private long mPreviousTapTimeMS;
	private long mLastPreviousTapTimeMS;
	private boolean mbHasDoubleTapped;
	private boolean mbFirstTouchesMovedEvent;
	private Context mContext;
	private boolean mbSliderCatched;
	private int mWhatCatchCheck = 0;	// Number of times the slider has been caught since the last ACTION_DOWN
	private int m_lastSetProgressIntValue;
	private boolean mbTappedOutsideThumb;
	/**
	 * Pixels between the finger and the thumb position it maps to; moves subtract it from the
	 * finger x so that grabbing the thumb off-centre does not make it jump.
	 */
	private float mXOffsetFromButtonCenter;
	private boolean m_bIsNudgingNow;
	private float m_screenDensity;
	
	private float m_fPrevRealProgressValue;		// SeekBar only keeps an int progress, so the precise value is kept here

	public boolean m_bSmartSlider;
	public boolean m_bTapAywhere;
	public boolean m_bAcceptDoubleTaps;
	public boolean m_bNudgeValue;
	public float m_TheNudgeValue;
	public boolean m_bUseMostProbableValue;		// On ACTION_UP, use the value from about 300ms before the last touch instead of the last one

	private boolean bAnyKeyDown = false;

	/**
	 * Vertical distances from the hit point, in pixels, beyond which each finer precision tier
	 * starts; initialize fills them from the screen density.
	 */
	private int GOOD_PRECISION_Y_PIXEL_OFFSET;
	private int BETTER_PRECISION_Y_PIXEL_OFFSET;
	private int BEST_PRECISION_Y_PIXEL_OFFSET;
	private int SUPER_PRECISION_Y_PIXEL_OFFSET;
	private int REGULAR_PRECISION_Y_PIXEL_OFFSET;

	private int onStartTrackingTouchFirstProgressValue = -1;


	public MySeekBar(Context context) {
		super(context);
		initialize(context);
	}

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    initialize(context);
	}

	private Point m_hitPoint;
	/**
	 * Thumb rectangle in tracking-area coordinates; its size is set on the first down, and
	 * afterwards only its position is changed.
	 */
	private Rect m_LastThumbBounds;
	

	/**
	 * Keeps the rectangle's size and moves its left edge to the given float progress. Example:
	 * width 500, thumb offset 20, max 100 and progress 50 give paddedWidth 460 and thumbX
	 * (int)(459 × 0.5) = 229.
	 */
	private void computeThumbLocationInTrackingArea(float fNewMomentarySliderProgress) {
	    final int paddedWidth = this.getWidth() - this.getThumbOffset() * 2;

	    final int thumbX = (int)((paddedWidth - 1) * (fNewMomentarySliderProgress/getMax()));

	    m_LastThumbBounds.offsetTo(thumbX , 0);
	}


	private int getTrackingAreaWidth() {
		return this.getWidth() - this.getThumbOffset() * 2;
	}


	public boolean didTapOutsideThumb() {
		return mbTappedOutsideThumb;
	}
	
	private void initialize(Context context) {
		mContext = context;

		// SeekBar holds a single change listener, so a caller that replaces this one also drops
		// the TalkBack and key reporting.
		this.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (AccessibilityUtils.isTalkBackEnabled(mContext) || bAnyKeyDown) {			// With TalkBack or keys the progress changes without touch events, so report it here
					if (fromUser) {
						mbSliderCatched = true;
						delegate.onSeekBarActionUp((com.belnovio.myjavalibrary.MySeekBar)seekBar, progress, fromUser);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				onStartTrackingTouchFirstProgressValue = seekBar.getProgress();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Computed from the max at construction: with max 1000, keys move by 10, and any max below
		// 100 gives 0.
		this.setKeyProgressIncrement(this.getMax() / 100);

		m_TouchesHistory = new CTouchesHistory(10);
		m_aTouchesEvent = new CTouchesHistory.EVENT();
		m_fPrevRealProgressValue = -1;
		m_bSmartSlider = true;
		m_bTapAywhere = true;
		m_bAcceptDoubleTaps = false;
		m_bNudgeValue = false;
		m_TheNudgeValue = 0;
		m_bUseMostProbableValue = true;
		m_bIsNudgingNow = false;

		m_hitPoint = new Point(0, 0);
		m_LastThumbBounds = new Rect(0, 0, 0, 0);
		m_LastPreviousPoint = new Point(0, 0);
		m_PreviousPoint = new Point(0, 0);
		
		// Scale the precision offsets by the screen density
		DisplayMetrics dm = getResources().getDisplayMetrics();
		m_screenDensity = dm.density;
		// Tiers are multiples of 35 dp; at density 2.0 they are 70, 140, 210, 280 and 350 pixels.
		REGULAR_PRECISION_Y_PIXEL_OFFSET = (int)(m_screenDensity * 35f);
		GOOD_PRECISION_Y_PIXEL_OFFSET = (int)(REGULAR_PRECISION_Y_PIXEL_OFFSET * 2f);
		BETTER_PRECISION_Y_PIXEL_OFFSET = (int)(REGULAR_PRECISION_Y_PIXEL_OFFSET * 3f);
		BEST_PRECISION_Y_PIXEL_OFFSET = (int)(REGULAR_PRECISION_Y_PIXEL_OFFSET * 4f);
		SUPER_PRECISION_Y_PIXEL_OFFSET = (int)(REGULAR_PRECISION_Y_PIXEL_OFFSET * 5f);
	}


	private void locationInView(MotionEvent ev, Point point) {
		int x = (int)ev.getRawX();
		int y = (int)ev.getRawY();
		
		int[] viewCoords = new int[2];
		getLocationOnScreen(viewCoords);
		x -=  viewCoords[0];
		y -= viewCoords[1];
		point.set(x, y);
	}


	/**
	 * Same as locationInView, then shifted left by the thumb offset so that x = 0 is the start of
	 * the track used for progress.
	 */
	private void locationInTrackingArea(MotionEvent ev, Point point) {
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();

		int[] viewCoords = new int[2];
		getLocationOnScreen(viewCoords);
		x -=  viewCoords[0];
		y -= viewCoords[1];

	     point.set(x - this.getThumbOffset(), y);
	}

	
	private Point m_PreviousPoint;
	private Point m_LastPreviousPoint;
	
	private long m_PrevTimestamp;
	
	/**
	 * Runs for each drag step. It decides whether the slider is caught, picks a precision tier
	 * from the vertical distance to the hit point, turns the x movement into a float progress and
	 * then shifts the previous points.
	 */
	private void onSeekBarActionMove(MotionEvent ev) {
		if (!m_bTapAywhere)
			if (mbTappedOutsideThumb)
				return;
		
		if (mbHasDoubleTapped)
			return;

		Point curPoint = new Point(0, 0);
		locationInTrackingArea(ev, curPoint);
		
		computeThumbLocationInTrackingArea(m_fPrevRealProgressValue);
		
		long curTimestamp = ev.getEventTime();
		// On the first move after a down the gap is 0, so the 50 ms test below cannot pass on that
		// event.
		if (mbFirstTouchesMovedEvent)
			m_PrevTimestamp = curTimestamp;
		float deltaTimestamp = curTimestamp - m_PrevTimestamp;
		m_PrevTimestamp = curTimestamp;
		
		
		// SmartSlider
		//
		float absDeltaY = Math.abs(m_PreviousPoint.y - curPoint.y);
		XDirection aXDirection = XDirection.NO_X_CHANGE;		// initialize
		if (curPoint.x == m_PreviousPoint.x) {
			aXDirection = XDirection.NO_X_CHANGE;
		}
		else if (curPoint.x > m_PreviousPoint.x) {
			aXDirection = XDirection.RIGHT_DIRECTION;
		}
		else if (curPoint.x < m_PreviousPoint.x) {
			aXDirection = XDirection.LEFT_DIRECTION;
		}

		// An uncaught drag is tested only when events are over 50 ms apart, the vertical step is
		// under 3 dp, or an earlier first catch was undone. It is caught once x is 8 dp or more
		// from the hit x, so at density 2.0 a hit at x 100 catches at x ≤ 84 or x ≥ 116.
		if ((!mbSliderCatched) && ((deltaTimestamp > 50) || (absDeltaY < m_screenDensity * 3f) || (mWhatCatchCheck == 1))) {
			final float threshold = m_screenDensity * 8f;
			// The slider is caught once the finger has moved far enough from the hit point
			if (	(curPoint.x <= (m_hitPoint.x - threshold)) ||
					(curPoint.x >= (m_hitPoint.x + threshold))
					) {
				mbSliderCatched = true;
				
				mWhatCatchCheck++;
				// On the first catch the offset shifts by the threshold in the drag direction, so
				// curPoint.x minus the offset starts from the hit position rather than 8 dp
				// further on.
				if (mWhatCatchCheck == 1) {
					if (aXDirection == XDirection.LEFT_DIRECTION) {
						mXOffsetFromButtonCenter -= threshold;
					}
					else if (aXDirection == XDirection.RIGHT_DIRECTION) {
						mXOffsetFromButtonCenter += threshold;
					}
				}
			}
		}

		Point aPoint_m_hitPoint = new Point(m_hitPoint.x, m_hitPoint.y);
		
		// Identify the Y-axis direction of movement - either towards or away from the slider
		float absChangeY = Math.abs(curPoint.y - aPoint_m_hitPoint.y);
		
		YDirection aYDirection = YDirection.NO_Y_CHANGE;		// initialize
		if (curPoint.y <= aPoint_m_hitPoint.y) {
			if ((curPoint.y > m_PreviousPoint.y) && (m_PreviousPoint.y > m_LastPreviousPoint.y)) {
				aYDirection = YDirection.TOWARDS_SLIDER;
			}
			else if ((curPoint.y < m_PreviousPoint.y) && (m_PreviousPoint.y < m_LastPreviousPoint.y)) {
				aYDirection = YDirection.AWAY_FROM_SLIDER;
			}
		}
		else {
			if ((curPoint.y < m_PreviousPoint.y) && (m_PreviousPoint.y < m_LastPreviousPoint.y)) {
				aYDirection = YDirection.TOWARDS_SLIDER;
			}
			else if ((curPoint.y > m_PreviousPoint.y) && (m_PreviousPoint.y > m_LastPreviousPoint.y)) {
				aYDirection = YDirection.AWAY_FROM_SLIDER;
			}
		}
		
		
		float prevMSProgress = m_fPrevRealProgressValue / getMax();
		float trackingAreaWidth = this.getTrackingAreaWidth();
		float lengthOfHit1msValue = 1 / trackingAreaWidth;		// Fraction of the tracking area covered by one pixel
		float trackingAreaPosition = (curPoint.x - mXOffsetFromButtonCenter);
		// Absolute finger fraction of the track. It stays the result only when no precision tier
		// applies and the finger is outside the slider span; otherwise a relative step below
		// replaces it.
		float fNewMomentarySliderProgress = lengthOfHit1msValue * trackingAreaPosition;
		float moveDistanceX = (curPoint.x - m_PreviousPoint.x);
		
		int iYAxis = 0;
		// The further the finger is from the hit point in Y, the finer the X movement
		if (absChangeY > SUPER_PRECISION_Y_PIXEL_OFFSET) {
			iYAxis = SUPER_PRECISION_Y_PIXEL_OFFSET;
			moveDistanceX /= 32f;
			if (m_bSmartSlider) {
				this.delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_SUPER_DUPER_PRECISION);
			}
		}
		else if (absChangeY > BEST_PRECISION_Y_PIXEL_OFFSET) {
			iYAxis = BEST_PRECISION_Y_PIXEL_OFFSET;
			moveDistanceX /= 16f;
			if (m_bSmartSlider) {
				this.delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_SUPER_PRECISION);
			}
		}
		else if (absChangeY > BETTER_PRECISION_Y_PIXEL_OFFSET) {
			iYAxis = BETTER_PRECISION_Y_PIXEL_OFFSET;
			moveDistanceX /= 8f;
			if (m_bSmartSlider) {
				this.delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_BEST_PRECISION);
			}
		}
		else if (absChangeY > GOOD_PRECISION_Y_PIXEL_OFFSET) {
			iYAxis = GOOD_PRECISION_Y_PIXEL_OFFSET;
			moveDistanceX /= 4f;
			if (m_bSmartSlider) {
				this.delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_BETTER_PRECISION);
			}
		}
		else if (absChangeY > REGULAR_PRECISION_Y_PIXEL_OFFSET) {
			iYAxis = REGULAR_PRECISION_Y_PIXEL_OFFSET;
			moveDistanceX /= 2f;
			if (m_bSmartSlider) {
				this.delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_GOOD_PRECISION);
			}
		}
		else {
			if (m_bSmartSlider) {
				this.delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_REGULAR_PRECISION);
			}
		}

		if (!mbSliderCatched) {
			mbFirstTouchesMovedEvent = false;
			m_LastPreviousPoint.set(m_PreviousPoint.x, m_PreviousPoint.y);
			m_PreviousPoint.set(curPoint.x, curPoint.y);
			
			return;		// only allow movements of slider if the slider has been hit.
		}
		else if (mWhatCatchCheck == 1) {
			// A first catch made while already inside a tier is undone, and the hit x moves to the
			// finger, so catching restarts from here; the hit y is kept, so the tier stays.
			if (iYAxis > 0) {
				// In a precision mode: release the slider and take the current point as the new hit point
				mbFirstTouchesMovedEvent = false;
				m_LastPreviousPoint.set(m_PreviousPoint.x, m_PreviousPoint.y);
				m_PreviousPoint.set(curPoint.x, curPoint.y);
				
				mbSliderCatched = false;
				m_hitPoint.x = curPoint.x;
				return;
			}
			else {
				mWhatCatchCheck++;
			}
		}
		
		// True when the finger x lies outside the track span, shifted by half the thumb width and
		// by the offset.
		boolean bTappingOutsideSlider = (curPoint.x < m_LastThumbBounds.width()/2 + mXOffsetFromButtonCenter) || (curPoint.x > m_LastThumbBounds.width()/2.0f + trackingAreaWidth + mXOffsetFromButtonCenter);
		
		
		if ((iYAxis > 0) || (!bTappingOutsideSlider)) {
			fNewMomentarySliderProgress = prevMSProgress + (moveDistanceX * lengthOfHit1msValue);

			if (aYDirection == YDirection.TOWARDS_SLIDER) {
				// Pull the thumb towards the finger's x position while the finger moves back towards the slider
				float targetProgress = lengthOfHit1msValue * ((float)curPoint.x - m_LastThumbBounds.width()/2);
				float distanceY = bTappingOutsideSlider ? absChangeY - REGULAR_PRECISION_Y_PIXEL_OFFSET : absChangeY;
				if (distanceY != 0) {
					float diff = (targetProgress - fNewMomentarySliderProgress) / distanceY / (absChangeY / BEST_PRECISION_Y_PIXEL_OFFSET + 1);

					int absTestMoveDistanceY = Math.abs(curPoint.y - m_PreviousPoint.y);
					fNewMomentarySliderProgress = fNewMomentarySliderProgress + (diff * absTestMoveDistanceY);
				}
			}
			else if ((iYAxis == 0) && (aXDirection != XDirection.NO_X_CHANGE)) {		// Dragging the slider left or right without precision
				// With no tier, if the finger is ahead of the thumb centre in the drag direction,
				// the x step is added a second time, so the thumb catches up at twice the finger's
				// speed.
				float trackingAreaPosition2 = (m_LastThumbBounds.left + m_LastThumbBounds.width()/2) + (curPoint.x - m_PreviousPoint.x);
				if (curPoint.x != trackingAreaPosition2) {
					if ((Math.abs(trackingAreaPosition2 - curPoint.x) >= 1) && 
							(
							(aXDirection == XDirection.LEFT_DIRECTION && curPoint.x < trackingAreaPosition2) ||
							(aXDirection == XDirection.RIGHT_DIRECTION && curPoint.x > trackingAreaPosition2)
							)
						) {
						fNewMomentarySliderProgress += lengthOfHit1msValue * (curPoint.x - m_PreviousPoint.x);
					}
				}
			}
		}
		
		// Without SmartSlider the thumb simply follows the finger
		if (!m_bSmartSlider) {
			trackingAreaPosition = (curPoint.x - mXOffsetFromButtonCenter);
			fNewMomentarySliderProgress = trackingAreaPosition / trackingAreaWidth;
		}
		
		float progress = (fNewMomentarySliderProgress * getMax());
		
		progress = ((progress < 0) ? 0 : ((progress > getMax()) ? getMax() : progress));		// bound the slider's progress
		if (progress != m_fPrevRealProgressValue) {
			// Record the value so that a more probable value can be computed on ACTION_UP
			m_aTouchesEvent.time = ev.getEventTime();
			m_aTouchesEvent.value = progress;
			m_aTouchesEvent.xPos = curPoint.x;
			m_TouchesHistory.push(m_aTouchesEvent);
			
			this.setProgress((int)progress);

			delegate.onSeekBarActionMove(this, progress);
		}

		// Must follow setProgress, whose override overwrites this field with the truncated int;
		// this restores the fraction for the next move.
		m_fPrevRealProgressValue = progress;

		m_LastPreviousPoint.set(m_PreviousPoint.x, m_PreviousPoint.y);
		m_PreviousPoint.set(curPoint.x, curPoint.y);
		
		mbFirstTouchesMovedEvent = false;
	}
	
	
	/**
	 * Hit test around the thumb centre in view coordinates, with a half-width of twice the thumb
	 * offset. Example: track 460, progress 50 of 100, offset 20 give a centre of 230 + 20 = 250,
	 * so outside means x is outside 210..290.
	 */
	private boolean tappedOutsideThumb(MotionEvent ev, int atProgress) {
	    int compensation = this.getThumbOffset() * 2;

	    int trackingAreaW = (this.getTrackingAreaWidth() * atProgress);
		float absoluteXPos =  trackingAreaW/(float)getMax() + this.getThumbOffset();
	    
	    int leftRange = (int)absoluteXPos - compensation;
	    int rightRange = (int)absoluteXPos + compensation;
	    
		Point point = new Point(0, 0);
		locationInView(ev, point);
		
	       // Bounds test
	    return ((point.x < leftRange) || (point.x > rightRange));
	}
	
	private void onSeekBarActionDown(MotionEvent ev) {
		if (m_LastThumbBounds.width() == 0) {
	        final int compensation = this.getThumbOffset()*2;
	        int left = 0;
	        int top = 0;
	        int right = compensation;
	        int bottom = compensation;
	        m_LastThumbBounds.set(left, top, right, bottom);
		}
		
		// Uses the progress from the last setProgress call, read before it is refreshed from
		// getProgress below.
		mbTappedOutsideThumb = tappedOutsideThumb(ev, m_lastSetProgressIntValue);
		mWhatCatchCheck = 0;
		m_TouchesHistory.reset();		// reset everything to the start
		
		if (!m_bTapAywhere)
			if (mbTappedOutsideThumb)
				return;
		
		m_lastSetProgressIntValue = this.getProgress();
		computeThumbLocationInTrackingArea(m_lastSetProgressIntValue);
		
		long iCurTime = ev.getEventTime();
		
		Point curPoint = new Point(0, 0);
		locationInTrackingArea(ev, curPoint);

		m_PrevTimestamp = ev.getEventTime();
		m_LastPreviousPoint.set(curPoint.x, curPoint.y);
		m_PreviousPoint.set(curPoint.x, curPoint.y);
		
		m_hitPoint.set(curPoint.x, curPoint.y);
		mbSliderCatched = false;
		mbFirstTouchesMovedEvent = true;
		
		float trackingAreaWidth = this.getTrackingAreaWidth();
		
		// The float progress carries over between gestures only when the tap is on the thumb and
		// lies within 10% of max of the int progress. Example: with max 1000, float 503.7 and int
		// 503, 503.7 is kept; an int of 700 replaces it.
		if (m_fPrevRealProgressValue < 0)
			m_fPrevRealProgressValue = getProgress();
		else if (mbTappedOutsideThumb)
			m_fPrevRealProgressValue = getProgress();
		else if (Math.abs(getProgress() - m_fPrevRealProgressValue) > getMax() * 0.1f) {	// > 10%
			m_fPrevRealProgressValue = getProgress();
		}

		float prevMSProgress = m_fPrevRealProgressValue / getMax();
		float trackingAreaPosition = 0;
		float fNewMomentarySliderProgress = 0;
		float progress = 0;
		// Compensate the mXOffsetFromButtonCenter
		if (mbTappedOutsideThumb) {
			if (m_bNudgeValue && !AccessibilityUtils.isTalkBackEnabled(mContext)) {		// No nudging while TalkBack is on
				// Nudge: one step of m_TheNudgeValue, downwards when the hit x is left of the
				// thumb's left edge and upwards otherwise.
				float currentProgress = getProgress();
				if (m_hitPoint.x < m_LastThumbBounds.left)
					currentProgress -= m_TheNudgeValue;
				else 
					currentProgress += m_TheNudgeValue;
				progress = currentProgress;
			}
			else {
				float lengthOfHit1msValue = 1 / trackingAreaWidth;		// Fraction of the tracking area covered by one pixel
				mXOffsetFromButtonCenter  = 0;
				trackingAreaPosition = (curPoint.x - mXOffsetFromButtonCenter);
				fNewMomentarySliderProgress = lengthOfHit1msValue * trackingAreaPosition;
				progress = (fNewMomentarySliderProgress * getMax());
			}
			progress = ((progress <= 0) ? 0 
											: ((progress > getMax()) ? getMax() 
											: progress));				// bound the original progress, just in case
			m_fPrevRealProgressValue = progress;
			setProgress((int)progress);
		}
		else {
			// Stores how far the finger is from the thumb so the thumb stays put. Example: width
			// 460 and fraction 0.5 put the thumb at 230; a finger at 240 gives offset 10, and 240
			// − 10 maps back to 0.5.
			mXOffsetFromButtonCenter = (int)(curPoint.x - (prevMSProgress * trackingAreaWidth));			// Compensate for actual touch being off-center

			trackingAreaPosition = (curPoint.x - mXOffsetFromButtonCenter);
			fNewMomentarySliderProgress = (trackingAreaPosition / (float)this.getTrackingAreaWidth());

			int iProgress = (int)(fNewMomentarySliderProgress * getMax());
			m_fPrevRealProgressValue = iProgress;
			this.setProgress(iProgress);
		}
		
		// Double tap detection; while nudging, the window is shorter and the tap before the previous one must be longer ago
		long DOUBLE_TAP_TIME_MAX = m_bNudgeValue ? 250 : 350;
		long DOUBLE_TAP_TIME_MIN = m_bNudgeValue ? 750 : 0;
		long iDeltaPreviousTapTimeMS = iCurTime - mPreviousTapTimeMS;
		long count = ((iDeltaPreviousTapTimeMS < DOUBLE_TAP_TIME_MAX) && ((iCurTime - mLastPreviousTapTimeMS) > DOUBLE_TAP_TIME_MIN)) ? 2 : 1;  
		mLastPreviousTapTimeMS = mPreviousTapTimeMS;
		mPreviousTapTimeMS = iCurTime;

		if (count > 1) {
			mbHasDoubleTapped = true;
			if (m_bAcceptDoubleTaps)
				delegate.onSeekBarActionDownRepeat(this);
		}
		else {
			delegate.onSeekBarActionDown(this);
			mbHasDoubleTapped = false;
		}
	}
	
	/**
	 * The lift point is recorded with the current float value first, so the history is never empty
	 * when mostProbableValue runs.
	 */
	private void onSeekBarActionUp(MotionEvent ev) {
		long iCurTime = ev.getEventTime();
		Point curPoint = new Point(0, 0);
		locationInTrackingArea(ev, curPoint);
		m_aTouchesEvent.time = iCurTime;
		m_aTouchesEvent.value = m_fPrevRealProgressValue;
		m_aTouchesEvent.xPos = curPoint.x;
		m_TouchesHistory.push(m_aTouchesEvent);

		if (m_bUseMostProbableValue)
			m_fPrevRealProgressValue = mostProbableValue();

		if (mbTappedOutsideThumb)
			mbSliderCatched = true;

		// The override copies this int back into m_fPrevRealProgressValue, so the delegate
		// receives the whole-number value.
		this.setProgress((int)m_fPrevRealProgressValue);

		delegate.onSeekBarActionUp(this, m_fPrevRealProgressValue, false);
		m_bIsNudgingNow = false;
		mbTappedOutsideThumb = false;
	}

	/**
	 * After a double tap it returns the newest value. Otherwise it pops back from the newest
	 * sample to the first one more than 300 ms older, or to the oldest kept, and uses that value
	 * unless x moved over 5 dp between the two. Example at density 2: newest at 1000 ms with x
	 * 200, earlier samples at 900 and 650 ms; 650 is chosen and, with x 198, its value is
	 * returned.
	 */
	private float mostProbableValue() {
		if (!m_TouchesHistory.empty()) {
			CTouchesHistory.EVENT lastEvent = m_TouchesHistory.pop();

			// After a double tap, just take the last value
			if (mbHasDoubleTapped) {
				return lastEvent.value;
			}

			CTouchesHistory.EVENT earlierEvent = lastEvent;
			// Find the point 300ms before the last point
			while (!m_TouchesHistory.empty()) {
				earlierEvent = m_TouchesHistory.pop();
				if (earlierEvent.time + 300 < lastEvent.time)
					break;
			}
			
			// If the thumb moved significantly, keep the last value
			if (Math.abs(lastEvent.xPos - earlierEvent.xPos) > m_screenDensity * 5f)
				earlierEvent.value = lastEvent.value;
			
			return earlierEvent.value;
		}
		else
			return 0;
	}

	private void onSeekBarActionCancel(MotionEvent ev) {
		// Cancelled. Return the previously grabbed slider's value 
		this.setProgress((int)m_fPrevRealProgressValue);
		delegate.onSeekBarActionCancel(this);
		m_bIsNudgingNow = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		bAnyKeyDown = true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		bAnyKeyDown = false;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * SeekBar's own handling runs first for non-move events, then the matching private handler, so
	 * the custom progress on down and up overrides whatever SeekBar set.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		if (!isEnabled())
			return super.onTouchEvent(event);

		final int action = event.getAction();
		// Ignore taps outside the thumb unless tapping anywhere is allowed
		if ((action == MotionEvent.ACTION_DOWN) && !m_bTapAywhere && !AccessibilityUtils.isTalkBackEnabled(mContext)) {
			if (tappedOutsideThumb(event, this.getProgress())) {
				return false;
			}
		}
		
		try {
			// Deal with nudging
			if (action != MotionEvent.ACTION_MOVE) {
				if ((!m_bNudgeValue) || (!m_bTapAywhere) || AccessibilityUtils.isTalkBackEnabled(mContext)) {
					handled = super.onTouchEvent(event);
				}
				else {		// nudging is on
					// A tap outside the thumb is withheld from SeekBar, and its down marks a
					// nudge, so moves are ignored until up or cancel clears the flag.
					if (tappedOutsideThumb(event, this.getProgress())) {	// Tapped outside the thumb, so nudge the slider
				        if (action == MotionEvent.ACTION_DOWN) {
							m_bIsNudgingNow = true;
				        }
					}
					else {
						handled = super.onTouchEvent(event);
					}
				}
			}

			// Moves never reach SeekBar; only onSeekBarActionMove positions the thumb.
			if (action == MotionEvent.ACTION_MOVE) {
				if (!m_bIsNudgingNow)
					onSeekBarActionMove(event);
			}
			else if (action == MotionEvent.ACTION_DOWN) {
				onSeekBarActionDown(event);
			}
			else if (action == MotionEvent.ACTION_UP) {
				onSeekBarActionUp(event);
			}
			else if (action == MotionEvent.ACTION_CANCEL) {
				onSeekBarActionCancel(event);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return handled;
	}

	// Accessibility focus is reported to the delegate instead of being sent
	@Override
	public void sendAccessibilityEvent(int eventType) {
		if (eventType != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
			if (eventType != AccessibilityEvent.TYPE_VIEW_SELECTED)
				super.sendAccessibilityEvent(eventType);

		if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
			this.delegate.onSeekBarActionGotFocus(this);
		}
	}

	public boolean sliderCatched() {
		return mbSliderCatched;
   }

	public void setDelegate(MySeekBarInterface delegate) {
		this.delegate = delegate;
	}

	/**
	 * Every call, from callers or from the handlers, resets the float progress to the int and
	 * drops any fraction from a drag.
	 */
	@Override
	public void setProgress(int progress) {
		m_lastSetProgressIntValue = progress;
		m_fPrevRealProgressValue = progress;
		super.setProgress(progress);
	}


	/**
	 * Timed progress samples of one gesture, reset on each down and popped newest-first by
	 * mostProbableValue.
	 */
	CTouchesHistory m_TouchesHistory;
	CTouchesHistory.EVENT m_aTouchesEvent;
}
