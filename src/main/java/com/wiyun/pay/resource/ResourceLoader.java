package com.wiyun.pay.resource;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.StateSet;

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
	 * The image at the given density; a name with no image gives a placeholder with the name as its
	 * word, and no name an empty drawable.
	 */
	private Drawable load(String name, int density) {
		if (name == null) {
			return new ColorDrawable(Color.TRANSPARENT);
		}
		// A relative name, resolved in this class's package on the classpath.
		InputStream in = ResourceLoader.class.getResourceAsStream(name + ".png");
		if (in == null) {
			// sized as a 120x48 button image at that density would be
			int screen = activity.getResources().getDisplayMetrics().densityDpi;
			// For example, a 320 dpi screen gives 240x96 at medium density and 160x64 at high.
			// Integer division drops any fraction.
			int w = 120 * screen / density, h = 48 * screen / density;
			StateListDrawable d = new StateListDrawable();
			// The pressed state goes first, since a StateListDrawable takes the first entry that
			// matches and the wildcard matches everything.
			d.addState(new int[] { android.R.attr.state_pressed }, new Placeholder(name, 0xFF1B5E20, w, h));
			d.addState(StateSet.WILD_CARD, new Placeholder(name, 0xFF2E7D32, w, h));
			return d;
		}
		try {
			Bitmap bm = BitmapFactory.decodeStream(in);
			// This is the density the art was drawn for, so BitmapDrawable scales it to the
			// screen.
			bm.setDensity(density);
			return new BitmapDrawable(activity.getResources(), bm);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Missing art: a solid rectangle in one colour with a word in white across it.
	 */
	private static class Placeholder extends Drawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final String word;
		private final int color, width, height;
		private int alpha = 255;

		Placeholder(String word, int color, int width, int height) {
			this.word = word;
			this.color = color;
			this.width = width;
			this.height = height;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			paint.setColor(color);
			// Set after setColor, which replaces the alpha with the colour's own.
			paint.setAlpha(alpha);
			canvas.drawRect(b, paint);
			paint.setColor(Color.WHITE);
			paint.setAlpha(alpha);
			paint.setTextAlign(Paint.Align.CENTER);
			// 0.4 of the height, smaller where the word would not fit across
			paint.setTextSize(b.height() * .4f);
			float textWidth = paint.measureText(word);
			if (textWidth > b.width() * .9f) {
				// Text width scales with size. A width of 240 allows 216, so a word measuring 300
				// at size 38.4 drops to 27.648.
				paint.setTextSize(paint.getTextSize() * b.width() * .9f / textWidth);
			}
			// Shifting the baseline by half of ascent plus descent centres the glyphs vertically.
			canvas.drawText(word, b.exactCenterX(), b.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
		}

		@Override
		public int getIntrinsicWidth() {
			return width;
		}

		@Override
		public int getIntrinsicHeight() {
			return height;
		}

		@Override
		public void setAlpha(int alpha) {
			this.alpha = alpha;
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
			paint.setColorFilter(filter);
		}

		@Override
		public int getOpacity() {
			// Both placeholder colours are opaque, so only a lowered alpha makes it translucent.
			return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
		}
	}
}
