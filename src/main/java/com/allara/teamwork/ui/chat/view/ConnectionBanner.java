/*
 * Shows a tappable status strip for the connection state passed to updateState, tinting its
 * background, setting its text and pulsing while disconnected or connecting. A tap on the enabled
 * strip records a retry request and notifies the RetryListener. The next updateState call decides
 * whether to show a failure toast, then clears the request. After CONNECTED, the strip fades out
 * and hides two seconds later unless another state arrives first.
 */
package com.allara.teamwork.ui.chat.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.allara.teamwork.R;

import unnamed.BaseConnection;
import unnamed.ServiceException;
import unnamed.ViewUtils;

public class ConnectionBanner {

	private View view;
	private TextView statusText;
	private Animation pulseAnimation;
	private Animation fadeOutAnimation;
	/**
	 * Set once the pulse has been started; the state branches check it so repeated updates do not
	 * restart the pulse.
	 */
	private boolean animating;
	/**
	 * True from a tap until the next updateState call, which clears it whatever the state.
	 */
	private boolean retryRequested;
	private RetryListener listener;
	/**
	 * The delayed hide posted for CONNECTED, kept so a later update can remove it.
	 */
	private Runnable hideRunnable;

	public void setListener(RetryListener listener) {
		this.listener = listener;
	}

	public boolean isAnimating() {
		return animating;
	}

	public void setVisible(boolean visible) {
		if(visible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public ConnectionBanner(View parentView) {
		view = parentView.findViewById(R.id.connection_banner);
		initViews(view);
	}

	private void initViews(View parentView) {
		// Android delivers clicks only to an enabled view, and updateState disables the strip for
		// CONNECTING and CONNECTED, so retries come only while it shows DISCONNECTED.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retryRequested = true;
				if(listener != null) {
					listener.onRetry();
				}
			}
		});
		statusText = (TextView) parentView.findViewById(R.id.status_text);

		pulseAnimation = AnimationUtils.loadAnimation(parentView.getContext(), R.anim.pulse);
		pulseAnimation.setDuration(1000);
		fadeOutAnimation = AnimationUtils.loadAnimation(parentView.getContext(), R.anim.banner_fade_out);
		fadeOutAnimation.setDuration(1000);
	}

	public void updateState(BaseConnection.ConnectionState state, Exception e) {
		Context context = view.getContext();
		// Drops a pending hide from an earlier CONNECTED, so CONNECTED followed by DISCONNECTED
		// within two seconds leaves the disconnected strip showing.
		if(hideRunnable != null) {
			view.removeCallbacks(hideRunnable);
		}
		switch (state) {
		case DISCONNECTED:
			view.setVisibility(View.VISIBLE);
			Drawable disconnectedBg = ViewUtils.getTintedDrawableFromContext(context, R.drawable.theme_bg, R.color.statusDisconnected);
			ViewUtils.setBackgroundCompat(view, disconnectedBg);
			statusText.setTextColor(Color.WHITE);
			statusText.setText(R.string.banner_disconnected);
			view.setEnabled(true);
			if(animating == false) {
				view.startAnimation(pulseAnimation);
				animating = true;
			}
			// Feedback appears only on the first update after a tap; a tap, then CONNECTING, then
			// DISCONNECTED shows no toast because the CONNECTING update clears the flag.
			if(retryRequested) {
				if(e != null && e instanceof ServiceException) {
					ServiceException serviceError = (ServiceException) e;
					String feedback = null;
					// Code 100 adds the no-connectivity line under the disconnected text; any
					// other code shows the disconnected text alone.
					if(serviceError.getCode() == 100) {
						feedback = context.getString(R.string.banner_disconnected) + "\n" +
								context.getString(R.string.connect_toast_no_connectivity);
					} else {
						feedback = context.getString(R.string.banner_disconnected);
					}
					Toast.makeText(context, feedback, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case CONNECTING:
			view.setVisibility(View.VISIBLE);
			Drawable connectingBg = ViewUtils.getTintedDrawableFromContext(context, R.drawable.theme_bg, R.color.statusConnecting);
			ViewUtils.setBackgroundCompat(view, connectingBg);
			statusText.setTextColor(Color.WHITE);
			statusText.setText(R.string.banner_connecting);
			view.setEnabled(false);
			if(animating == false) {
				view.startAnimation(pulseAnimation);
				animating = true;
			}
			break;
		case CONNECTED:
			view.setVisibility(View.VISIBLE);
			Drawable connectedBg = ViewUtils.getTintedDrawableFromContext(context, R.drawable.theme_bg, R.color.statusConnected);
			ViewUtils.setBackgroundCompat(view, connectedBg);
			statusText.setTextColor(Color.WHITE);
			statusText.setText(R.string.banner_connected);
			view.setEnabled(false);
			hideRunnable = new Runnable() {
				@Override
				public void run() {
					view.startAnimation(fadeOutAnimation);
					view.setVisibility(View.GONE);
				}
			};
			view.postDelayed(hideRunnable, 2000);
			break;
		}
		// Runs after every branch, so one tap yields feedback for at most one update.
		retryRequested = false;
	}

	public interface RetryListener {
		void onRetry();
	}
}
