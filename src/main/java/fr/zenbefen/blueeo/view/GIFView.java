/*
 * Plays an animated GIF drawable resource with android.graphics.Movie, looping it for as long as
 * the view keeps drawing. The resource comes from setGIFResource or the view's XML attribute, and
 * falls back to the loading drawable. Each change decodes the resource again and restarts the
 * clock.
 */
package fr.zenbefen.blueeo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import fr.zenbefen.R;

public class GIFView extends View {
	private int gifId;
	/**
	 * Uptime at which the current loop began; 0 means not started yet, and the next draw sets it.
	 */
	private long movieStart;
	private Movie mMovie;

	public GIFView(Context context) {
		super(context);
		initializeView();
	}

	public GIFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView();
		setAttrs(attrs);
	}

	public GIFView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		initializeView();
		setAttrs(attrs);
	}

	/**
	 * The constructors run this before setAttrs, so the default is decoded first and replaced if
	 * the attribute names a resource. An id of 0, including a failed name lookup, falls back to
	 * the loading drawable.
	 */
	private void initializeView() {
		if (gifId == 0)
			gifId = R.drawable.loading;
		InputStream is = getContext().getResources().openRawResource(gifId);
		try {
			mMovie = Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		movieStart = 0;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		super.onDraw(canvas);
		long now = SystemClock.uptimeMillis();

		// Setup mMovie start time
		if (movieStart == 0) {
			movieStart = now;
		}

		if (null != mMovie) {
			// Calculate relative time
			int relTime = (int) ((now - movieStart) % mMovie.duration());
			mMovie.setTime(relTime);
			mMovie.draw(canvas, this.getWidth() - mMovie.width(), this.getHeight() - mMovie.height());
			this.invalidate();
		}

	}

	public void setGIFResource(int resId) {
		this.gifId = resId;
		initializeView();
	}

	public int getGIFResource() {
		return this.gifId;
	}

	private void setAttrs(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GIFView, 0, 0);
			String src = a.getString(0);
			if (src != null) {
				Uri gifSource = Uri.parse(src);
				// Only the last path segment, minus ".gif", is kept and looked up as a drawable
				// name; a path ending in spinner.gif looks up "spinner".
				String uri = gifSource.getLastPathSegment().replace(".gif", "");
				setGIFResource(getResources().getIdentifier(uri, "drawable", getContext().getPackageName()));
			}
			a.recycle();
		}
	}
}
