/*
 * Keeps a main view's top padding in step with how much of a header view is visible, and slides
 * that header to a new vertical translation. Below ICE_CREAM_SANDWICH the work goes through the
 * nineoldandroids animators; from that level up it uses the support ViewCompat animator. During a
 * slide, the fragment's animating-header flag is set at start and cleared at end or cancel, and
 * the padding follows the header on each step. The toolbar title is faded in or out over the same
 * system short duration.
 */
package net.brisavia.android.mtg.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorUpdateListener;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import net.brisavia.android.mtg.R;

/**
 * Updates main view padding when header view height is changed.
 */
public class AnimationCompat {

	/**
	 * Updates padding 
	 * @param mainView - _this_ padding is updated 
	 * @param header - new padding is equal to header's height 
	 * @param considerHeader if it's <code>true</code> header's height for padding
	 * is used, otherwise it's height of only visible part of it.
	 */
	public static void setupPadding(View mainView, View header, boolean considerHeader) {
		// Below API 14 the header's translation is not read here, so the compat branch estimates
		// the visible part from the header and title heights; considerHeader only has an effect on
		// that branch.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setupPaddingCompat(mainView, header, considerHeader);
		} else {
			setupPaddingNew(mainView, header);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static void setupPaddingNew(final View mainView, final View header) {
		// Padding is the header's visible bottom edge: its height plus its translation, e.g.
		// height 200 and translationY -150 give padding 50.
		int padding = (int) (header.getHeight() + header.getTranslationY());
		mainView.setPadding(0, padding, 0, 0);
	}

	private static void setupPaddingCompat(View mainView, View header, boolean considerHeader) {
		// The title is looked up inside the header, and its height is only used when
		// considerHeader is false.
		View title = header.findViewById(R.id.header_title);
		if (considerHeader) {
			mainView.setPadding(0, header.getHeight(), 0, 0);
		} else {
			// Subtracts the title's height, e.g. header 200 and title 48 give padding 152.
			mainView.setPadding(0, header.getHeight() - title.getHeight(), 0, 0);
		}
	}
	
	/**
	 * Make a slide animation of provided view. Main fragment view padding is also
	 * changed, and fragment title is faded to match the new header view height.  
	 * @param translation - translation value for the header view
	 * @param header - header view
	 * @param title - fragment title
	 * @param fragment - fragment to be animated
	 */
	public static void animateHeader(final int translation, final View header, CharSequence title, final MtgBaseFragment fragment) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			animateHeaderCompat(translation, header, title, fragment);
		} else {
			animateHeaderNew(translation, header, title, fragment);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static void animateHeaderNew(int translation, final View header, CharSequence title, final MtgBaseFragment fragment) {
		// The system short animation time is shared by the header slide and the title fade, so
		// both run for the same length.
		final int duration = fragment.getResources().getInteger(android.R.integer.config_shortAnimTime);
		ViewPropertyAnimatorCompat translationAnimator = ViewCompat.animate(header)
			.translationY(translation)
			.setDuration(duration)
			.setInterpolator(new DecelerateInterpolator())
			.setListener(new ViewPropertyAnimatorListener(){

				@Override
				public void onAnimationCancel(View animation) {
					// A cancelled slide clears the flag but leaves the padding wherever the last
					// update put it.
					fragment.setAnimatingHeader(false);
				}

				@Override
				public void onAnimationEnd(View animation) {
					// Sets the padding once more from the final translation, then clears the flag
					// that the pre-KitKat polling loop below checks.
					final int padding = (int)(header.getHeight() + header.getTranslationY());
					final View mainView = fragment.findViewById(R.id.main_view);
					mainView.setPadding(0, padding, 0, 0);
					fragment.setAnimatingHeader(false);					
				}

				@Override
				public void onAnimationStart(View animation) {
					// The flag set here keeps the polling Runnable below reposting itself; it
					// stops once the flag reads false.
					fragment.setAnimatingHeader(true);
				}
			
		});
		
		// Below KITKAT the per-frame update listener is not used; instead a Runnable on the main
		// view's queue recomputes the padding from the header's current translation and reposts
		// itself while fragment.isAnimatingHeader() is true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			final View mainView = fragment.findViewById(R.id.main_view);

			mainView.post(new Runnable() {

				@Override
				public void run() {
					int padding = (int)(header.getHeight() + header.getTranslationY());
					mainView.setPadding(0, padding, 0, 0);
					if (fragment.isAnimatingHeader()) {
						mainView.post(this);
					}
				}
			});
		} else {
			// From KITKAT on, the update listener recomputes the padding on every animation frame,
			// looking the main view up each time.
			translationAnimator.setUpdateListener(new ViewPropertyAnimatorUpdateListener(){

				@Override
				public void onAnimationUpdate(View view) {
					final int padding = (int)(header.getHeight() + header.getTranslationY());
					final View mainView = fragment.findViewById(R.id.main_view);
					mainView.setPadding(0, padding, 0, 0);					
				}
				
			});
		}
		
		// Update the Action Bar title alpha value to match the view translation
		fadeActionBarTitle(translation, title, fragment, duration);
	}
	
	/**
	 * This method is only called below ICE_CREAM_SANDWICH, where the nineoldandroids classes
	 * supply the animation.
	 */
	@SuppressLint("NewApi")
	private static void animateHeaderCompat(final int translation, final View header, CharSequence title, final MtgBaseFragment fragment) {
		final int duration = fragment.getResources().getInteger(android.R.integer.config_shortAnimTime);
		ViewPropertyAnimator.animate(header)
			.translationY(translation)
			.setDuration(duration)
			.setInterpolator(new DecelerateInterpolator())
			.setListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					fragment.setAnimatingHeader(true);
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {					
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// The end padding uses the requested translation rather than reading it back
					// from the view, e.g. height 200 and translation -150 give 50.
					final int padding = header.getHeight() + translation;
					View mainView = fragment.findViewById(R.id.main_view);
					mainView.setPadding(0, padding, 0, 0);
					fragment.setAnimatingHeader(false);					
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					fragment.setAnimatingHeader(false);
				}
			});
		
		final View mainView = fragment.findViewById(R.id.main_view);
		
		// A separate animator moves the top padding from its current value to header height plus
		// translation over the same duration, e.g. from 200 down to 50 for a translation of -150.
		ValueAnimator topPaddingAnimator = ValueAnimator.ofInt(mainView.getPaddingTop(), header.getHeight() + translation);
		topPaddingAnimator
			.setDuration(duration)
			.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {					
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mainView.setPadding(0, (Integer) animation.getAnimatedValue(), 0, 0);
				}
			});
		topPaddingAnimator.start();
		
		// Update the Action Bar title alpha value to match the view translation
		fadeActionBarTitle(translation, title, fragment, duration);
	}
	
	/**
	 * Shows the given title on the action bar, then animates its alpha: a translation of 0 fades
	 * it from 255 to 0, any other translation fades it from 0 to 255.
	 */
	private static void fadeActionBarTitle(final int translation, CharSequence title, final MtgBaseFragment fragment, final int duration) {
		fragment.getSupportActionBar().setDisplayShowTitleEnabled(true);
		fragment.getSupportActionBar().setTitle(title);
		ValueAnimator titleAlphaAnimator;
		if (translation == 0) {
			titleAlphaAnimator = ValueAnimator.ofInt(255, 0);
		} else {
			titleAlphaAnimator = ValueAnimator.ofInt(0, 255);
		}
		titleAlphaAnimator.setDuration(duration);
		
		// The toolbar is found in the activity's layout, not in the fragment's.
		final Toolbar toolbar = (Toolbar)fragment.getActivity().findViewById(R.id.toolbar);
			
		titleAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Only the alpha changes; the title colour stays white.
				toolbar.setTitleTextColor(Color.argb((Integer)valueAnimator.getAnimatedValue(), 255, 255, 255));
			}
		});
		titleAlphaAnimator.start();
	}
}
