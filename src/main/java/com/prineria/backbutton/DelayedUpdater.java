/*
 * Holds the latest pair of integers passed to schedule and hands them to the listener when the
 * timer's run callback fires. The pending values are read at fire time, so a later schedule
 * overwrites an earlier pair that has not been delivered yet. A null listener makes the callback
 * do nothing.
 */
package com.prineria.backbutton;

public class DelayedUpdater {
	public static interface UpdateListener {
		public void onUpdate(int first, int second);
	}
	private RepeatingTimer timer;
	private UpdateListener listener;
	/**
	 * Written by schedule after the timer is started and read by the timer callback.
	 */
	private int pendingFirst, pendingSecond;

	public DelayedUpdater(UpdateListener listener, int delayTimeMillis) {
		this.listener = listener;
		timer = new RepeatingTimer(4, delayTimeMillis, false) {
			public void run() {
				if (DelayedUpdater.this.listener != null) {
					DelayedUpdater.this.listener.onUpdate(pendingFirst, pendingSecond);
				}
			}
		};
	}

	public void start() {
		timer.stop();
	}

	public void cancel() {
		timer.stop();
	}

	/**
	 * Writes the timer's delay field directly and leaves its running state alone.
	 */
	public void setDelay(int delayTimeMillis) {
		timer.delayMillis = delayTimeMillis;
	}

	public void schedule(int first, int second) {
		timer.start();
		pendingFirst = first;
		pendingSecond = second;
	}
}
