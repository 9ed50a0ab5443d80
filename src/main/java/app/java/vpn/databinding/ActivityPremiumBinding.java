/*
 * Binds the activity_premium layout's four LinearLayout items to typed fields. inflate makes the
 * view tree from the layout and passes it to bind, which finds each item by ID under the root. A
 * binding is returned only when all four are present; otherwise bind throws, naming the first
 * missing ID.
 */
package app.java.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.java.vpn.R;

public final class ActivityPremiumBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout itemOneMonth;

  @NonNull
  public final LinearLayout itemSixMonth;

  @NonNull
  public final LinearLayout itemThreeMonth;

  @NonNull
  public final LinearLayout itemTwelveMonth;

  private ActivityPremiumBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout itemOneMonth,
      @NonNull LinearLayout itemSixMonth, @NonNull LinearLayout itemThreeMonth,
      @NonNull LinearLayout itemTwelveMonth) {
    this.rootView = rootView;
    this.itemOneMonth = itemOneMonth;
    this.itemSixMonth = itemSixMonth;
    this.itemThreeMonth = itemThreeMonth;
    this.itemTwelveMonth = itemTwelveMonth;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always runs unattached and the root is added to parent afterwards, so the returned
    // binding wraps the layout's own root.
    View root = inflater.inflate(R.layout.activity_premium, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPremiumBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow field order: one, six, three, then twelve months. If item_six_month and
    // item_twelve_month are both absent, the error names item_six_month, the first checked.
    missingId: {
      id = R.id.item_one_month;
      LinearLayout itemOneMonth = ViewBindings.findChildViewById(rootView, id);
      if (itemOneMonth == null) {
        break missingId;
      }

      id = R.id.item_six_month;
      LinearLayout itemSixMonth = ViewBindings.findChildViewById(rootView, id);
      if (itemSixMonth == null) {
        break missingId;
      }

      id = R.id.item_three_month;
      LinearLayout itemThreeMonth = ViewBindings.findChildViewById(rootView, id);
      if (itemThreeMonth == null) {
        break missingId;
      }

      id = R.id.item_twelve_month;
      LinearLayout itemTwelveMonth = ViewBindings.findChildViewById(rootView, id);
      if (itemTwelveMonth == null) {
        break missingId;
      }

      // Needs the layout root to be a LinearLayout; any other root throws ClassCastException here.
      return new ActivityPremiumBinding((LinearLayout) rootView, itemOneMonth, itemSixMonth,
          itemThreeMonth, itemTwelveMonth);
    }
    // The numeric ID becomes its resource name for the message; the exception is a
    // NullPointerException carrying that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
