package com.belnebex.bizo.rating;

/**
 * A callback interface to notify about a person's rating.
 */
public interface OnRateListener {
	/**
	 * Called when a person gives his rating.
	 * 
	 * It also tells whether or not the showRateDialog should finish its associated activity.
	 * 
	 * @param rating
	 *            Given rating (num of stars)
	 * @param willExit
	 *            True if the activity will be finished by the RateActivity automatically after responding to the
	 *            rating; false otherwise.
	 */
	void onRate(int rating, boolean willExit);
}
