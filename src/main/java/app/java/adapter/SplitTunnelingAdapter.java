package app.java.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.java.model.InstalledApp;
import app.java.vpn.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * One row an app: its label and a check for taking part in the tunnel. The checks can be changed
 * only when the adapter was given a ChangeStateListener, which then hears after each change
 * whether the choice differs from the one given to addData.
 */
public class SplitTunnelingAdapter extends RecyclerView.Adapter<SplitTunnelingAdapter.ViewHolder> implements Filterable {
    private final ChangeStateListener changeStateListener;
    private ArrayList<InstalledApp> installedAppList;
    private ArrayList<InstalledApp> shownAppList;
    // Package names of the apps that were selected when addData was called.
    private final Set<String> storedSelection = new HashSet<>();

    public interface ChangeStateListener {
        void onChangeState(boolean isEnable);
    }

    public SplitTunnelingAdapter(ArrayList<InstalledApp> installedAppList) {
        this(installedAppList, null);
    }

    public SplitTunnelingAdapter(ArrayList<InstalledApp> installedAppList, ChangeStateListener changeStateListener) {
        this.changeStateListener = changeStateListener;
        addData(installedAppList);
    }

    public void addData(ArrayList<InstalledApp> installedApps) {
        installedAppList = installedApps;
        shownAppList = installedApps;
        storedSelection.clear();
        for (InstalledApp app : installedApps) {
            if (app.getSelected()) {
                storedSelection.add(app.getPackageName());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The whole list, whatever the search filter shows.
     */
    public ArrayList<InstalledApp> getInstalledAppList() {
        return installedAppList;
    }

    private boolean isChanged() {
        for (InstalledApp app : installedAppList) {
            if (app.getSelected() != storedSelection.contains(app.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_split_tunneling, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        InstalledApp app = shownAppList.get(position);
        holder.tvAppName.setText(app.getName());
        // Cleared first, so setting the recycled row's check reports nothing.
        holder.cbSelected.setOnCheckedChangeListener(null);
        holder.cbSelected.setChecked(app.getSelected());
        holder.cbSelected.setEnabled(changeStateListener != null);
        if (changeStateListener != null) {
            holder.cbSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
                app.setSelected(isChecked);
                app.setUserInteracted(true);
                changeStateListener.onChangeState(isChanged());
            });
        }
    }

    @Override
    public int getItemCount() {
        return shownAppList.size();
    }

    /**
     * Shows the apps whose label or package name holds the text, ignoring case; empty text shows
     * them all.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String text = constraint.toString().toLowerCase();
                ArrayList<InstalledApp> filteredList = new ArrayList<>();
                for (InstalledApp app : installedAppList) {
                    if (app.getName().toLowerCase().contains(text) || app.getPackageName().toLowerCase().contains(text)) {
                        filteredList.add(app);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shownAppList = (ArrayList<InstalledApp>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvAppName;
        final CheckBox cbSelected;

        ViewHolder(View itemView) {
            super(itemView);
            tvAppName = itemView.findViewById(R.id.tv_app_name);
            cbSelected = itemView.findViewById(R.id.cb_selected);
        }
    }
}
