package com.drabevik.hydra.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Base for full-screen views; the context must be a MainActivity, since the constructor and
 * helpers cast it.
 */
public abstract class ViewBase extends RelativeLayout implements View.OnClickListener {
	protected float density;
	/**
	 * Starts paused; resume() has to be called before the view counts as active.
	 */
	private boolean isPaused = true;
	
	public ViewBase(Context c) {
		super(c);
		// This cast throws unless the context is a MainActivity.
		density = ((MainActivity)c).getDensity();
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT
		);
		setLayoutParams(rllp);
	}

	/**
	 * Empty click handler by default
	 */
	public void onClick(View v) {
	}

	/**
	 * Returns whether the current view deals with a 'back-action' or not
	 * @return boolean
	 */
	public boolean handleBackButton() {
		return false;
	}

	/**
	 * Returns whether the current view deals with a 'volume-button-action' or not
	 * @return boolean
	 */
	public boolean handleVolumeButton() {
		return false;
	}
	
	/**
	 * Routine for view when final back action is performed
	 * @return true app should finish
	 */
	public boolean doViewRelease() {
		return true;
	}
	
	/**
	 * Clears the pause state
	 */
	public void resume() {
		isPaused = false;
	}
	
	/**
	 * Let view know the in-page-animation has finished
	 */
	public void enterAnimationFinished() {
	}

	/**
	 * Call for view to handle view relevant pausing
	 */
	public void pause() {
		isPaused = true;
	}
	
	/**
	 * Returns the current pause state
	 */
	public boolean isPaused() {
		return isPaused;
	}
	
	public void release() {
	}
	
	public float getDensity() {
		return density;
	}
	
	public int playSound(int id, boolean noVolSetting, boolean stopLast) {
		// Returns whatever MainActivity.playSound returns.
		return getActivity().playSound(id, noVolSetting, stopLast);
	}
	
	public void stopSound(int id) {
		getActivity().stopSound(id);
	}
	
	protected MainActivity getActivity() {
		return (MainActivity)getContext();
	}
	
	protected SQLiteDatabase getDB() {
		return getActivity().getDB();
	}
	
	public void loadView(Class<?> viewClass, boolean necessary, boolean onX, boolean backAnimation) {
		// Switches views through MainActivity.loadView.
		getActivity().loadView(viewClass, necessary, onX, backAnimation);
	}
}
