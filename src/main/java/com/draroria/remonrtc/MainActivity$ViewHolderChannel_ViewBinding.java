/*
 * Fills a ViewHolderChannel's name TextView and join Button by looking up their ids in a room
 * row's view, and fails if either view is missing or has the wrong type. unbind nulls both fields
 * and then the target, so the holder stops referencing views that have been released.
 */
package com.draroria.remonrtc;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity$ViewHolderChannel_ViewBinding<T extends MainActivity.ViewHolderChannel> implements Unbinder {
  protected T target;

  @UiThread
  public MainActivity$ViewHolderChannel_ViewBinding(T target, View source) {
    this.target = target;

    target.tvChannelItemName = Utils.findRequiredViewAsType(source, R.id.tvChannelItemName, "field 'tvChannelItemName'", TextView.class);
    target.btnChannelJoin = Utils.findRequiredViewAsType(source, R.id.btnChannelJoin, "field 'btnChannelJoin'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Reached on a second unbind, since the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvChannelItemName = null;
    target.btnChannelJoin = null;

    this.target = null;
  }
}
