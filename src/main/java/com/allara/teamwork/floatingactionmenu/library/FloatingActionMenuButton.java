/*
 * Wraps a FloatingActionButton and a title card in a LinearLayout inflated from one of two layouts
 * chosen by fabType; setFabType inflates again only when the type changes, replacing the child
 * views that the setters write to. Icons come from a Drawable, a resource id, a ready Bitmap or a
 * URL loaded with Picasso, and each way of setting one clears the other stored form, so one icon
 * source is held at a time. Taps on the layout are forwarded to the OnItemClickListener if one is
 * set.
 */
package com.allara.teamwork.floatingactionmenu.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.allara.teamwork.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * При каждом обновлении меню строятся кнопки
 * с заданными параметрами
 */
public class FloatingActionMenuButton extends LinearLayout
{
	public static final int TYPE_NORMAL = 0; // отображение кружка
	public static final int TYPE_MINI = 1;

	private static final int TRANSPARENT_COLOR = Color.parseColor("#00000000");

	/**
	 * Source-only marker for type parameters; it lists no allowed values itself.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface FabType {
	}

	/**
	 * Starts at 0, equal to TYPE_NORMAL, so a new button is normal size until setFabType changes
	 * it.
	 */
	private int fabType;

	private CardView titleCardView;
	private AppCompatTextView titleTextView;
	private FloatingActionButton fabButton;

	private String title;
	private Drawable iconDrawable;
	private Bitmap iconBitmap;
	/**
	 * Tint reapplied when a URL icon arrives; starts transparent and follows
	 * setFabBackgroundColor.
	 */
	private int backgroundColor;

	/**
	 * Pixel sizes at the device density, used as the target square for loaded URL icons.
	 */
	public final int normalSize; // 56dp
	public final int miniSize; // 40dp

	public interface OnItemClickListener
	{
		public void onClick();
	}

	private OnItemClickListener onItemClickListener;

	public FloatingActionMenuButton(Context context) {
		this(context, null);
	}

	public FloatingActionMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.normalSize = (int) ViewUtils.dpToPx(getContext(), 56);
		this.miniSize = (int) ViewUtils.dpToPx(getContext(), 40);
		this.backgroundColor = TRANSPARENT_COLOR;
		initView();
	}

	public FloatingActionMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.normalSize = (int) ViewUtils.dpToPx(getContext(), 56);
		this.miniSize = (int) ViewUtils.dpToPx(getContext(), 40);
		this.backgroundColor = TRANSPARENT_COLOR;
		initView();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FloatingActionMenuButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.normalSize = (int) ViewUtils.dpToPx(getContext(), 56);
		this.miniSize = (int) ViewUtils.dpToPx(getContext(), 40);
		this.backgroundColor = TRANSPARENT_COLOR;
		initView();
	}

	private void initView()
	{
		// строим layout
		// по выбранному типу
		rebuildLayout();

		// The item listener is read on each tap, so it can be set or changed after construction.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onItemClickListener != null)
				{
					onItemClickListener.onClick();
				}
			}
		});
	}

	/**
	 * Рекомендуется вызывать после установки нового типа
	 */
	public void rebuildLayout()
	{
		// Old children go first so only one inflated layout exists; the fields below then point at
		// new views, and an earlier title, icon or colour is not applied to them again.
		removeAllViews();

		if(fabType != TYPE_MINI)
		{
			inflate(getContext(), R.layout.fabsizenormal, this);
		}
		else
		{
			inflate(getContext(), R.layout.fabsizemini, this);
		}

		titleCardView = findViewById(R.id.fab_cardview);
		titleTextView = findViewById(R.id.fab_title);
		fabButton = findViewById(R.id.fab_menu_item);

		// Padding is changed only below API 21; newer versions keep the inflated layout's own
		// padding.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			int paddingTop = (int) ViewUtils.dpToPx(getContext(), -15);
			int paddingLeft = (int) ViewUtils.dpToPx(getContext(), 10);
			int paddingRight, paddingBottom;
			if(fabType == TYPE_NORMAL) {

				paddingBottom = (int) ViewUtils.dpToPx(getContext(), -15);
				paddingRight = (int) ViewUtils.dpToPx(getContext(), -10);

			}
			else
			{
				paddingBottom = (int) ViewUtils.dpToPx(getContext(), -20);
				paddingRight = (int) ViewUtils.dpToPx(getContext(), -11);
			}

			setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	public FloatingActionButton getButton()
	{
		return fabButton;
	}

	public CardView getTitleView() {
		return titleCardView;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Устанавливает заголовок
	 * @param title
     */
	public void setTitle(String title)
	{
		this.title = title;

		titleTextView.setText(this.title);
	}

	private int getFabType() {
		return fabType;
	}

	/**
	 * Перестраивает layout при изменении параметра
	 * @param fabType
	 */
	public void setFabType(@FabType int fabType)
	{
		// Passing the current type does nothing, so no views are replaced and earlier setters stay
		// in effect.
		if(this.fabType != fabType)
		{
			this.fabType = fabType;

			// не забываем перерисовать разметку
			rebuildLayout();
		}
	}

	public Bitmap getIconBitmap() {
		return iconBitmap;
	}

	/**
	 * Устанавливает значок иконкой кнопки
	 * только если отличается от устанавливаемого
	 * @param iconBitmap
     */
	public void setIconBitmap(@NonNull Bitmap iconBitmap)
	{
		// Compared by reference, so passing the same Bitmap object again is ignored.
		if(this.iconBitmap != iconBitmap)
		{
			this.iconBitmap = iconBitmap;
			this.iconDrawable = null; // сбрасываем иконку Drawable
			fabButton.setImageBitmap(this.iconBitmap);
		}
	}

	public void setIconBitmap(final String iconUrl, final Picasso imageLoader)
	{
		// The load starts from a runnable posted to the calling thread's looper, after this call
		// returns.
		Handler handler = new Handler();

		handler.post(new Runnable() {
			@Override
			public void run() {

				if(imageLoader != null) {

					imageLoader
							.load(iconUrl)
							.into(iconLoadCallback);

				}
				else
				{
					// загрузчик не передан, берем его по контексту
					Picasso.get()
							.load(iconUrl)
							.into(iconLoadCallback);
				}
			}
		});
	}

	/**
	 * Kept in a field because Picasso holds targets only weakly, so a local target could be
	 * collected before the load finishes.
	 */
	private Target iconLoadCallback = new Target() {
		@Override
		public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom)
		{
			// если подгрузилось, то иконка будет маленькая
			fabButton.setScaleType(ImageView.ScaleType.CENTER);

			// Tint is reapplied from the stored colour, so a colour set while the load was pending
			// is kept.
			fabButton.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));

			int size = normalSize;

			if(FloatingActionMenuButton.this.fabType == TYPE_MINI){
				size = miniSize;
			}

			// получаем округлый bitmap
			iconBitmap = ViewUtils.scaleBitmap(ViewUtils.cropToCircle(bitmap), size, size);
			// сбрасываем Drawable
			iconDrawable = null;

			fabButton.setImageBitmap(iconBitmap);
		}
		@Override
		public void onPrepareLoad(Drawable drawable)
		{
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable)
		{
		}
	};

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	/**
	 * Устанавливает значок иконкой кнопки
	 * только если отличается от устанавливаемого
	 * @param iconDrawable
	 */
	public void setIconDrawable(Drawable iconDrawable)
	{
		// Null is ignored and leaves the current icon unchanged.
		if(iconDrawable == null) return;

		if(this.iconDrawable != iconDrawable)
		{
			this.iconBitmap = null;
			this.iconDrawable = iconDrawable;
			fabButton.setImageDrawable(this.iconDrawable);
		}
	}

	public void setIconDrawable(int iconResId)
	{
		setIconDrawable(ContextCompat.getDrawable(getContext(), iconResId));
	}

	public void setFabBackgroundColor(int backgroundColor)
	{
		// The colour is stored as well, so a later URL icon load keeps it as the tint.
		this.backgroundColor = backgroundColor;
		fabButton.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
	}

	public void setFabScaleType(ImageView.ScaleType scaleType)
	{
		fabButton.setScaleType(scaleType);
	}

	/**
	 * По нажатию на иконку
	 * @param onItemClickListener
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener){
		this.onItemClickListener = onItemClickListener;
	}
}
