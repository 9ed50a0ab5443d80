/*
 * Binds the activity_premium_connect layout, whose root is a DrawerLayout, to typed fields for its
 * animation, images, containers and text views. inflate makes the view tree and passes it to bind.
 * bind looks up each child by ID in field order and treats the root itself as drawerLayout. A
 * binding is returned only when every looked-up view exists; otherwise bind throws a
 * NullPointerException naming the first missing ID.
 */
package app.java.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.java.vpn.R;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.textview.MaterialTextView;

public final class ActivityPremiumConnectBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ImageView ivLocation;

  @NonNull
  public final ImageView ivMenu;

  @NonNull
  public final LinearLayout llLocation;

  @NonNull
  public final ImageView llTopView;

  @NonNull
  public final RelativeLayout llViewFree;

  @NonNull
  public final LinearLayout llViewPremium;

  @NonNull
  public final MaterialTextView tvDownVol;

  @NonNull
  public final MaterialTextView tvUpVol;

  @NonNull
  public final TextView tvUserType;

  private ActivityPremiumConnectBinding(@NonNull DrawerLayout rootView,
      @NonNull LottieAnimationView animationView, @NonNull DrawerLayout drawerLayout,
      @NonNull ImageView ivLocation, @NonNull ImageView ivMenu, @NonNull LinearLayout llLocation,
      @NonNull ImageView llTopView, @NonNull RelativeLayout llViewFree,
      @NonNull LinearLayout llViewPremium, @NonNull MaterialTextView tvDownVol,
      @NonNull MaterialTextView tvUpVol, @NonNull TextView tvUserType) {
    this.rootView = rootView;
    this.animationView = animationView;
    this.drawerLayout = drawerLayout;
    this.ivLocation = ivLocation;
    this.ivMenu = ivMenu;
    this.llLocation = llLocation;
    this.llTopView = llTopView;
    this.llViewFree = llViewFree;
    this.llViewPremium = llViewPremium;
    this.tvDownVol = tvDownVol;
    this.tvUpVol = tvUpVol;
    this.tvUserType = tvUserType;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPremiumConnectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPremiumConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and then adds the root to parent when asked, so a null parent
    // must come with attachToParent false.
    View root = inflater.inflate(R.layout.activity_premium_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPremiumConnectBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves the missing view's ID for the message below.
    missingId: {
      id = R.id.animationView;
      LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
      if (animationView == null) {
        break missingId;
      }

      // drawerLayout is the root cast rather than a looked-up child, so it is the same object
      // getRoot() returns. The cast runs only after animationView is found, so a root that is not
      // a DrawerLayout throws ClassCastException at this point, while a missing animationView
      // still gives the missing-ID error first.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.iv_location;
      ImageView ivLocation = ViewBindings.findChildViewById(rootView, id);
      if (ivLocation == null) {
        break missingId;
      }

      id = R.id.iv_menu;
      ImageView ivMenu = ViewBindings.findChildViewById(rootView, id);
      if (ivMenu == null) {
        break missingId;
      }

      id = R.id.ll_location;
      LinearLayout llLocation = ViewBindings.findChildViewById(rootView, id);
      if (llLocation == null) {
        break missingId;
      }

      id = R.id.ll_top_view;
      // llTopView is bound as an ImageView. findChildViewById returns whatever view carries the
      // ID, so if the layout's view there is of another type, this assignment throws
      // ClassCastException.
      ImageView llTopView = ViewBindings.findChildViewById(rootView, id);
      if (llTopView == null) {
        break missingId;
      }

      id = R.id.ll_view_free;
      RelativeLayout llViewFree = ViewBindings.findChildViewById(rootView, id);
      if (llViewFree == null) {
        break missingId;
      }

      id = R.id.ll_view_premium;
      LinearLayout llViewPremium = ViewBindings.findChildViewById(rootView, id);
      if (llViewPremium == null) {
        break missingId;
      }

      id = R.id.tv_down_vol;
      MaterialTextView tvDownVol = ViewBindings.findChildViewById(rootView, id);
      if (tvDownVol == null) {
        break missingId;
      }

      id = R.id.tv_up_vol;
      MaterialTextView tvUpVol = ViewBindings.findChildViewById(rootView, id);
      if (tvUpVol == null) {
        break missingId;
      }

      id = R.id.tv_user_type;
      TextView tvUserType = ViewBindings.findChildViewById(rootView, id);
      if (tvUserType == null) {
        break missingId;
      }

      // The root is cast again for the rootView field; it is the same object passed as
      // drawerLayout.
      return new ActivityPremiumConnectBinding((DrawerLayout) rootView, animationView, drawerLayout,
          ivLocation, ivMenu, llLocation, llTopView, llViewFree, llViewPremium, tvDownVol, tvUpVol,
          tvUserType);
    }
    // Reached only by a break; getResourceName gives the readable name of the ID that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
