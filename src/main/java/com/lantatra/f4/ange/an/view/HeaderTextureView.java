/*
 * Draws a status header onto a TextureView from a background thread that redraws about every 100
 * ms while its surface exists. setProperties parses a JSON string into fields that the render loop
 * reads on each frame: names, SP/BP/EX gauges, level, and an exceeds state with its deadline. The
 * circle icon comes from a cached file when one exists; otherwise an AsyncTask fetches it and
 * passes the bitmap through circleBitmap, which the loop swaps in on its next frame. All drawing
 * uses a 640-unit-wide space that is scaled to the view's width.
 */
package com.lantatra.f4.ange.an.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.TextureView;

import com.lantatra.f4.ange.an.R;
import com.lantatra.f4.ange.an.util.Misc;
import com.lantatra.f4.ange.an.util.ThreadSafePaint;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HeaderTextureView extends TextureView implements TextureView.SurfaceTextureListener, Runnable {

	/**
	 * These drawables load during field initialization, before the constructor body runs and sets
	 * their bounds.
	 */
	private BitmapDrawable headerBase = (BitmapDrawable)getResources().getDrawable(R.drawable.head_base);
	private Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ThreadSafePaint paint = new ThreadSafePaint(basePaint);
	private ClipDrawable sp = (ClipDrawable)getResources().getDrawable(R.drawable.sp_clip);
	private ClipDrawable bp = (ClipDrawable)getResources().getDrawable(R.drawable.bp_clip);
	private ClipDrawable ex = (ClipDrawable)getResources().getDrawable(R.drawable.ex_clip);
	private LevelListDrawable exceeds = (LevelListDrawable)getResources().getDrawable(R.drawable.exceeds);
	private String circleName = "";
	private String userName = "";
	/**
	 * The maxima start at 1 because each frame divides by them to compute gauge levels.
	 */
	private int maxSP = 1;
	private int maxBP = 1;
	private int maxEX = 1;
	private int currentSP;
	private int currentBP;
	private int currentEX;
	private int currentLV = 1;
	private int exceedsStatus;
	private long exceedsMillis;
	private String iconName = "";
	/**
	 * This is the handoff slot: onPostExecute writes it on the main thread, and the render loop
	 * consumes and clears it.
	 */
	private volatile Bitmap circleBitmap = null;
	/**
	 * This holds the name of the icon being downloaded; it is copied into iconName only when the
	 * render loop installs the bitmap.
	 */
	private String circleBitmapIconName = "";
	private volatile BitmapDrawable circleIcon;

	private volatile Thread thread;

	public HeaderTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);

		headerBase.setBounds(0, 0, 640, 88);
		try {
			circleIcon = new BitmapDrawable(getResources(), context.getAssets().open("circle_icon.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		circleIcon.setBounds(0, 0, 116, 82);
		sp.setBounds(136, 49, 255, 65);
		bp.setBounds(136, 68, 255, 84);
		ex.setBounds(320, 66, 413, 80);
		exceeds.setBounds(430, 0, 630, 68);
		exceeds.setLevel(0);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// Assigning a new thread makes any older loop exit, because that loop's identity check
		// then fails.
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Clearing thread stops the loop at its next check, and returning true lets the view
		// release the SurfaceTexture.
		thread = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) { }

	@Override
	public void run() {
		// The loop ends once onSurfaceTextureDestroyed sets thread to null, or a thread started for a
		// new surface takes its place.
		while(thread == Thread.currentThread()) {

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Canvas canvas = lockCanvas();
			// lockCanvas returns null while the surface cannot be drawn on, so the loop skips this
			// tick.
			if (canvas == null) {
				continue;
			}
			// For example, a view width of 1280 gives a scale of 2, so the 640x88 header fills
			// 1280x176.
			float scale = getWidth() / 640f;
			canvas.scale(scale, scale);

			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			headerBase.draw(canvas);

			if (circleBitmap != null) {
				// The new icon is installed on the render thread, so the drawable is never swapped
				// in the middle of a frame.
				circleIcon = new BitmapDrawable(circleBitmap);
				circleIcon.setBounds(0, 0, 106, 82);
				circleBitmap = null;
				iconName = circleBitmapIconName;
			}
			circleIcon.draw(canvas);

			paint.setColor(Color.WHITE);
			paint.clearShadowLayer();
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(16);
			canvas.drawText("青蘭学園", 125, 20, paint.getPaint());
			canvas.drawText(circleName, 125, 40, paint.getPaint());
			paint.setTextSize(19);
			canvas.drawText(userName, 270, 40, paint.getPaint());
			// ClipDrawable levels run from 0 to 10000. For example, currentSP 30 with maxSP 120
			// gives 2500, which shows a quarter of the bar.
			sp.setLevel(10000 * currentSP / maxSP);
			sp.draw(canvas);
			bp.setLevel(10000 * currentBP / maxBP);
			bp.draw(canvas);
			// The long arithmetic keeps 10000 * currentEX from overflowing int once currentEX
			// passes about 214,748.
			ex.setLevel((int)(10000L * currentEX / maxEX));
			ex.draw(canvas);

			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTextSize(20);
			canvas.drawText(String.format("%d/%d", currentSP, maxSP), 252, 64, paint.getPaint());
			canvas.drawText(String.format("%d/%d", currentBP, maxBP), 252, 84, paint.getPaint());
			paint.setTextSize(22);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(String.format("%d", currentLV), 320, 82, paint.getPaint());
			paint.setTextSize(18);
			paint.setTextAlign(Paint.Align.RIGHT);
			// This shows the EX still needed, which is maxEX minus currentEX.
			canvas.drawText(String.format("%d", maxEX - currentEX), 410, 62, paint.getPaint());
			// exceedsStatus selects the LevelListDrawable image. Statuses below 2 also show a
			// countdown, white for 0 and yellow for 1.
			exceeds.setLevel(exceedsStatus);
			exceeds.draw(canvas);
			if (exceedsStatus < 2) {
				paint.setColor(exceedsStatus == 0 ? Color.WHITE : Color.rgb(253, 251, 0));
				paint.setShadowLayer(1, 1, 1, Color.BLACK);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(25);
				// This is the number of whole seconds left until exceedsMillis, clamped to 0 once
				// the deadline has passed.
				int sec = Math.max(0, (int)((exceedsMillis - System.currentTimeMillis()) / 1000));
				// The arguments are seconds, minutes and hours, evaluated left to right, and the
				// indices print them as hours:minutes:seconds. For example, sec 3725 gives 5, then
				// sec becomes 62, giving 2 and 1, which prints "01:02:05".
				canvas.drawText(String.format("%3$02d:%2$02d:%1$02d", sec % 60, (sec /= 60) % 60, sec / 60), 555, 54, paint.getPaint());
			}

			unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Missing keys fall back to an empty string or 0, except that the maxima fall back to 1. Input
	 * that is not a JSON object throws JSONException.
	 */
	public void setProperties(String json) throws JSONException {
		JSONObject prop = new JSONObject(json);
		circleName = prop.optString("circleName");
		userName = prop.optString("userName");
		currentSP = prop.optInt("currentSP");
		maxSP = prop.optInt("maxSP", 1);
		currentBP = prop.optInt("currentBP");
		maxBP = prop.optInt("maxBP", 1);
		currentEX = prop.optInt("currentEX");
		maxEX = prop.optInt("maxEX", 1);
		currentLV = prop.optInt("currentLV");
		exceedsStatus = prop.optInt("exceedsStatus");
		exceedsMillis = prop.optLong("exceedsMillis");
		String newIconName = prop.optString("iconName");
		// The icon is reloaded only when its name differs from the one currently shown.
		if (!newIconName.equals(iconName)) {
			File filesDir = getContext().getFilesDir();
			File imgDir = new File(filesDir, "img");
			File angeDir = new File(imgDir, "ange");
			// The cached file is the part of the name after the last "/ange", placed under
			// files/img/ange. For example, "a/ange/c/1.png" maps to files/img/ange/c/1.png.
			File circleFile = new File(angeDir, StringUtils.substringAfterLast(newIconName, "/ange"));
			if (circleFile.exists()) {
				iconName = newIconName;
				circleIcon = new BitmapDrawable(getResources(), circleFile.getAbsolutePath());
				circleIcon.setBounds(4, 0, 110, 82);
			}
			else {
				circleBitmapIconName = newIconName;
				downloadIcon(newIconName);
			}
		}
	}

	/**
	 * The null Uri.Builder argument is ignored, and the icon name is taken from the enclosing
	 * call.
	 */
	private void downloadIcon(final String newIconName) {
		AsyncTask<Uri.Builder, Void, Bitmap> asyncTask = new AsyncTask<Uri.Builder, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Uri.Builder... uriBuilders) {
				return Misc.getBitmap(newIconName);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if(bitmap != null) {
					// A null result leaves the current icon in place.
					circleBitmap = bitmap;
				}
			}
		};
		asyncTask.execute((Uri.Builder)null);
	}
}
