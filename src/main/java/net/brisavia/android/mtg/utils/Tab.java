/*
 * Pairs a clickable title text view with a content view, both looked up through a TabManager.
 * Clicking the title reports the title's view id to the manager's onTabChanged. onSelected and
 * onUnselected recolor the title with the manager's colors and show or hide the content. The
 * change is animated once setAnimation has loaded the animations.
 */
package net.brisavia.android.mtg.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class Tab implements View.OnClickListener {

	protected TextView mTextView;
	protected View mLayoutView;
	protected TabManager mManager;
	private Animation mInAnimation;
	private Animation mOutAnimation;
	
	
	public Tab(TabManager manager, int textViewId, int layoutViewId) {
		super();
		mManager = manager;
		mTextView = (TextView) manager.findViewById(textViewId);
		mLayoutView = manager.findViewById(layoutViewId);
		mTextView.setOnClickListener(this);	
	}
	
	@Override
	public void onClick(View v) {
		// A null view counts as a click on this tab, so calling onClick(null) selects it from
		// code.
		if (v == null || v.getId() == mTextView.getId()) {
			mManager.onTabChanged(mTextView.getId());
		}
	}
	
	public void setAnimation(Context context, int inAnimationId, int outAnimationId) {
		mInAnimation = AnimationUtils.loadAnimation(context, inAnimationId);
		mInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The content is made visible at the start so it can be seen while the in
				// animation runs.
				mLayoutView.setVisibility(View.VISIBLE);	
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLayoutView.setVisibility(View.VISIBLE);				
			}
			
		});
		mOutAnimation = AnimationUtils.loadAnimation(context, outAnimationId);
		mOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mLayoutView.setVisibility(View.VISIBLE);	
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The out animation keeps the content visible while it runs and hides it only at
				// the end.
				mLayoutView.setVisibility(View.GONE);				
			}
			
		});
	}
	
	public void onUnselected() {
		mTextView.setBackgroundColor(mManager.getBgUnselectedColor());
		mTextView.setTextColor(mManager.getTextUnselectedColor());
		if (mLayoutView != null) {
			if (mOutAnimation == null) {
				mLayoutView.setVisibility(View.GONE);
			} else {
				// Any running animation is cleared before the out animation is attached and
				// started on the content view.
				mLayoutView.clearAnimation();
				mLayoutView.setAnimation(mOutAnimation);
				mOutAnimation.start();
			}
		}
	}
	
	public void onSelected() {
		mTextView.setBackgroundColor(mManager.getBgSelectedColor());
		mTextView.setTextColor(mManager.getTextSelectedColor());

		if (mInAnimation == null) {
			mLayoutView.setVisibility(View.VISIBLE);
		} else {
			mLayoutView.clearAnimation();
			mLayoutView.setAnimation(mInAnimation);
			mInAnimation.start();
		}
	}
	
	public void setEnabled(boolean enabled) {
		if (enabled) {
			mTextView.setOnClickListener(this);
		} else {
			// Removing the listener makes the title ignore clicks; passing true reattaches this
			// tab.
			mTextView.setOnClickListener(null);
		}
	}
	
	/**
	 * Same id that onClick passes to onTabChanged.
	 */
	public int getId() {
		return mTextView.getId();
	}
}
