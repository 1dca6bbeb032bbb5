/*
 * Base for screens whose only job is to lead to one next activity; the constructor fixes the
 * layout, the target and whether the screen advances by itself. onCreate shows the layout and
 * hands the activity and its content view to NoahUtils. When movesOnItsOwn is set, onResume posts
 * moveNext after the loading_duration resource, onPause cancels it, and a lifted finger advances
 * at once. moveNext starts the target and finishes this activity, so subclasses may swap the
 * target before it runs.
 */
package com.lantatra.f4.ange.an;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lantatra.f4.ange.an.util.NoahUtils;

/**
 * 次の画面へ進むだけの画面の基底クラス。
 * movesOnItsOwnがtrueなら、一定時間後かタップで次の画面へ進む。
 */
public abstract class AbstractMoveNextActivity extends Activity {

	private final int layoutResId;
	/**
	 * Protected and non-final so a subclass can change the target in its own onCreate, before any
	 * moveNext can run.
	 */
	protected Class<? extends Activity> next;
	private final boolean movesOnItsOwn;

	private final Handler moveHandler = new Handler();
	private final Runnable moveNextAction = new Runnable() {
		@Override
		public void run() {
			moveNext();
		}
	};

	public AbstractMoveNextActivity(int layoutResId, Class<? extends Activity> next, boolean movesOnItsOwn) {
		this.layoutResId = layoutResId;
		this.next = next;
		this.movesOnItsOwn = movesOnItsOwn;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		NoahUtils.get().initialize(this, (ViewGroup) findViewById(android.R.id.content));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (movesOnItsOwn) {
			moveHandler.postDelayed(moveNextAction, getResources().getInteger(R.integer.loading_duration));
		}
	}

	@Override
	protected void onPause() {
		// Cancelling here keeps a pending timer from opening the next screen while this one is in
		// the background; onResume posts it again with the full delay.
		moveHandler.removeCallbacks(moveNextAction);
		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (movesOnItsOwn && event.getAction() == MotionEvent.ACTION_UP) {
			moveNext();
			return true;
		}
		return super.onTouchEvent(event);
	}

	protected void moveNext() {
		// After finish() this returns at once, so a timer, a touch or a listener firing later
		// cannot start the next activity a second time.
		if (isFinishing()) {
			return;
		}
		moveHandler.removeCallbacks(moveNextAction);
		startActivity(new Intent(this, next));
		finish();
	}
}
