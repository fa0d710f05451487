package com.wiyun.pay.resource;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the pages' images, PNGs named name + ".png", from the classpath beside this class.
 */
public class ResourceLoader {
	private final Activity activity;

	public ResourceLoader(Activity activity) {
		this.activity = activity;
	}

	public int parseColor(String color) {
		return Color.parseColor(color);
	}

	public Drawable loadDrawable(String name) {
		return load(name, DisplayMetrics.DENSITY_MEDIUM);
	}

	public Drawable loadHdpiDrawable(String name) {
		return load(name, DisplayMetrics.DENSITY_HIGH);
	}

	/**
	 * The image at the given density; a name with no image gives an empty drawable.
	 */
	private Drawable load(String name, int density) {
		InputStream in = name == null ? null : ResourceLoader.class.getResourceAsStream(name + ".png");
		if (in == null) {
			return new ColorDrawable(Color.TRANSPARENT);
		}
		try {
			Bitmap bm = BitmapFactory.decodeStream(in);
			bm.setDensity(density);
			return new BitmapDrawable(activity.getResources(), bm);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
