/*
 * Binds MainActivity's view fields to the views of an inflated layout and later releases them. The
 * constructor looks up twenty ids under the given source view and assigns each typed result to the
 * matching field on the target. unbind clears those same fields and drops the stored target, so it
 * must come after the constructor and can succeed only once per instance.
 */
package com.draroria.remonrtc;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.draroria.sdk.PercentFrameLayout;
import com.draroria.sdk.core.SurfaceViewRenderer;

/**
 * The type parameter lets one binding class fill the fields of MainActivity or any subclass of it,
 * since the fields are written through the target type.
 */
public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  /**
   * Holds the activity from construction until unbind; a null value marks a binding that has
   * already been cleared, and unbind checks for it.
   */
  protected T target;

  @UiThread
  public MainActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType searches the source hierarchy for the id and throws
    // IllegalStateException naming the quoted field if the view is absent or of another class, so
    // no field here is left null after construction.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.navView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navView'", NavigationView.class);
    target.drawer_layout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer_layout'", DrawerLayout.class);
    target.localVideoView = Utils.findRequiredViewAsType(source, R.id.localVideoView, "field 'localVideoView'", SurfaceViewRenderer.class);
    target.localVideoLayout = Utils.findRequiredViewAsType(source, R.id.localVideoLayout, "field 'localVideoLayout'", PercentFrameLayout.class);
    target.remoteVideoView = Utils.findRequiredViewAsType(source, R.id.remoteVideoView, "field 'remoteVideoView'", SurfaceViewRenderer.class);
    target.remoteVideoLayout = Utils.findRequiredViewAsType(source, R.id.remoteVideoLayout, "field 'remoteVideoLayout'", PercentFrameLayout.class);
    target.tvChannelName = Utils.findRequiredViewAsType(source, R.id.tvChannelName, "field 'tvChannelName'", TextView.class);
    target.btnChat = Utils.findRequiredViewAsType(source, R.id.btnChat, "field 'btnChat'", ImageView.class);
    target.btnImg = Utils.findRequiredViewAsType(source, R.id.btnImg, "field 'btnImg'", ImageView.class);
    target.llBtnBox = Utils.findRequiredViewAsType(source, R.id.llBtnBox, "field 'llBtnBox'", LinearLayout.class);
    target.lvChatList = Utils.findRequiredViewAsType(source, R.id.lvChatList, "field 'lvChatList'", ListView.class);
    target.imvSharedImg = Utils.findRequiredViewAsType(source, R.id.imvSharedImg, "field 'imvSharedImg'", ImageView.class);
    target.imvImgClose = Utils.findRequiredViewAsType(source, R.id.imvImgClose, "field 'imvImgClose'", ImageView.class);
    target.rlSharedImg = Utils.findRequiredViewAsType(source, R.id.rlSharedImg, "field 'rlSharedImg'", RelativeLayout.class);
    target.imvChatInputFold = Utils.findRequiredViewAsType(source, R.id.imvChatInputFold, "field 'imvChatInputFold'", ImageView.class);
    // The layout must declare this id with BackPressEditText or a subclass, or the typed lookup
    // fails for the whole binding.
    target.etChatInput = Utils.findRequiredViewAsType(source, R.id.etChatInput, "field 'etChatInput'", BackPressEditText.class);
    target.imvChatSend = Utils.findRequiredViewAsType(source, R.id.imvChatSend, "field 'imvChatSend'", ImageView.class);
    target.llChatInputBox = Utils.findRequiredViewAsType(source, R.id.llChatInputBox, "field 'llChatInputBox'", LinearLayout.class);
    target.rlChatInputBox = Utils.findRequiredViewAsType(source, R.id.rlChatInputBox, "field 'rlChatInputBox'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind on the same instance fails here instead of writing to a target that has
    // already been released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling every field drops the activity's references to the views, so they are no longer
    // reachable through it after unbinding.
    target.toolbar = null;
    target.navView = null;
    target.drawer_layout = null;
    target.localVideoView = null;
    target.localVideoLayout = null;
    target.remoteVideoView = null;
    target.remoteVideoLayout = null;
    target.tvChannelName = null;
    target.btnChat = null;
    target.btnImg = null;
    target.llBtnBox = null;
    target.lvChatList = null;
    target.imvSharedImg = null;
    target.imvImgClose = null;
    target.rlSharedImg = null;
    target.imvChatInputFold = null;
    target.etChatInput = null;
    target.imvChatSend = null;
    target.llChatInputBox = null;
    target.rlChatInputBox = null;

    // The stored target is cleared last, after the fields, so any later unbind call reaches the
    // guard above.
    this.target = null;
  }
}
