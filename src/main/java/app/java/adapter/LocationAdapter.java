/*
 * Binds a list of Server objects to RecyclerView rows. Each row inflates the item layout, shows
 * the server's display string and has Glide load its flag URL as a circle crop. addData swaps in a
 * whole new list. The click listener is optional, and each ViewHolder reads the current list and
 * listener at tap time.
 */
package app.java.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.java.model.Server;
import app.java.vpn.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * One row a server: its flag and display string. A tap reports the row's position in the list
 * shown and its server.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {
    private final Context context;
    /**
     * Not final, because addData replaces the reference; counting, binding and taps all read this
     * field, so they see the latest list.
     */
    private ArrayList<Server> serverList;
    private ItemClickListener clickListener;

    public LocationAdapter(Context context, ArrayList<Server> serverList) {
        this.context = context;
        this.serverList = serverList;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position, Server server);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    /**
     * Replaces the list shown.
     */
    public void addData(ArrayList<Server> servers) {
        this.serverList = servers;
        // A full refresh, since the new list may differ in size and order from the old one.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_location, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Server server = serverList.get(position);
        holder.tvServerName.setText(server.getDisplayString());
        // A recycled row starts a new Glide request into the same ImageView, which replaces any
        // earlier request for that view.
        Glide.with(context).load(server.getFlagImageUrl()).apply(RequestOptions.circleCropTransform()).into(holder.ivFlag);
    }

    @Override
    public int getItemCount() {
        return serverList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView ivFlag;
        final TextView tvServerName;

        ViewHolder(View itemView) {
            super(itemView);
            ivFlag = itemView.findViewById(R.id.iv_flag);
            tvServerName = itemView.findViewById(R.id.tv_server_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps do nothing until setClickListener has been called. The position is looked up
            // when the tap happens rather than captured at bind, and it indexes into whatever list
            // is current.
            if (clickListener != null) {
                int position = getBindingAdapterPosition();
                clickListener.onItemClick(view, position, serverList.get(position));
            }
        }
    }
}
