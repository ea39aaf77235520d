package com.belnebex.bizo.tattoo.two;

/**
 * Listener that continuously provides updates about acceleration change.
 * <br>
 * It means that every time the accelerometer measures motion, this callback provides the updated motion readings.
 * 
 */
public interface AccelerometerListener {
	
	/**
	 * Called when the acceleration changes. It's called continuously.
	 * 
	 * @param x
	 *            Acceleration force on x axis.
	 * @param y
	 *            Acceleration force on y axis.
	 * @param z
	 *            Acceleration force on z axis
	 */
	void onAccelerationChanged(float x, float y, float z);

	/**
	 * Called when the device is shaked.
	 * 
	 * @param force
	 *            Force of gravity. 1G = 9.81 m/s2
	 */
	void onShake(float force);
	
}
