/*
 * TextView that always reports itself focused and passes only focus gains, not losses, on to
 * TextView. TextView therefore keeps treating it as focused after focus moves elsewhere.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * Helper class to change the default focus type of a TextView 
 */
public class ScrollingTextView extends TextView 
{
  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) 
  {
    super(context, attrs, defStyle);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) 
  {
    super(context, attrs);
  }

  public ScrollingTextView(Context context) 
  {
    super(context);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, 
      Rect previouslyFocusedRect)
  {
    // A focus loss is not passed to super, so TextView keeps its focused state.
    if(focused)
    {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused)
  {
    // Losing window focus is likewise swallowed.
    if(focused)
    {
      super.onWindowFocusChanged(focused);
    }
  }

  @Override
  public boolean isFocused()
  {
    // Always true, whatever the real focus state.
    return true;
  }
}
