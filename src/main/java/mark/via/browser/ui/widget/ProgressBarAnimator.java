/*
 * Drives a progress bar from repeated setProgress calls, animating each change and fading the bar
 * out once progress reaches its maximum. state records whether the bar is shown. A value below the
 * maximum shows a hidden bar, and a value at or above it starts the fade and marks the bar hidden.
 * A single ObjectAnimator is kept, and each call made while the bar is shown cancels it before
 * starting the next.
 */
package mark.via.browser.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class ProgressBarAnimator {

	private final boolean useSeekBar;
	private int maxValue = 100;
	private ProgressBar progressBar;
	private SeekBar seekBar;
	private ObjectAnimator animator;
	// 0 == hidden, 1 == visible
	private int state;

	public ProgressBarAnimator(ProgressBar progressBar) {
		this.progressBar = progressBar;
		this.state = 0;
		// The bar's own max, not the default of 100, bounds progress and sets the scale of the
		// duration formula.
		this.maxValue = progressBar.getMax();
		this.useSeekBar = false;
	}

	public void setProgress(final int nextProgress) {
		// While the bar is hidden, a value at or above the maximum is ignored.
		if (this.state == 0 && nextProgress < this.maxValue) {
			(this.useSeekBar ? this.seekBar : this.progressBar).setVisibility(View.VISIBLE);
			this.state = 1;
		}
		if (this.state == 1) {
			if (this.animator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Listeners are removed before cancel because cancelling fires onAnimationEnd,
				// which would otherwise hide the bar and reset it to 0 partway through a new run.
				// Alpha is restored in case a fade was cut short.
				this.animator.removeAllListeners();
				this.animator.cancel();
				(this.useSeekBar ? this.seekBar : this.progressBar).setAlpha(1);
			}
			// This is read after cancelling, so the next animation starts from wherever the
			// previous one stopped.
			final int fromProgress = (this.useSeekBar ? this.seekBar : this.progressBar).getProgress();
			if (nextProgress >= this.maxValue) {
				this.state = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					fadeOut((this.useSeekBar ? this.seekBar : this.progressBar).getProgress());
				} else {
					(this.useSeekBar ? this.seekBar : this.progressBar).setVisibility(View.GONE);
					(this.useSeekBar ? this.seekBar : this.progressBar).setProgress(0);
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				animateProgress(nextProgress, fromProgress);
			} else {
				(this.useSeekBar ? this.seekBar : this.progressBar).setProgress(nextProgress);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animateProgress(final int to, final int from) {
		// Duration scales with distance and is at least 160 ms. With max 100, going from 20 to 80
		// takes 60 * 300 / 100 = 180 ms, while going from 70 to 80 takes 160 ms.
		final int duration = Math.max(160, Math.abs(from - to) * 300 / this.maxValue);
		this.animator = ObjectAnimator.ofInt(this.useSeekBar ? this.seekBar : this.progressBar, "progress", from, to);
		this.animator.setDuration(duration);
		this.animator.setInterpolator(new DecelerateInterpolator());
		this.animator.start();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void fadeOut(final int from) {
		final int to = this.maxValue;
		final int duration = Math.max(160, Math.abs(from - to) * 300 / this.maxValue);
		this.animator = ObjectAnimator.ofFloat(this.useSeekBar ? this.seekBar : this.progressBar, "alpha", 1, 0);
		this.animator.setDuration(duration);
		this.animator.setInterpolator(new DecelerateInterpolator());
		this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// During the fade the bar also fills from its current value to the maximum, in
				// step with the fade fraction. Before HONEYCOMB_MR1, only alpha changes.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					final float progress = animation.getAnimatedFraction();
					final int range = to - from;
					(useSeekBar ? seekBar : progressBar).setProgress((int) (progress * range + from));
				}
			}
		});
		// When the fade ends, the bar is hidden and returned to progress 0 and full opacity, ready
		// for the next run.
		this.animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				(useSeekBar ? seekBar : progressBar).setVisibility(View.GONE);
				(useSeekBar ? seekBar : progressBar).setProgress(0);
				(useSeekBar ? seekBar : progressBar).setAlpha(1);
			}
		});
		this.animator.start();
	}
}
