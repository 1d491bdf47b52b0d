/*
 * Fills the four views of a ViewHolderChat from a chat row's view: the received-message text and
 * box, and the sent-message text and box. Each lookup fails if the id is missing or the view has
 * another type. unbind nulls all four fields and then the target, so calling it twice throws
 * instead of clearing again.
 */
package com.draroria.remonrtc;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity$ViewHolderChat_ViewBinding<T extends MainActivity.ViewHolderChat> implements Unbinder {
  protected T target;

  @UiThread
  public MainActivity$ViewHolderChat_ViewBinding(T target, View source) {
    this.target = target;

    target.tvReceiveMsg = Utils.findRequiredViewAsType(source, R.id.tvReceiveMsg, "field 'tvReceiveMsg'", TextView.class);
    target.llReceiveMsg = Utils.findRequiredViewAsType(source, R.id.llReceiveMsg, "field 'llReceiveMsg'", LinearLayout.class);
    target.tvSendMsg = Utils.findRequiredViewAsType(source, R.id.tvSendMsg, "field 'tvSendMsg'", TextView.class);
    target.llSendMsg = Utils.findRequiredViewAsType(source, R.id.llSendMsg, "field 'llSendMsg'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Reached on a second unbind, since the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvReceiveMsg = null;
    target.llReceiveMsg = null;
    target.tvSendMsg = null;
    target.llSendMsg = null;

    this.target = null;
  }
}
