/*
 * Plays the raw video resource "second" in videoView1 and goes to MainActivity when playback
 * completes or the video is touched. The base class's timed and tap moves are off here, so these
 * two listeners are the only way forward.
 */
package com.lantatra.f4.ange.an;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

/**
 * オープニングムービー。再生が終わるか、タップでメイン画面へ進む。
 */
public class OpeningMovieActivity extends AbstractMoveNextActivity {

	public OpeningMovieActivity() {
		super(R.layout.activity_movie, MainActivity.class, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView videoView = (VideoView) findViewById(R.id.videoView1);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				moveNext();
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch event advances, not only a lift; the isFinishing check in moveNext
				// keeps the later events of the same gesture, or a completion callback, from
				// starting MainActivity twice.
				moveNext();
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.second));
		videoView.start();
	}
}
