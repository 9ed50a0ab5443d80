/*
 * Holds typed references to the views of the activity_account layout. inflate builds the view tree
 * from that layout and hands it to bind, which looks up each required child by ID. bind then
 * either returns a binding that wraps the root LinearLayout or throws, naming the first ID it
 * could not find. Every field is final and set once in the private constructor, so a binding
 * exists only when all five views were found.
 */
package app.java.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.java.vpn.R;

public final class ActivityAccountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btnBuyPremium;

  @NonNull
  public final LinearLayout llAccountType;

  @NonNull
  public final LinearLayout llExpiry;

  @NonNull
  public final TextView tvExpiry;

  @NonNull
  public final TextView tvType;

  private ActivityAccountBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnBuyPremium, @NonNull LinearLayout llAccountType,
      @NonNull LinearLayout llExpiry, @NonNull TextView tvExpiry, @NonNull TextView tvType) {
    this.rootView = rootView;
    this.btnBuyPremium = btnBuyPremium;
    this.llAccountType = llAccountType;
    this.llExpiry = llExpiry;
    this.tvExpiry = tvExpiry;
    this.tvType = tvType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no container supplies layout params and nothing is attached, so the caller
    // places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and adds the root afterwards, so the result wraps the layout's
    // own root rather than the parent; parent only supplies layout params here. attachToParent
    // true needs a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks out of this block with id still holding the ID that was missing,
    // which is the only way to reach the throw; full success returns from inside.
    missingId: {
      id = R.id.btn_buy_premium;
      AppCompatButton btnBuyPremium = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyPremium == null) {
        break missingId;
      }

      id = R.id.ll_account_type;
      LinearLayout llAccountType = ViewBindings.findChildViewById(rootView, id);
      if (llAccountType == null) {
        break missingId;
      }

      id = R.id.ll_expiry;
      LinearLayout llExpiry = ViewBindings.findChildViewById(rootView, id);
      if (llExpiry == null) {
        break missingId;
      }

      id = R.id.tv_expiry;
      TextView tvExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiry == null) {
        break missingId;
      }

      id = R.id.tv_type;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws ClassCastException instead of
      // the missing-ID error.
      return new ActivityAccountBinding((LinearLayout) rootView, btnBuyPremium, llAccountType,
          llExpiry, tvExpiry, tvType);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
