/*
 * Click listener that passes a click to the first child of a given ViewGroup that is not currently
 * shown, scanning in child order and skipping the view that was clicked.
 */
package app.ixvovia.next;

import android.view.View;
import android.view.ViewGroup;

class HiddenSiblingClickListener implements View.OnClickListener {
                final ViewGroup group;
                HiddenSiblingClickListener(ViewGroup group) { this.group = group; }
                @Override public void onClick(View view) {
                    // forward the click to the first hidden sibling other than the clicked view
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View child = group.getChildAt(i);
                        // isShown is false when the child or any ancestor is not visible. If no
                        // child qualifies, the click is dropped.
                        if (child != view && !child.isShown()) { child.performClick(); return; }
                    }
                }
            }
