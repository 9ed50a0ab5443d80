/*
 * Holds typed references to the views with required IDs in the activity_free_connect layout, whose
 * root is a DrawerLayout. Callers either inflate the layout through one of the two inflate methods
 * or pass an already inflated tree to bind. Both paths end in bind, which resolves each ID under
 * the root and hands the results to the private constructor. A binding is only returned when every
 * lookup succeeds, so each public field is non-null for the life of the object; otherwise bind
 * throws rather than returning a partial binding.
 */
package app.java.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.java.vpn.R;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textview.MaterialTextView;

public final class ActivityFreeConnectBinding implements ViewBinding {
  /**
   * The same object as drawerLayout: bind casts the root once for each of them, so getRoot and
   * drawerLayout return one view.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AdView adViewMiddle;

  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ImageView ivLocation;

  @NonNull
  public final ImageView ivMenu;

  @NonNull
  public final RelativeLayout layoutRating;

  @NonNull
  public final LinearLayout llLocation;

  /**
   * Although its name suggests a layout, bind reads ll_top_view as an ImageView, so the layout
   * must declare an image view under that ID for the assignment cast to succeed.
   */
  @NonNull
  public final ImageView llTopView;

  @NonNull
  public final LinearLayout llUpgrade;

  @NonNull
  public final RelativeLayout llViewFree;

  @NonNull
  public final LinearLayout llViewPremium;

  @NonNull
  public final LinearLayout llVolume;

  @NonNull
  public final ProgressBar pbar;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final RelativeLayout rlTopViewBg;

  @NonNull
  public final RelativeLayout toolbarMain;

  @NonNull
  public final RelativeLayout toolbarUpgrade;

  @NonNull
  public final TextView tvAppName;

  /**
   * Bound to the ID tvAppName_, a different view from tvAppName above it.
   */
  @NonNull
  public final TextView tvAppName1;

  /**
   * Typed as MaterialTextView, so the views under tv_down_vol and tv_up_vol must be
   * MaterialTextView or a subclass, or the cast in bind fails.
   */
  @NonNull
  public final MaterialTextView tvDownVol;

  @NonNull
  public final MaterialTextView tvUpVol;

  @NonNull
  public final TextView tvUserType;

  /**
   * Private so that bind is the only caller, which means every field comes from a lookup that was
   * already checked for null.
   */
  private ActivityFreeConnectBinding(@NonNull DrawerLayout rootView, @NonNull AdView adViewMiddle,
      @NonNull LottieAnimationView animationView, @NonNull DrawerLayout drawerLayout,
      @NonNull ImageView ivLocation, @NonNull ImageView ivMenu, @NonNull RelativeLayout layoutRating,
      @NonNull LinearLayout llLocation, @NonNull ImageView llTopView,
      @NonNull LinearLayout llUpgrade, @NonNull RelativeLayout llViewFree,
      @NonNull LinearLayout llViewPremium, @NonNull LinearLayout llVolume,
      @NonNull ProgressBar pbar, @NonNull RatingBar ratingBar, @NonNull RelativeLayout rlTopViewBg,
      @NonNull RelativeLayout toolbarMain, @NonNull RelativeLayout toolbarUpgrade,
      @NonNull TextView tvAppName, @NonNull TextView tvAppName1,
      @NonNull MaterialTextView tvDownVol, @NonNull MaterialTextView tvUpVol,
      @NonNull TextView tvUserType) {
    this.rootView = rootView;
    this.adViewMiddle = adViewMiddle;
    this.animationView = animationView;
    this.drawerLayout = drawerLayout;
    this.ivLocation = ivLocation;
    this.ivMenu = ivMenu;
    this.layoutRating = layoutRating;
    this.llLocation = llLocation;
    this.llTopView = llTopView;
    this.llUpgrade = llUpgrade;
    this.llViewFree = llViewFree;
    this.llViewPremium = llViewPremium;
    this.llVolume = llVolume;
    this.pbar = pbar;
    this.ratingBar = ratingBar;
    this.rlTopViewBg = rlTopViewBg;
    this.toolbarMain = toolbarMain;
    this.toolbarUpgrade = toolbarUpgrade;
    this.tvAppName = tvAppName;
    this.tvAppName1 = tvAppName1;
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
  public static ActivityFreeConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout params are not resolved against any container and
    // nothing gets attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFreeConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here even when the caller asks for it, because inflate with attach
    // true returns the parent instead of the layout root, and bind must receive the root. The
    // parent is still passed so the root gets layout params that suit it.
    View root = inflater.inflate(R.layout.activity_free_connect, parent, false);
    // attachToParent set to true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFreeConnectBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out with its ID.
    int id;
    // A break out of this labeled block skips the return and lands on the throw below, with id
    // still holding the ID whose lookup came back null.
    missingId: {
      // id is reassigned before every lookup so the error names the exact view. For example, if
      // only ll_upgrade is absent, the eight earlier lookups pass and the break leaves id equal to
      // R.id.ll_upgrade.
      id = R.id.ad_view_middle;
      AdView adViewMiddle = ViewBindings.findChildViewById(rootView, id);
      if (adViewMiddle == null) {
        break missingId;
      }

      id = R.id.animationView;
      LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
      if (animationView == null) {
        break missingId;
      }

      // The root is cast only after the first two lookups. A root that is not a DrawerLayout
      // therefore throws ClassCastException here, not the missing-view exception.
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

      id = R.id.layoutRating;
      RelativeLayout layoutRating = ViewBindings.findChildViewById(rootView, id);
      if (layoutRating == null) {
        break missingId;
      }

      id = R.id.ll_location;
      LinearLayout llLocation = ViewBindings.findChildViewById(rootView, id);
      if (llLocation == null) {
        break missingId;
      }

      id = R.id.ll_top_view;
      ImageView llTopView = ViewBindings.findChildViewById(rootView, id);
      if (llTopView == null) {
        break missingId;
      }

      id = R.id.ll_upgrade;
      LinearLayout llUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (llUpgrade == null) {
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

      id = R.id.ll_volume;
      LinearLayout llVolume = ViewBindings.findChildViewById(rootView, id);
      if (llVolume == null) {
        break missingId;
      }

      id = R.id.pbar;
      ProgressBar pbar = ViewBindings.findChildViewById(rootView, id);
      if (pbar == null) {
        break missingId;
      }

      id = R.id.ratingBar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.rl_top_view_bg;
      RelativeLayout rlTopViewBg = ViewBindings.findChildViewById(rootView, id);
      if (rlTopViewBg == null) {
        break missingId;
      }

      id = R.id.toolbar_main;
      RelativeLayout toolbarMain = ViewBindings.findChildViewById(rootView, id);
      if (toolbarMain == null) {
        break missingId;
      }

      id = R.id.toolbar_upgrade;
      RelativeLayout toolbarUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (toolbarUpgrade == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvAppName_;
      TextView tvAppName1 = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName1 == null) {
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

      // The root is cast again for rootView; it is the same instance as drawerLayout.
      return new ActivityFreeConnectBinding((DrawerLayout) rootView, adViewMiddle, animationView,
          drawerLayout, ivLocation, ivMenu, layoutRating, llLocation, llTopView, llUpgrade,
          llViewFree, llViewPremium, llVolume, pbar, ratingBar, rlTopViewBg, toolbarMain,
          toolbarUpgrade, tvAppName, tvAppName1, tvDownVol, tvUpVol, tvUserType);
    }
    // getResourceName returns the full package:type/entry name, so the message ends with the entry
    // name, such as ll_upgrade in the example above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
