/*
 * Builds a floating action menu as a RelativeLayout: a round main button in a vertical container
 * pinned to the bottom-right corner, and above it a second vertical container of mini buttons, one
 * per non-null menu item. refresh recreates both containers, so setPicasso and
 * setMenuItemToMenuButton rebuild everything, while setMenuItems rebuilds only the mini buttons.
 * The first tap on the main button calls expand, which rotates the main icon, scales and fades the
 * mini buttons in, and tints the whole layout with an overlay that closes the menu when tapped;
 * collapse undoes these steps. The expanded flag is state shared by the click handlers, the
 * rebuilds and the rotation listener.
 */
package com.allara.teamwork.floatingactionmenu.library;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.allara.teamwork.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Видимое меню с маленькими кружками
 */
public class FloatingActionMenu extends RelativeLayout
{
	/**
	 * Angle in degrees the main button turns on expand; collapse starts from this angle and turns
	 * back to 0.
	 */
	private static final int ROTATION_ANGLE = 135;
	private static final int OPEN_ANIMATION_DURATION = 200;
	/**
	 * Used only as the base of the stagger between mini buttons: each step is this value divided
	 * by 5, i.e. 40 ms.
	 */
	private static final int DEFAULT_ANIMATION_DURATION = 200;
	/**
	 * Collapse shrinks the mini buttons in this time, but rotates the main button back over
	 * OPEN_ANIMATION_DURATION.
	 */
	private static final int CLOSE_ANIMATION_DURATION = 100;

	private static final int DEFAULT_OVERLAY_COLOR = Color.parseColor("#D9FFFFFF");

	private FloatingActionMenuButton mainButton;

	/**
	 * Item whose colour, icon and title the main button takes; while null the main button keeps
	 * the add icon and shows no title.
	 */
	private FloatingActionMenuItem menuItemForMainButton;

	private LinearLayout topContainer;
	private LinearLayout subMenuContainer;

	/**
	 * Kept so that each createTopContainer call adds the new top container with the same
	 * bottom-right rules.
	 */
	private RelativeLayout.LayoutParams mainButtonLayoutParams;
	/**
	 * Mini buttons in list order with null items skipped, so a position here can differ from the
	 * item index sent to the listener; replaced on each rebuildSubMenu.
	 */
	private ArrayList<FloatingActionMenuButton> menuButtons;

	private int overlayColor;
	/**
	 * Read when mini buttons are built, when the main button is tapped and when the expand
	 * rotation ends, so it must change before the animations start.
	 */
	private boolean expanded;
	private boolean mainButtonEnabled;
	// используются для обработки
	// неоднократные нажатия на кнопку
	// показать/скрыть
	private boolean showAnimating;
	private boolean hideAnimating;

	private OnMenuItemClickListener menuItemClickListener;

	private ArrayList<FloatingActionMenuItem> menuItems;

	private Picasso imageLoader;

	/**
	 * onMenuItemClick gets the item's position in the list passed to setMenuItems;
	 * onMainButtonClick fires when the main button is tapped while the menu is open, or on any tap
	 * while the main button is disabled.
	 */
	public interface OnMenuItemClickListener
	{
		public void onMenuItemClick(int index);
		public void onMainButtonClick();
	}

	public FloatingActionMenu(Context context) {
		this(context, null);
	}

	/**
	 * Every constructor sets the same defaults and then builds the views, so a new menu starts
	 * closed with an empty item list.
	 */
	public FloatingActionMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.overlayColor = DEFAULT_OVERLAY_COLOR;
		this.expanded = false;
		this.mainButtonEnabled = true;
		this.showAnimating = false;
		this.hideAnimating = false;
		createMainButton();
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener)
	{
		menuItemClickListener = listener;
	}

	public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.overlayColor = DEFAULT_OVERLAY_COLOR;
		this.expanded = false;
		this.mainButtonEnabled = true;
		this.showAnimating = false;
		this.hideAnimating = false;
		createMainButton();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.overlayColor = DEFAULT_OVERLAY_COLOR;
		this.expanded = false;
		this.mainButtonEnabled = true;
		this.showAnimating = false;
		this.hideAnimating = false;
		createMainButton();
	}

	// создаем основную кнопку меню
	private void createMainButton()
	{
		mainButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mainButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mainButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


		// The empty list must exist before refresh, since rebuildSubMenu iterates it.
		menuItems = new ArrayList<>();

		refresh();
	}

	public FloatingActionMenuItem getMenuItem(int index)
	{
		return menuItems.get(index);
	}

	/**
	 * пересоздает меню
	 */
	public void refresh()
	{
		// Order matters: the sub-menu is placed ABOVE the top container by its id, so the top
		// container must be built first.
		createTopContainer();
		rebuildSubMenu();
	}

	public void createTopContainer()
	{
		// удаляем предыдущий контейнер
		if(topContainer != null) removeView(topContainer);

		topContainer = new LinearLayout(getContext());
		topContainer.setOrientation(LinearLayout.VERTICAL);

		// View.generateViewId needs API 17; below that ViewUtils hands out ids from its own
		// counter.
		if(Build.VERSION.SDK_INT < 17)
		{
			topContainer.setId(ViewUtils.generateId());
		}
		else
		{
			topContainer.setId(View.generateViewId());
		}

		// A new main button is made on every call, so rotation, title and icon left on the old one
		// are dropped along with it.
		setupMainButton();

		addView(topContainer, mainButtonLayoutParams);
	}

	public void rebuildSubMenu()
	{
		if(subMenuContainer != null) removeView(subMenuContainer);

		LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Stacks the mini buttons directly above the main button; topContainer is set from the
		// constructor onward by refresh.
		layoutParams.addRule(RelativeLayout.ABOVE, topContainer.getId());

		subMenuContainer = new LinearLayout(getContext());
		subMenuContainer.setOrientation(LinearLayout.VERTICAL);

		createSubMenuButtons();

		addView(subMenuContainer, layoutParams);
	}

	private void setupMainButton()
	{
		Context context = getContext();

		mainButton = new FloatingActionMenuButton(getContext());
		mainButton.setFabType(FloatingActionMenuButton.TYPE_NORMAL);

		// изображение кнопки (крестик)
		if(context != null) {
			mainButton.setIconDrawable(ContextCompat.getDrawable
					(context, R.drawable.ic_add_white_48dp));
		}

		// заголовок основной кнопки скрыт
		mainButton.getTitleView().setVisibility(View.GONE);

		// -1 means no colour was given, so the main button keeps the colour from its layout.
		if(menuItemForMainButton != null && menuItemForMainButton.getBackgroundColor() != -1)
		{
			mainButton.setFabBackgroundColor(menuItemForMainButton.getBackgroundColor());
		}

		// The first tap opens the menu; while it is open, taps go to the listener instead of
		// closing it, so closing is left to the overlay tap set up in expand or to collapse and
		// toggle calls.
		mainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mainButtonEnabled)
				{
					// раскрываем все круги, если
					// меню закрыто
					if(!expanded)
					{
						expand();
					}
					// если меню открыто и есть слушатель,
					// сообщаем ему о нажатии основной кнопки
					else if(menuItemClickListener != null)
					{
						menuItemClickListener.onMainButtonClick();
					}
				}
				else if(menuItemClickListener != null)
				{
					menuItemClickListener.onMainButtonClick();
				}
			}
		});

		topContainer.addView(mainButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	private void createSubMenuButtons()
	{
		menuButtons = new ArrayList<>();
		final int size = menuItems.size();
		for(int i = 0; i < size; i++)
		{
			// Copied into a final so each listener reports its own position in the whole list,
			// null entries included.
			final int index = i;
			FloatingActionMenuItem menuItem = menuItems.get(i);

			if(menuItem != null)
			{
				FloatingActionMenuButton fab = new FloatingActionMenuButton(getContext());
				fab.setFabType(FloatingActionMenuButton.TYPE_MINI);

				// New buttons follow the current state, so a rebuild while the menu is open shows
				// them at once without animation.
				if(expanded)
				{
					fab.setVisibility(View.VISIBLE);
				}
				else
				{
					fab.setVisibility(View.GONE);
				}

				// Icon types without a branch below, and a null type, leave the icon unset here.
				if(menuItem.getIconType() != null)
				{
					// если иконка задана drawable
					if(menuItem.getIconType() == FloatingActionMenuItem.IconType.DRAWABLE)
					{
						fab.setIconDrawable(menuItem.getIconDrawable());
					}
					// если иконка задана ресурсом
					else if(menuItem.getIconType() == FloatingActionMenuItem.IconType.RES_ID)
					{
						fab.setIconDrawable(ContextCompat.getDrawable(getContext(), menuItem.getIconResId()));
					}
					// если иконка задана ссылкой
					else if(menuItem.getIconType() == FloatingActionMenuItem.IconType.URL)
					{
						// Loads in the background, so the icon appears only after the bitmap
						// arrives.
						fab.setIconBitmap(menuItem.getIconUrl(), imageLoader);
					}
				}
				// текст под иконкой
				if(!TextUtils.isEmpty(menuItem.getTitle()))
				{
					fab.setTitle(menuItem.getTitle());
				}
				// цвет
				if(menuItem.getBackgroundColor() != -1)
				{
					fab.setFabBackgroundColor(menuItem.getBackgroundColor());
				}
				// масштабирование
				if(menuItem.getScaleType() != null)
				{
					fab.setFabScaleType(menuItem.getScaleType());
				}
				// при нажатии на кнопку
				fab.setOnItemClickListener(new FloatingActionMenuButton.OnItemClickListener() {
					@Override
					public void onClick() {
						if(menuItemClickListener != null)
						{
							menuItemClickListener.onMenuItemClick(index);
						}
					}
				});

				// сохраняем кнопку для анимаций раскрытия/скрытия
				menuButtons.add(fab);
				// выстраивание кнопок
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Right gravity lines the buttons up on the right edge even when their titles make
				// them different widths.
				params.gravity = Gravity.RIGHT;
				// добавляем на экран
				subMenuContainer.addView(fab, params);
			}
		}
	}

	/**
	 * Triggers a full refresh, so both containers are rebuilt and URL icons load again with this
	 * loader.
	 */
	public void setPicasso(Picasso imageLoader)
	{
		this.imageLoader = imageLoader;

		refresh();
	}

	/**
	 * The main button reads this item only when it is built and when an expand rotation ends, so
	 * the refresh is what applies its colour at once.
	 */
	public void setMenuItemToMenuButton(FloatingActionMenuItem menuItem)
	{
		this.menuItemForMainButton = menuItem;

		// перед обновлением с кнопки значка
		// убираем старый объект кнопки
		refresh();
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	/**
	 * Методы, доступные вне класса
	 */

	public void setMenuItems(ArrayList<FloatingActionMenuItem> menuItems)
	{
		// The list is kept by reference; later changes to it show only after the next rebuild.
		this.menuItems = menuItems;

		// когда устанавливаем пункты меню,
		// обновляем значения на экране
		rebuildSubMenu();
	}

	/**
	 * Показываем основную кнопку
	 * (снизу вверх с анимацией)
	 */
	public void showMainButton()
	{
		if(showAnimating) return;

		// Posting to a Handler on the calling thread's looper starts the animator on a later pass
		// of its message loop, not inside this call.
		Handler handler = new Handler();

		handler.post(new Runnable() {
			@Override
			public void run() {

				// Animating back to translationY 0 returns the button to its laid-out place,
				// undoing hideMainButton.
				ObjectAnimator objectAnimator =
						ObjectAnimator.ofFloat(mainButton, "translationY", 0);

				objectAnimator.setDuration(300);

				objectAnimator.addListener(new Animator.AnimatorListener() {
					public void onAnimationStart(Animator animation) {
						showAnimating = true;
					}

					public void onAnimationRepeat(Animator animation) {
					}

					public void onAnimationEnd(Animator animation) {
						showAnimating = false;
					}

					public void onAnimationCancel(Animator animation) {
						showAnimating = false;
					}
				});

				objectAnimator.start();
			}
		});
	}

	/**
	 * Скрываем основную кнопку
	 * (сверху вниз с анимацией)
	 */
	public void hideMainButton()
	{
		if(hideAnimating) return;

		Handler handler = new Handler();

		handler.post(new Runnable() {
			@Override
			public void run() {

				// Pushes the button down by its own height plus 50 dp: for a 56 dp button at
				// density 3, 168 + 150 = 318 px.
				int translateY = (int) (mainButton.getHeight() + ViewUtils.dpToPx(getContext(), 50));

				ObjectAnimator objectAnimator =
						ObjectAnimator.ofFloat(mainButton, "translationY", translateY);

				objectAnimator.setDuration(300);

				objectAnimator.addListener(new Animator.AnimatorListener() {
					public void onAnimationStart(Animator animation) {
						hideAnimating = true;
					}

					public void onAnimationRepeat(Animator animation) {
					}

					public void onAnimationEnd(Animator animation) {
						hideAnimating = false;
					}

					public void onAnimationCancel(Animator animation) {
						hideAnimating = false;
					}
				});

				objectAnimator.start();
			}
		});
	}

	/**
	 * Показыавем дополнительное меню
	 * (круги раздвигаются)
	 */
	public void expand()
	{
		// Does nothing when already open, so repeated calls never restart the animations.
		if(!expanded)
		{
			expanded = true;
			animateMainButtonRotation(true, OPEN_ANIMATION_DURATION);
			animateMenuButtonsIn(OPEN_ANIMATION_DURATION);

			// The overlay covers the whole menu layout; setting a click listener makes the layout
			// clickable, so taps on it close the menu instead of reaching views below.
			setBackgroundColor(overlayColor);
			setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					toggle();
				}
			});
		}
	}

	/**
	 * Пытаемся привести основную кнопку в
	 * изначальное положение
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public void collapseWithoutAnimation()
	{
		// Same steps as collapse but with zero durations, so the mini buttons hide and the
		// rotation resets at once.
		if(expanded)
		{
			expanded = false;
			animateMainButtonRotation(false, 0);
			animateMenuButtonsOut(0);
			setBackgroundColor(Color.TRANSPARENT);

			// hasOnClickListeners needs API 15; setClickable(false) stops the layout taking taps
			// once the overlay is gone, while the listener itself stays attached.
			if(ViewUtils.getSdkVersion() >= 15){
				if(hasOnClickListeners()){
					setClickable(false);
				}
			}else{
				setClickable(false);
			}
		}
	}

	/**
	 * Переключает меню:
	 * если открыто, скрываем,
	 * если закрыто, показываем
	 */
	public void toggle()
	{
		if(expanded)
		{
			collapse();
		}
		else
		{
			expand();
		}
	}

	/**
	 * Скрываем дополнительное меню
	 * (см expand)
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public void collapse()
	{
		if(expanded)
		{
			expanded = false;
			// The main button rotates back over 200 ms while the mini buttons shrink in 100 ms.
			animateMainButtonRotation(false, OPEN_ANIMATION_DURATION);
			animateMenuButtonsOut(CLOSE_ANIMATION_DURATION);

			setBackgroundColor(Color.TRANSPARENT);

			if(ViewUtils.getSdkVersion() >= 15){
				if(hasOnClickListeners()){
					setClickable(false);
				}
			}else{
				setClickable(false);
			}

		}
	}

	/**
	 * анимация поворота основной кнопки
	 * @param expanding
	 * @param duration
	 */
	private void animateMainButtonRotation(boolean expanding, int duration)
	{
		PropertyValuesHolder pvhRotation;

		if(expanding)
		{
			// The start angle is set first, so each run covers the full 135 degrees from a known
			// position.
			mainButton.getButton().setRotation(0.0f);
			pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION, ROTATION_ANGLE);
		}
		else
		{
			mainButton.getButton().setRotation(ROTATION_ANGLE);
			pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
		}

		// Only the inner button rotates, leaving the title card still.
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mainButton.getButton(), pvhRotation);
		setupRotationListener(animator, expanding, duration);
		animator.start();
	}

	private void animateMenuButtonsIn(int duration)
	{
		final int size = menuButtons.size();
		for(int i = size - 1; i >= 0; i--)
		{
			// Runs from the last button to the first with a delay growing by 40 ms per step: with
			// 3 buttons, i=2 waits 40 ms, i=1 80 ms and i=0 120 ms, so the button nearest the main
			// button appears first.
			showMenuButton(menuButtons.get(i), duration, (size - i)*DEFAULT_ANIMATION_DURATION/5);
		}
	}

	private void showMenuButton(FloatingActionMenuButton menuButton, int duration, int bias)
	{
		menuButton.getTitleView().startAnimation(createExpandAnimation(duration, bias));
		menuButton.getButton().startAnimation(createExpandAnimation(duration, bias));
		// Visible at once; the start offset delays only the scale and fade.
		menuButton.setVisibility(VISIBLE);
	}

	/**
	 * Анимации кнопок с подсказками
	 * @param duration
	 * @return
	 */
	private AnimationSet createExpandAnimation(int duration, int bias)
	{
		AnimationSet animationSet = new AnimationSet(true);

		// Grows from nothing to full size around the view's own centre (pivot 0.5, 0.5).
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, .5f,
				Animation.RELATIVE_TO_SELF, .5f);
		scaleAnimation.setDuration(duration);
		scaleAnimation.setInterpolator(new LinearInterpolator());
		animationSet.addAnimation(scaleAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(duration);
		alphaAnimation.setInterpolator(new AccelerateInterpolator());
		animationSet.addAnimation(alphaAnimation);

		animationSet.setStartOffset(bias);
		// Without fill after, the view returns to its normal full-size, opaque state when the
		// animation ends.
		animationSet.setFillAfter(false);

		return animationSet;
	}

	private void animateMenuButtonsOut(int duration)
	{
		final int size = menuButtons.size();
		for(int i = size - 1; i >= 0; i--)
		{
			hideMenuButton(menuButtons.get(i), duration);
		}
	}

	private void hideMenuButton(FloatingActionMenuButton menuButton, int duration)
	{
		menuButton.getButton().startAnimation(createCollapseAnimation(duration));
		menuButton.getTitleView().startAnimation(createCollapseAnimation(duration));
		menuButton.setVisibility(GONE);
	}

	/**
	 * Анимация скрытия подписей кнопок
	 * @param duration
	 * @return
	 */
	private AnimationSet createCollapseAnimation(int duration)
	{
		AnimationSet animationSet = new AnimationSet(true);

		// Shrinks from 70% to nothing while fading, with no start offset, so all mini buttons
		// close together.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.7f, 0f, 0.7f, 0f, Animation.RELATIVE_TO_SELF, .5f,
				Animation.RELATIVE_TO_SELF, .5f);
		scaleAnimation.setDuration(duration);
		scaleAnimation.setInterpolator(new LinearInterpolator());
		animationSet.addAnimation(scaleAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
		alphaAnimation.setDuration(duration);
		alphaAnimation.setInterpolator(new AccelerateInterpolator());
		animationSet.addAnimation(alphaAnimation);

		animationSet.setFillAfter(false);

		return animationSet;
	}

	/**
	 * @param animator
	 * @param expanding
	 * @param duration
	 */
	private void setupRotationListener(ObjectAnimator animator, final boolean expanding, int duration)
	{
		animator
				.setDuration(duration)
				.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
						// On collapse the main title is hidden as soon as the rotation starts.
						if(!expanding)
						{
							mainButton.getTitleView().setVisibility(View.GONE);
						}
					}

					@Override
					public void onAnimationEnd(Animator animation) {

						if(expanding) {

							// Only with an item set for the main button does the icon settle
							// unrotated and a title appear; otherwise the add icon stays turned at
							// 135 degrees.
							if(menuItemForMainButton != null && menuItemForMainButton.getIconType() != null) {

								// сразу после остановки анимации вращение
								// значка надо привести к неперевернутому
								// положению
								mainButton.getButton().setRotation(0.0f);

								// при открытии меню устанавливаем значок
								// пункта, заданного для основной кнопки
								if(menuItemForMainButton.getIconType() == FloatingActionMenuItem.IconType.RES_ID) {
									// Only RES_ID items change the icon here; other types keep the
									// current icon, now shown upright.
									mainButton.setIconDrawable(menuItemForMainButton.getIconResId());
								}

								// если меню всё ещё открыто,
								// выводим заголовок, иначе нет
								if(FloatingActionMenu.this.expanded)
								{
									mainButton.getTitleView().setVisibility(View.VISIBLE);
									mainButton.setTitle(menuItemForMainButton.getTitle());
								}
							} else {
								mainButton.getTitleView().setVisibility(View.GONE);
							}
						} else {
							// если закрываем, ставим на место крестик
							Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_add_white_48dp);
							mainButton.setIconDrawable(drawable);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}
				});
	}
}
