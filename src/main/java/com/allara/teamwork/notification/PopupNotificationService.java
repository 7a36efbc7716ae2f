/*
 * Shows an incoming message as a floating window drawn over other apps through WindowManager.
 * onCreate inflates the view and sizes the window once. Each start command fills the view from
 * Intent extras, attaches it if needed, plays the show animation and restarts a five-second
 * dismiss timer. The timer thread posts to the main-thread handler, which plays the hide animation
 * and, 100 ms later, stops the service unless a newer start command rescheduled it. Tapping or
 * swiping can cancel the system notification whose id came in EXTRA_ID, and onDestroy detaches the
 * window.
 */
package com.allara.teamwork.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.CircularImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.Contact;
import unnamed.Group;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;

public class PopupNotificationService extends Service {

	public static final String		EXTRA_ID			= "EXTRA_ID";
	public static final String		EXTRA_TITLE			= "EXTRA_TITLE";
	public static final String		EXTRA_CONTENT		= "EXTRA_CONTENT";
	public static final String		EXTRA_TIME			= "EXTRA_TIME";
	public static final String		EXTRA_ACCOUNT_TBID	= "EXTRA_ACCOUNT_TBID";
	public static final String		EXTRA_SENDER		= "EXTRA_SENDER";
	public static final String		EXTRA_SENDER_IS_GROUP	= "EXTRA_SENDER_IS_GROUP";
	public static final String		EXTRA_CONTENT_INTENT	= "EXTRA_CONTENT_INTENT";
	public static final String		EXTRA_SENDER_PROFILE_PIC = "EXTRA_SENDER_PROFILE_PIC";

	private static final int		DISMISS_DELAY_MS	= 5000;
	private static final float		LANDSCAPE_WIDTH_RATIO	= 0.6f;
	private static final float		PORTRAIT_WIDTH_RATIO	= 0.95f;

	/**
	 * Captured once in onCreate. layoutParams is never recomputed, so rotating while the service
	 * runs keeps the original width.
	 */
	private boolean					isLandscape;
	private View					popupView;
	private TextView				titleView;
	private TextView				contentView;
	private CircularImageView	avatarView;
	private ImageView 			placeholderView;

	private WindowManager			windowManager;
	private View					popupContainer;
	private TextView				dateView;

	/**
	 * True from the start of the show animation until the dismiss step runs. While it is true,
	 * another start command re-applies the layout instead of replaying the animation.
	 */
	private boolean					isAnimating			= false;

	private WindowManager.LayoutParams	layoutParams;
	private Animation				showAnimation;
	private Animation				hideAnimation;
	/**
	 * Created on the thread that constructs the service, which is the main thread, so runnables
	 * posted from the timer thread touch the views there.
	 */
	private Handler					handler				= new Handler();
	private int						screenWidth;

	private Timer					dismissTimer;

	/**
	 * Tracks whether popupView is currently added to the window manager, so addView and
	 * removeViewImmediate each run once per attachment.
	 */
	private boolean					isAttached			= false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Configuration configuration = getResources().getConfiguration();
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isLandscape = false;
		} else {
			isLandscape = true;
		}

		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		screenWidth = displaySize.x;

		// The width is a share of the display width: 1080 px in portrait gives 1026 px, and 1920
		// px in landscape gives 1152 px. FLAG_NOT_FOCUSABLE leaves key input with the app
		// underneath. FLAG_WATCH_OUTSIDE_TOUCH reports touches outside the popup to it.
		layoutParams = new WindowManager.LayoutParams((int) (screenWidth * (isLandscape ? LANDSCAPE_WIDTH_RATIO : PORTRAIT_WIDTH_RATIO)), ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP;

		popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notification_popup, null);

		popupContainer = popupView.findViewById(R.id.popup_container);
		avatarView = (CircularImageView) popupView.findViewById(R.id.popup_notification_image);
		placeholderView = (ImageView)popupView.findViewById(R.id.popup_notification_placeholder);
		titleView = (TextView) popupView.findViewById(R.id.popup_notification_title);
		contentView = (TextView) popupView.findViewById(R.id.popup_notification_text);
		dateView = (TextView) popupView.findViewById(R.id.popup_notification_date);

		//Load animations
		showAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_hide);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 4001 is the fallback id passed to NotificationManager.cancel when the popup is tapped or
		// swiped.
		final int id = intent.getIntExtra(EXTRA_ID, 4001);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String content = intent.getStringExtra(EXTRA_CONTENT);
		long time = intent.getLongExtra(EXTRA_TIME, new Date().getTime());
		int accountTbId = intent.getIntExtra(EXTRA_ACCOUNT_TBID, -1);
		String sender = intent.getStringExtra(EXTRA_SENDER);
		boolean senderIsGroup = intent.getBooleanExtra(EXTRA_SENDER_IS_GROUP, false);
		final PendingIntent contentIntent = intent.getParcelableExtra(EXTRA_CONTENT_INTENT);
		String profilePic = intent.getStringExtra(EXTRA_SENDER_PROFILE_PIC);

		// The sender arrives as JSON, and the group flag decides whether it is parsed as a Group
		// or a Contact before the cache is asked for its avatar. With no sender or no bitmap, the
		// circular image is hidden and the placeholder is sized from popup_placeholder_size with 8
		// dp padding.
		if(sender != null) {
			Bitmap bitmap = null;
			if(senderIsGroup) {
				Group group = ServiceLocator.getDataStore().fromJson(sender, Group.class);
				bitmap = NotificationAvatarCache.getAvatar(this, accountTbId, group, profilePic);
			} else {
				Contact contact = ServiceLocator.getDataStore().fromJson(sender, Contact.class);
				bitmap = NotificationAvatarCache.getAvatar(this, accountTbId, contact, profilePic);
			}

			if(bitmap != null) {
				avatarView.setVisibility(View.VISIBLE);
				avatarView.setImageBitmap(bitmap);
				avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				avatarView.setVisibility(View.GONE);
				int size = this.getResources().getDimensionPixelSize(R.dimen.popup_placeholder_size);
				placeholderView.setLayoutParams(new FrameLayout.LayoutParams(size, size));
				int padding = (int)ViewUtils.dpToPixels(getApplicationContext(), 8);
				placeholderView.setPadding(padding, padding, padding, padding);
			}
		} else {
			avatarView.setVisibility(View.GONE);
			int size = this.getResources().getDimensionPixelSize(R.dimen.popup_placeholder_size);
			placeholderView.setLayoutParams(new FrameLayout.LayoutParams(size, size));
			int padding = (int)ViewUtils.dpToPixels(getApplicationContext(), 8);
			placeholderView.setPadding(padding, padding, padding, padding);
		}

		titleView.setText(title);
		contentView.setText(content);

		// Formats as day/month/year with slashes; the time defaults to now when EXTRA_TIME is
		// absent.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		dateView.setText(simpleDateFormat.format(new Date(time)));

		showPopup();

		popupContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a content intent a tap does nothing, and the popup waits for the timer
				// or a swipe.
				if(contentIntent != null) {

					try {
						contentIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}

					NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					manager.cancel(id);
					stopSelf();
				}
			}
		});

		SwipeDismissListener swipeListener = new SwipeDismissListener(popupContainer, true, new SwipeDismissListener.Callback() {
			@Override
			public void onSwipe(View view, Object token, int whichButton) {
				// Values 0, 1 and 2 cancel the notification and stop the service. Value 3 returns
				// before hiding, so the popup stays. Any other value only hides the view.
				switch (whichButton) {
					case 0:
					case 1:
					case 2:
						NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						manager.cancel(id);
						stopSelf();
						break;
					case 3:
						return;
				}
				view.setVisibility(View.GONE);
			}

			@Override
			public void onDismissed() {
				stopSelf();
			}

			@Override
			public boolean isSwipeEnabled() {
				return true;
			}

			@Override
			public boolean isLongPressEnabled() {
				return false;
			}
		});

		popupContainer.setOnTouchListener(swipeListener);

		// A start command that arrives mid-display re-applies the layout params instead of
		// restarting the animation. isAttached is already true here after showPopup.
		if (!isAnimating) {
			isAnimating = true;
			popupContainer.startAnimation(showAnimation);
		}
		else if(isAttached) {
			windowManager.updateViewLayout(popupView, layoutParams);
		}

		// Each start command pushes the dismissal back. A popup at 0 ms hides at 5000 ms, but a
		// second start at 3000 ms moves the hide to 8000 ms and the stop to about 8100 ms.
		resetDismissTimer();

		// With START_NOT_STICKY, the system does not recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(isAttached) {
			windowManager.removeViewImmediate(popupView);
			isAttached = false;
		}

		if(dismissTimer != null) {
			dismissTimer.cancel();
			dismissTimer = null;
		}

		System.gc();
	}

	private void resetDismissTimer() {
		if (dismissTimer == null) {
			scheduleDismiss(DISMISS_DELAY_MS);
		} else {
			dismissTimer.cancel();
			dismissTimer = null;
			scheduleDismiss(DISMISS_DELAY_MS);
		}
	}

	private void showPopup() {
		if(!isAttached) {
			windowManager.addView(popupView, layoutParams);
			isAttached = true;
		}
	}


	/**
	 * Each call owns a new Timer whose single task runs once after the delay on the timer's own
	 * thread and hands its work to the main thread through handler.
	 */
	public synchronized void scheduleDismiss(int delay) {
		final Timer timer = new Timer();
		dismissTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// A timer replaced by resetDismissTimer no longer matches dismissTimer, so
						// its late task leaves the newer popup alone.
						if (dismissTimer != timer) {
							return;
						}
						// Cancelling ends the timer's background thread. Clearing the field marks
						// the dismissal as done for the stop check below.
						timer.cancel();
						dismissTimer = null;
						isAnimating = false;
						popupContainer.startAnimation(hideAnimation);
					}
				});

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Stops only if no start command scheduled a new timer during the 100 ms,
						// so the hide animation has begun before onDestroy removes the window.
						if (dismissTimer == null) {
							stopSelf();
						}
					}
				}, 100);
			}
		}, delay);
	}

}
