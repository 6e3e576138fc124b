package com.torlenex.usaspeedometer;

// A listener to tell an object that a task is finished.

public interface DoneListener {
	/**
	 * Called once the task has finished.
	 */
	public abstract void onDone();
}
