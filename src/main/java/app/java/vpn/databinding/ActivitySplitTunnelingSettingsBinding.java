/*
 * Binds the activity_split_tunneling_settings layout to typed fields for its save button, search
 * container and field, clear-focus image and list. inflate makes the tree from the layout and
 * calls bind. bind finds each child by ID under the LinearLayout root and returns a binding only
 * when all five exist. Otherwise it throws, naming the first missing ID.
 */
package app.java.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.java.vpn.R;

public final class ActivitySplitTunnelingSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btnSave;

  @NonNull
  public final ConstraintLayout clSearch;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivClearFocus;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivitySplitTunnelingSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnSave, @NonNull ConstraintLayout clSearch,
      @NonNull EditText etSearch, @NonNull ImageView ivClearFocus,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.clSearch = clSearch;
    this.etSearch = etSearch;
    this.ivClearFocus = ivClearFocus;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplitTunnelingSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplitTunnelingSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and adding afterwards returns the layout's own root; parent only lends
    // layout params unless attachToParent is true, which needs parent non-null.
    View root = inflater.inflate(R.layout.activity_split_tunneling_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplitTunnelingSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so a break carries the missing one to the throw.
    missingId: {
      id = R.id.btn_save;
      AppCompatButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.cl_search;
      ConstraintLayout clSearch = ViewBindings.findChildViewById(rootView, id);
      if (clSearch == null) {
        break missingId;
      }

      // R.id.et_search also appears in ActivityLocationBinding; each binding searches only under
      // its own root, so the same ID resolves separately in each layout.
      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.iv_clear_focus;
      ImageView ivClearFocus = ViewBindings.findChildViewById(rootView, id);
      if (ivClearFocus == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Casting requires a LinearLayout root; a different root type throws ClassCastException
      // here.
      return new ActivitySplitTunnelingSettingsBinding((LinearLayout) rootView, btnSave, clSearch,
          etSearch, ivClearFocus, recyclerView);
    }
    // Reached only through a break; the message gives the missing view's resource name, not the
    // raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
