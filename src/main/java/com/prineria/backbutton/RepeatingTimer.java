package com.prineria.backbutton;

import android.os.Handler;
import android.os.Message;

/**
 * A timer triggered by Android message handler. Subclass and override run().
 */
public abstract class RepeatingTimer implements Runnable {
  private TimerHandler handler;
  private int messageWhat;
  public int delayMillis;
  public boolean running;
  public boolean repeating;

  /**
   * Creates an instance with given parameters.
   * @param messageWhat An identifier for this timer instance.
   * @param delayMillis The delay in milliseconds in which this timer is executed.
   * @param repeating Whether the timer should go forever or stop after once execution.
   */
  public RepeatingTimer(int messageWhat, int delayMillis, boolean repeating) {
    this.messageWhat = messageWhat;
    this.delayMillis = delayMillis;
    this.repeating = repeating;
    // The no-argument Handler binds to the Looper of the constructing thread. Instances must
    // therefore be created on a thread that has a Looper.
    handler = new TimerHandler();
  }

  /**
   * Starts this timing, if not currently running.
   */
  public void start() {
    if (!running) {
      running = true;
      // Just for safe
      handler.removeMessages(messageWhat);
      handler.sendEmptyMessageDelayed(messageWhat, delayMillis);
    }
  }

  /**
   * Stops this timing, if currently running.
   */
  public void stop() {
    if (running) {
      running = false;
      handler.removeMessages(messageWhat);
    }
  }

  @Override
  public abstract void run();

  private class TimerHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == messageWhat) {
        // run() is called before rescheduling, so calling stop() inside run() ends the repetition.
        // A one-shot timer is marked not running after its single run.
        RepeatingTimer.this.run();
        if (repeating && running) sendEmptyMessageDelayed(messageWhat, delayMillis);
        else running = false;
      }
    }
  }
}
