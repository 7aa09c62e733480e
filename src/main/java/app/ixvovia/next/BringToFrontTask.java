/*
 * Runnable that brings the given TextView to the front of its parent, swallowing any error.
 */
package app.ixvovia.next;

import android.widget.TextView;

class BringToFrontTask implements Runnable {
  final TextView target;

  BringToFrontTask(TextView target) {
    this.target = target;
  }

  @Override
  public void run() {
    try {
      target.bringToFront();
    } catch (Throwable ignored) {
    }
  }
}
