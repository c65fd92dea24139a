/*
 * Holds the state of one scrolling axis: position, velocity, limits and the last step time. A
 * caller seeds it with setState and then calls update with the current time on each frame. A
 * subclass's onUpdate then moves the state by the clamped elapsed time, and isAtRest and
 * getDistanceToLimit tell the subclass and the caller when to stop and how far to pull back.
 */
package com.evnetia.android.bollywicket.view.horizontallist;

/**
 * Scroll physics that HorizontalListView steps. Position is in pixels, velocity in pixels per
 * second; subclasses move them in onUpdate, given the elapsed milliseconds.
 */
public abstract class Dynamics {

	// Longer gaps between steps are taken as this many ms, so a late frame does not jump.
	private static final int MAX_TIMESTEP = 50;

	protected float mPosition;
	protected float mVelocity;
	protected float mMaxPosition = Float.MAX_VALUE;
	protected float mMinPosition = -Float.MAX_VALUE;
	protected long mLastTime = 0;

	public void setState(float position, float velocity, long now) {
		mVelocity = velocity;
		mPosition = position;
		mLastTime = now;
	}

	public float getPosition() {
		return mPosition;
	}

	public float getVelocity() {
		return mVelocity;
	}

	public void setMaxPosition(float maxPosition) {
		mMaxPosition = maxPosition;
	}

	public void setMinPosition(float minPosition) {
		mMinPosition = minPosition;
	}

	public boolean isAtRest(float velocityTolerance, float positionTolerance) {
		boolean standingStill = Math.abs(mVelocity) < velocityTolerance;
		boolean withinLimits = mPosition - positionTolerance < mMaxPosition
				&& mPosition + positionTolerance > mMinPosition;
		return standingStill && withinLimits;
	}

	public void update(long now) {
		// Frames 16 ms apart give a dt of 16, while a 200 ms stall gives 50. The first update
		// after setState measures from the time passed there.
		int dt = (int) Math.min(now - mLastTime, MAX_TIMESTEP);
		onUpdate(dt);
		mLastTime = now;
	}

	/**
	 * Distance back to the nearest limit: negative above the maximum, positive below the
	 * minimum, 0 inside.
	 */
	protected float getDistanceToLimit() {
		float distanceToLimit = 0;
		if (mPosition > mMaxPosition) {
			distanceToLimit = mMaxPosition - mPosition;
		} else if (mPosition < mMinPosition) {
			distanceToLimit = mMinPosition - mPosition;
		}
		return distanceToLimit;
	}

	protected abstract void onUpdate(int dt);
}
