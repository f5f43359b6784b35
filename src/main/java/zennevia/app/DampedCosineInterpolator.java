/*
 * Maps animation progress to an exponentially damped cosine, so output starts at 0 and oscillates
 * ever less around 1.
 */
package zennevia.app;

import android.view.animation.Interpolator;

public class DampedCosineInterpolator implements Interpolator {
	private double decay = 1d;
	private double frequency = 10d;

	DampedCosineInterpolator(double decay, double frequency) {
		this.decay = decay;
		this.frequency = frequency;
	}

	public float getInterpolation(float input) {
		// At input 0 this gives 1 - 1·1 = 0.
		return (float) (1d + -1d * Math.pow(Math.E, -input / decay) * Math.cos(frequency * input));
	}
}
