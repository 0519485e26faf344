/*
 * A TextView that reports itself as focused at all times, so that marquee scrolling, which
 * TextView runs for a focused view, keeps going after real focus moves elsewhere.
 */
package com.BrideFen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

// Always reports focus so that marquee text keeps scrolling.
public class ScrollingTextView extends TextView {

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context) {
    super(context);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction,
      Rect previouslyFocusedRect) {
    // Focus-loss events are not passed to the superclass, so it never reacts to losing focus.
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    if (focused) {
      super.onWindowFocusChanged(focused);
    }
  }

  @Override
  public boolean isFocused() {
    return true;
  }
}
