/*
 * Wraps a clickable hint banner whose text can be set and whose taps go to a ClickListener. show
 * fades the banner in and hide fades it out. Each cancels the running animation before starting
 * its own, and the banner becomes GONE only from the fade-out's end callback.
 */
package com.allara.teamwork.ui.chat.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.allara.teamwork.R;

import unnamed.ViewUtils;

public class HintView {

	private View view;
	private TextView hintText;
	private Animation showAnimation;
	private Animation hideAnimation;
	private ClickListener listener;

	public void setListener(ClickListener listener) {
		this.listener = listener;
	}

	public HintView(View parentView) {
		view = parentView.findViewById(R.id.hint_banner);
		initViews(view);
	}

	private void initViews(View parentView) {
		Context context = parentView.getContext();

		hintText = (TextView) parentView.findViewById(R.id.hint_text);
		Drawable hintBg = ViewUtils.getTintedDrawableFromContext(context, R.drawable.code_bg, R.color.accent_color);
		int padding = (int) ViewUtils.dpToPixels(context, 10);
		int paddingTopBottom = (int) ViewUtils.dpToPixels(context, 8);
		// Pads the hint text 10 dp left and right and 8 dp top and bottom around its tinted
		// background.
		ViewUtils.setBackgroundWithPadding(hintText, hintBg, padding, paddingTopBottom, padding, paddingTopBottom);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onHintClick();
				}
			}
		});

		showAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		showAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
		});
		hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The view is set to GONE only when the fade-out ends, so it stays visible while
				// fading. A fade-out cancelled by show() ends after the fade-in has started, and
				// then leaves the view visible.
				if(view.getAnimation() != showAnimation) {
					view.setVisibility(View.GONE);
				}
			}
			@Override public void onAnimationRepeat(Animation animation) {}
		});
	}

	public void show() {
		// Returns early only when the banner is visible and not fading out; a banner that is GONE,
		// or still running its fade-out, goes on to fade in.
		if(view.getVisibility() == View.VISIBLE
				&& (view.getAnimation() != hideAnimation || hideAnimation.hasEnded())) {
			return;
		}
		if(view.getAnimation() != null) {
			view.getAnimation().cancel();
		}
		// Set after the cancel, so the banner is visible whatever the cancelled animation did on
		// ending.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(showAnimation);
	}

	public void hide() {
		// A GONE banner needs no fade-out; a visible one, even mid-fade-in, has its animation
		// cancelled and then fades out.
		if(view.getVisibility() == View.GONE) {
			return;
		}
		if(view.getAnimation() != null) {
			view.getAnimation().cancel();
		}
		view.startAnimation(hideAnimation);
	}

	public void setText(String text) {
		hintText.setText(text);
	}

	public interface ClickListener {
		void onHintClick();
	}
}
