/*
 * Binds the activity_subscribe layout's three text views to typed fields. inflate makes the view
 * tree from the layout and passes it to bind. bind looks up each view by ID under the LinearLayout
 * root, returning a binding only when all three exist and throwing with the first missing ID
 * otherwise.
 */
package app.java.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.java.vpn.R;

public final class ActivitySubscribeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textViewMain;

  @NonNull
  public final TextView tvOnePrice;

  @NonNull
  public final TextView tvOneTitle;

  private ActivitySubscribeBinding(@NonNull LinearLayout rootView, @NonNull TextView textViewMain,
      @NonNull TextView tvOnePrice, @NonNull TextView tvOneTitle) {
    this.rootView = rootView;
    this.textViewMain = textViewMain;
    this.tvOnePrice = tvOnePrice;
    this.tvOneTitle = tvOneTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscribeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching and added to parent afterwards when asked, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_subscribe, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscribeBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so whichever check breaks leaves its own ID for the error.
    missingId: {
      id = R.id.text_view_main;
      TextView textViewMain = ViewBindings.findChildViewById(rootView, id);
      if (textViewMain == null) {
        break missingId;
      }

      id = R.id.tv_one_price;
      TextView tvOnePrice = ViewBindings.findChildViewById(rootView, id);
      if (tvOnePrice == null) {
        break missingId;
      }

      id = R.id.tv_one_title;
      TextView tvOneTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOneTitle == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; anything else throws ClassCastException instead of the
      // missing-ID error.
      return new ActivitySubscribeBinding((LinearLayout) rootView, textViewMain, tvOnePrice,
          tvOneTitle);
    }
    // getResourceName gives the missing ID's readable name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
