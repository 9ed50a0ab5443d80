/*
 * Collects typed references to the views with required IDs in the fragment_drawer layout, whose
 * root is a RelativeLayout. Both inflate variants inflate the layout without attaching it, attach
 * it themselves if asked, and then pass the root to bind. bind looks up each ID in turn and builds
 * the binding only when none is missing; otherwise it throws with the name of the first missing
 * ID.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.java.vpn.R;

public final class FragmentDrawerBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view handed to bind, cast to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as plain View, so any view kind under dividerSplitTunneling or dividerTicTacToe
   * satisfies the lookup.
   */
  @NonNull
  public final View dividerSplitTunneling;

  @NonNull
  public final View dividerTicTacToe;

  @NonNull
  public final LinearLayout drawerMenu;

  @NonNull
  public final RelativeLayout drawerTop;

  @NonNull
  public final ImageView ivMenu;

  /**
   * Despite its prefix, bind reads rl_ads as a LinearLayout, so the layout must declare one under
   * that ID.
   */
  @NonNull
  public final LinearLayout rlAds;

  @NonNull
  public final RelativeLayout rlLikeUs;

  @NonNull
  public final RelativeLayout rlMyAccount;

  @NonNull
  public final RelativeLayout rlSplitTunneling;

  @NonNull
  public final RelativeLayout rlTicTacToe;

  @NonNull
  public final TextView tvAppNameDrawer;

  /**
   * Only bind calls this, after every lookup has returned non-null.
   */
  private FragmentDrawerBinding(@NonNull RelativeLayout rootView,
      @NonNull View dividerSplitTunneling, @NonNull View dividerTicTacToe,
      @NonNull LinearLayout drawerMenu, @NonNull RelativeLayout drawerTop,
      @NonNull ImageView ivMenu, @NonNull LinearLayout rlAds, @NonNull RelativeLayout rlLikeUs,
      @NonNull RelativeLayout rlMyAccount, @NonNull RelativeLayout rlSplitTunneling,
      @NonNull RelativeLayout rlTicTacToe, @NonNull TextView tvAppNameDrawer) {
    this.rootView = rootView;
    this.dividerSplitTunneling = dividerSplitTunneling;
    this.dividerTicTacToe = dividerTicTacToe;
    this.drawerMenu = drawerMenu;
    this.drawerTop = drawerTop;
    this.ivMenu = ivMenu;
    this.rlAds = rlAds;
    this.rlLikeUs = rlLikeUs;
    this.rlMyAccount = rlMyAccount;
    this.rlSplitTunneling = rlSplitTunneling;
    this.rlTicTacToe = rlTicTacToe;
    this.tvAppNameDrawer = tvAppNameDrawer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Passing attach true would make inflate return
    // the parent instead of this layout's root.
    View root = inflater.inflate(R.layout.fragment_drawer, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDrawerBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out with its ID.
    int id;
    // On a failed lookup, the break skips the return and falls through to the throw, with id left
    // at the failing ID.
    missingId: {
      id = R.id.dividerSplitTunneling;
      View dividerSplitTunneling = ViewBindings.findChildViewById(rootView, id);
      if (dividerSplitTunneling == null) {
        break missingId;
      }

      id = R.id.dividerTicTacToe;
      View dividerTicTacToe = ViewBindings.findChildViewById(rootView, id);
      if (dividerTicTacToe == null) {
        break missingId;
      }

      id = R.id.drawer_menu;
      LinearLayout drawerMenu = ViewBindings.findChildViewById(rootView, id);
      if (drawerMenu == null) {
        break missingId;
      }

      id = R.id.drawer_top;
      RelativeLayout drawerTop = ViewBindings.findChildViewById(rootView, id);
      if (drawerTop == null) {
        break missingId;
      }

      // The same iv_menu ID that ActivityFreeConnectBinding binds. Here it is resolved only under
      // this fragment's root.
      id = R.id.iv_menu;
      ImageView ivMenu = ViewBindings.findChildViewById(rootView, id);
      if (ivMenu == null) {
        break missingId;
      }

      id = R.id.rl_ads;
      LinearLayout rlAds = ViewBindings.findChildViewById(rootView, id);
      if (rlAds == null) {
        break missingId;
      }

      id = R.id.rl_like_us;
      RelativeLayout rlLikeUs = ViewBindings.findChildViewById(rootView, id);
      if (rlLikeUs == null) {
        break missingId;
      }

      id = R.id.rl_my_account;
      RelativeLayout rlMyAccount = ViewBindings.findChildViewById(rootView, id);
      if (rlMyAccount == null) {
        break missingId;
      }

      id = R.id.rl_split_tunneling;
      RelativeLayout rlSplitTunneling = ViewBindings.findChildViewById(rootView, id);
      if (rlSplitTunneling == null) {
        break missingId;
      }

      id = R.id.rl_tic_tac_toe;
      RelativeLayout rlTicTacToe = ViewBindings.findChildViewById(rootView, id);
      if (rlTicTacToe == null) {
        break missingId;
      }

      id = R.id.tv_app_name_drawer;
      TextView tvAppNameDrawer = ViewBindings.findChildViewById(rootView, id);
      if (tvAppNameDrawer == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout happens only after all eleven lookups succeed, so a
      // root of another type fails here with ClassCastException.
      return new FragmentDrawerBinding((RelativeLayout) rootView, dividerSplitTunneling,
          dividerTicTacToe, drawerMenu, drawerTop, ivMenu, rlAds, rlLikeUs, rlMyAccount,
          rlSplitTunneling, rlTicTacToe, tvAppNameDrawer);
    }
    // The message carries the full resource name of the first missing ID in lookup order. For
    // example, if both rl_ads and rl_like_us are absent, it names rl_ads.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
