/*
 * Declares two methods that each take the View to use as an empty view.
 */
package com.cyvolio.cloud.pull.internal;

import android.view.View;

public interface EmptyViewMethodAccessor
{
  public abstract void setEmptyView(View view);

  public abstract void setEmptyViewInternal(View view);
}
