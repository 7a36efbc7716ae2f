/*
 * Holds the data for one menu entry: a tag, JSON extras, title, background colour, scale type and
 * one icon source. Each constructor fixes iconType by the type of its icon argument, RES_ID, URL,
 * FILE or DRAWABLE, and sets only that icon field, leaving the others at 0 or null. The menu picks
 * the icon by iconType and treats a background colour of -1 as none; there are no setters, so an
 * item does not change once built.
 */
package com.allara.teamwork.floatingactionmenu.library;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

import org.json.JSONObject;

/**
 * Информация о пункте меню
 */
public class FloatingActionMenuItem
{
	// метка пункта меню
	private String tag;

	// дополнительная информация
	private JSONObject extras;

	// изображение пункта меню (иконка)
	public enum IconType {RES_ID, URL, FILE, DRAWABLE};
	/**
	 * Set by every constructor, so it is never null for items built here.
	 */
	private IconType iconType;
	private int iconResId;
	private String iconUrl;
	private File iconFile;
	private Drawable iconDrawable;

	// заголовок
	private String title;

	/**
	 * -1 tells the menu to leave the button's colour as inflated.
	 */
	private int backgroundColor;

	/**
	 * Null leaves the button's scale type as inflated.
	 */
	private ImageView.ScaleType scaleType;

	public FloatingActionMenuItem(String tag, JSONObject extras,
					String title, int iconResId, int backgroundColor, ImageView.ScaleType scaleType)
	{
		this.tag = tag;
		this.extras = extras;

		this.title = title;

		this.iconType = IconType.RES_ID;
		this.iconResId = iconResId;

		this.backgroundColor = backgroundColor;

		this.scaleType = scaleType;
	}

	public FloatingActionMenuItem(String tag, JSONObject extras,
					String title, String iconUrl, int backgroundColor, ImageView.ScaleType scaleType)
	{
		this.tag = tag;
		this.extras = extras;

		this.title = title;

		this.iconType = IconType.URL;
		this.iconUrl = iconUrl;

		this.backgroundColor = backgroundColor;

		this.scaleType = scaleType;
	}

	public FloatingActionMenuItem(String tag, JSONObject extras,
					String title, File iconFile, int backgroundColor, ImageView.ScaleType scaleType)
	{
		this.tag = tag;
		this.extras = extras;

		this.title = title;

		this.iconType = IconType.FILE;
		this.iconFile = iconFile;

		this.backgroundColor = backgroundColor;

		this.scaleType = scaleType;
	}

	public FloatingActionMenuItem(String tag, JSONObject extras,
					String title, Drawable iconDrawable, int backgroundColor, ImageView.ScaleType scaleType)
	{
		this.tag = tag;
		this.extras = extras;

		this.title = title;

		this.iconType = IconType.DRAWABLE;
		this.iconDrawable = iconDrawable;

		this.backgroundColor = backgroundColor;

		this.scaleType = scaleType;
	}

	public String getTag() {
		return tag;
	}

	public JSONObject getExtras() {
		return extras;
	}

	public String getTitle() {
		return title;
	}

	public IconType getIconType() {
		return iconType;
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public File getIconFile() {
		return iconFile;
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public ImageView.ScaleType getScaleType() {
		return scaleType;
	}
}
