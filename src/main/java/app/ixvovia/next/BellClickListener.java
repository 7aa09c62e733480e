/*
 * Click listener that forwards every click to one stored view by calling performClick on it.
 */
package app.ixvovia.next;

import android.view.View;

class BellClickListener implements View.OnClickListener {
                final View bellView;

                BellClickListener(View bell) {
                    this.bellView = bell;
                }

                /**
                 * The clicked view is ignored, and the bell's own click handling runs instead.
                 */
                @Override public void onClick(View ignored) {
                    bellView.performClick();
                }
            }
