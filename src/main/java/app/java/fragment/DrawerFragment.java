/*
 * Inflates the menu, reading stored settings once per view creation. The split-tunnel row and its
 * divider are shown or hidden together by one stored flag. A banner is added only when a second
 * flag and the application's ad request allow it. Each tapped row's view id goes to the host
 * activity, so changed flags show only once the view is made again.
 */
package app.java.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.java.Application;
import app.java.vpn.R;
import app.java.vpn.databinding.FragmentDrawerBinding;
import app.utils.UserDefaults;

import com.google.android.gms.ads.AdView;

/**
 * The menu of the connect screens. Its host activity implements DrawerListener and gets the id of
 * the row that was tapped.
 */
public class DrawerFragment extends Fragment {

    public interface DrawerListener {
        void onDrawerListener(int viewID);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentDrawerBinding binding = FragmentDrawerBinding.inflate(inflater, container, false);
        UserDefaults defaults = new UserDefaults(requireContext().getApplicationContext());

        binding.tvAppNameDrawer.setText(R.string.app);

        int splitTunnelVisibility = defaults.getDisplaySplitTunnelButton() ? View.VISIBLE : View.GONE;
        binding.rlSplitTunneling.setVisibility(splitTunnelVisibility);
        binding.dividerSplitTunneling.setVisibility(splitTunnelVisibility);

        // Without a shared ad request no banner view is added, even when the flag is set.
        if (defaults.getDisplayMenuScreenBannerAd() && Application.getInstance().adRequest != null) {
            AdView adView = new AdView(requireContext());
            binding.rlAds.addView(adView);
            adView.loadAd(Application.getInstance().adRequest);
        }

        // The host is looked up at click time, so the activity must implement DrawerListener or
        // the cast throws ClassCastException; the row's view id tells the host which row was
        // tapped.
        View.OnClickListener rowClicked = v -> ((DrawerListener) requireActivity()).onDrawerListener(v.getId());
        binding.rlMyAccount.setOnClickListener(rowClicked);
        binding.rlTicTacToe.setOnClickListener(rowClicked);
        binding.rlSplitTunneling.setOnClickListener(rowClicked);
        binding.rlLikeUs.setOnClickListener(rowClicked);
        return binding.getRoot();
    }
}
