/*
 * Draws a footer of six button images and their badges into a TextureView from a background
 * thread, at about ten frames a second. setTouchedIndex and setProperties change its state from
 * other threads. The buttons sit side by side in a row 640 units wide and 88 high, and each frame
 * scales that row to the view's width. Buttons 1 to 5 take badge data from infoTexts and infoTypes
 * at index i - 1, and the gacha button shows an icon image instead of a text bubble. Icons come
 * from the app's files directory; if the file is not there, an AsyncTask downloads the bitmap and
 * the drawing thread picks it up.
 */
package com.lantatra.f4.ange.an.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.TextureView;

import com.lantatra.f4.ange.an.R;
import com.lantatra.f4.ange.an.util.Misc;
import com.lantatra.f4.ange.an.util.ThreadSafePaint;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * フッターの透過表示部を表すテクスチャビュー。
 */
public class FooterTextureView extends TextureView implements TextureView.SurfaceTextureListener, Runnable {
	private volatile Thread thread;
	private int[] drawableIds = {R.drawable.back
			, R.drawable.mypage
			, R.drawable.quest
			, R.drawable.gacha
			, R.drawable.progress
			, R.drawable.menu};
	/**
	 * Native widths of the six buttons, which sum to 640; the row is scaled from this total.
	 */
	private int[] imageWidth = {106, 107, 106, 106, 107, 108};
	private LevelListDrawable[] drawables = new LevelListDrawable[drawableIds.length];
	private GradientDrawable info;
	private int touchedIndex;
	final int gachaPopY = 70;
	final int gachaPopwidth = 70;
	final int gachaButtonIndex = 3;
	private Paint basePaint;
	private ThreadSafePaint paint;
	private String[] infoTexts;
	private int[] infoTypes;
	/**
	 * Running x position in native units; after the constructor and at the end of every frame it
	 * equals 640, which the next frame reads as the row width.
	 */
	private int offset;
	private String iconName;
	private volatile BitmapDrawable iconDrawable;
	private volatile Bitmap iconBitmap;
	private Bitmap freeIconBitmap;
	private Bitmap emptyIconBitmap;
	private String bitmapIconName;
	private int currentIconType;
	private Handler handler;

	/**
	 * Constructor.
	 */
	public FooterTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		info = (GradientDrawable)getResources().getDrawable(R.drawable.info);
		touchedIndex = -1;
		basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint = new ThreadSafePaint(basePaint);
		infoTexts = new String[drawableIds.length];
		infoTypes = new int[drawableIds.length];
		iconName = "";
		iconBitmap = null;
		freeIconBitmap = null;
		emptyIconBitmap = null;
		bitmapIconName = "";
		currentIconType = 0;

		this.setSurfaceTextureListener(this);

		for (int i = 0; i < drawableIds.length; i++) {
			drawables[i] = (LevelListDrawable)getResources().getDrawable(drawableIds[i]);
			drawables[i].setLevel(0);
			// Arguments are evaluated left to right, so left is the old offset and right the new
			// one, e.g. button 1 spans 106 to 213.
			drawables[i].setBounds(offset, 0, (offset += imageWidth[i]), 88);
			infoTexts[i] = "";
		}

		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(18);

		try {
			freeIconBitmap = BitmapFactory.decodeStream(getResources().getAssets().open("free.png"));
			emptyIconBitmap = BitmapFactory.decodeStream(getResources().getAssets().open("empty.png"));
			iconDrawable = new BitmapDrawable(emptyIconBitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}

		handler = new Handler();
	}

	/**
	 * テクスチャの取得が完了したので描画処理スレッドを開始する。
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * テクスチャの破棄
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Setting thread to null makes run() exit after its current frame; a thread started for a
		// later surface ends this one's loop too.
		thread = null;
		// Returning true lets the view release the SurfaceTexture itself.
		return true;
	}

	/**
	 * 描画処理スレッドの実行
	 */
	@Override
	public void run() {
		while (thread == Thread.currentThread()) {
			try {
				// The 100 ms pause caps drawing at about ten frames per second.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Canvas canvas = lockCanvas();
			// lockCanvas returns null when no surface is available, and that frame is skipped.
			if (canvas == null) {
				continue;
			}

			// E.g. a view 1280 px wide gives a ratio of 1280 / 640 = 2, so the 88-unit row is
			// drawn 176 px high.
			float ratio = (float)getWidth() / offset;

			canvas.scale(ratio, ratio);
			// Clearing to transparent each frame lets the areas not covered by images show what
			// lies behind the view.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			offset = 0;

			for (int i = 0; i < drawableIds.length; i++) {
				drawables[i].setLevel(i == touchedIndex ? 1 : 0);
				drawables[i].draw(canvas);

				if (i > 0) {
					final int infoIndex = i - 1;

					if (i == gachaButtonIndex) {
						final int width = imageWidth[gachaButtonIndex];

						// Type 0 shows the empty icon and type 2 the free icon, each rebuilt only
						// when the type changes. Type 1 wraps a downloaded bitmap once and then
						// clears it, so later frames reuse the same drawable. At i = 3 the offset
						// is 319, so the icon spans 319 to 425 and is 70 units high.
						if (infoTypes[infoIndex] == 0 && currentIconType != 0) {
							iconDrawable = new BitmapDrawable(emptyIconBitmap);
							iconDrawable.setBounds(offset, 0, offset + width, gachaPopY);
						} else if (infoTypes[infoIndex] == 1) {
							if (iconBitmap != null) {
								iconDrawable = new BitmapDrawable(iconBitmap);
								iconDrawable.setBounds(offset, 0, offset + width, gachaPopY);
								iconBitmap = null;
								iconName = bitmapIconName;
							}
						} else if (infoTypes[infoIndex] == 2 && currentIconType != 2) {
							iconDrawable = new BitmapDrawable(freeIconBitmap);
							iconDrawable.setBounds(offset, 0, offset + width, gachaPopY);
						}

						iconDrawable.draw(canvas);
						currentIconType = infoTypes[infoIndex];

					} else if (!infoTexts[infoIndex].isEmpty()) {
						// The bubble width follows the text: text 30 wide gives 14, a bubble from
						// offset+2 to offset+52 between y 4 and 40, and text centred at offset+27
						// on baseline 28; text 18 wide or less keeps the minimum width of 2.
						float widthf = Math.max(paint.measureText(infoTexts[infoIndex]) - 18, 0) + 2;

						info.setBounds(2 + offset, 4, (int)widthf + 38 + offset, 40);
						info.draw(canvas);

						final float x = 20 + widthf / 2 + offset;
						final float y = 28;

						canvas.drawText(infoTexts[infoIndex], x, y, paint.getPaint());
					}
				}

				offset += imageWidth[i];
			}

			unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * 押されているボタンをセット
	 */
	public void setTouchedIndex(int index) {
		// Highlights the button and, after 200 ms, posts a reset to -1 on the thread that built
		// the view.
		touchedIndex = index;
		Runnable resetTouchedIndex = new Runnable() {
			public void run() {
				touchedIndex = -1;
			}
		};

		handler.postDelayed(resetTouchedIndex, 200);
	}

	/**
	 * ツールチップ情報の項目・テキストなどをセット
	 *
	 * @param jsonData "touchedIndex" : 数値||"info" [{"type" : 数値||"text" : string},{},...]
	 */
	public void setProperties(String jsonData) throws JSONException {
		JSONObject data = new JSONObject(jsonData);

		touchedIndex = data.optInt("touchedIndex", -1);

		JSONArray info = data.optJSONArray("info");

		if (info != null) {
			// info[0] is skipped and info[i] fills slot i - 1, so at most seven entries are read;
			// e.g. a three-entry array fills slots 0 and 1 and leaves the rest as they were.
			final int infoLength = Math.min(info.length(), infoTexts.length + 1);

			for (int i = 1; i < infoLength; i++) {
				JSONObject infoData = info.getJSONObject(i);

				infoTexts[i - 1] = infoData.optString("text");
				infoTypes[i - 1] = infoData.optInt("type");
			}
		}

		// Slot 2 holds the gacha button's badge; type 2 uses the bundled free icon, so no file is
		// looked up for it.
		final String newIconName = infoTexts[2];
		final int newIconType = infoTypes[2];

		if (!newIconName.equals(iconName) && newIconType != 2) {
			// file
			File path = getContext().getFilesDir();
			File imgDir = new File(path, "img");
			File fileDir = new File(imgDir, "ange");
			// The part after the last "/ange" is resolved under files/img/ange, e.g.
			// "img/ange/g/x.png" becomes files/img/ange/g/x.png. A name without "/ange" resolves
			// to the directory itself, which isInsideDirectory rejects, so that icon is
			// downloaded.
			File iconFile = new File(fileDir, StringUtils.substringAfterLast(newIconName, "/ange"));
			if (iconFile.exists() && isInsideDirectory(fileDir, iconFile)) {
				iconName = newIconName;
				iconDrawable = new BitmapDrawable(getResources(), iconFile.getAbsolutePath());
				// the same place as the drawing thread gives the icon: over the gacha button
				iconDrawable.setBounds(drawables[gachaButtonIndex].getBounds().left, 0, drawables[gachaButtonIndex].getBounds().right, gachaPopY);
			} else {
				// 取得
				this.bitmapIconName = newIconName;
				// bitmapIconName records which name the pending bitmap belongs to; the drawing
				// thread copies it into iconName when it uses the bitmap.
				downloadIcon(newIconName);
			}
		}
	}

	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			// The trailing separator keeps a sibling such as "ange2" from matching, canonical
			// paths resolve "..", and any IOException counts as outside.
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private void downloadIcon(final String newIconName) {
		(new AsyncTask<Uri.Builder, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Uri.Builder... uriBuilders) {
				return Misc.getBitmap(newIconName);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// onPostExecute runs on the UI thread; a failed download leaves the previous icon
				// in place, and a new bitmap is shown only while the gacha type is 1.
				if (bitmap != null) {
					iconBitmap = bitmap;
				}
			}
		}).execute((Uri.Builder)null);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}
}
