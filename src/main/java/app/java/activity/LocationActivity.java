/*
 * Lists the servers stored in UserDefaults in a RecyclerView, narrows them as the user types into
 * the search field, and handles a tapped server. A free user who taps a premium server gets a
 * dialog asking for an upgrade. Otherwise the choice is saved to UserDefaults and the user goes to
 * the connect screen for their tier. serverList is shared between the search and the click
 * handler, which uses it to work out the saved position.
 */
package app.java.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.java.adapter.LocationAdapter;
import app.java.model.Server;
import app.java.vpn.R;
import app.java.vpn.databinding.ActivityLocationBinding;
import app.utils.UserDefaults;

import java.util.ArrayList;

public class LocationActivity extends AppCompatActivity implements LocationAdapter.ItemClickListener {
    private ActivityLocationBinding binding;
    private View view;
    private LocationAdapter adapter;
    /**
     * Holds the full stored list. updateList reloads it whenever the query is non-empty, and
     * onItemClick looks tapped servers up in it.
     */
    private ArrayList<Server> serverList = new ArrayList<>();


    /**
     * Picks the connect screen by tier the same way the click handler does, then finishes this
     * screen.
     */
    private void goToDemoPage() {
        Intent intent;
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (defaults.getIsFreeOrTrialOrPremium() == 3) {
            intent = new Intent(LocationActivity.this, PremiumConnectActivity.class);
        } else {
            intent = new Intent(LocationActivity.this, FreeConnectActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Keeps servers whose lowercased display string contains the lowercased query, so a query of
     * LON keeps a server displayed as London. An empty query gives the adapter the whole list
     * again without filtering.
     */
    private void updateList(String searchText) {
        ArrayList<Server> filteredServerList = new ArrayList<>();

        String text = searchText.toLowerCase();
        if (!text.isEmpty()) {
            serverList = new UserDefaults(getApplicationContext()).getServerList();

            for (int i = 0; i < serverList.size(); i++) {
                Server serv = serverList.get(i);
                if (serverList.get(i).getDisplayString().toLowerCase().contains(text)) {
                    filteredServerList.add(serv);
                }
            }
            adapter.addData(filteredServerList);
        } else {
            adapter.addData(serverList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLocationBinding.inflate(getLayoutInflater());
        view = binding.getRoot();
        setContentView(view);

        binding.rvLocation.setLayoutManager(new LinearLayoutManager(this));
        // data to populate the RecyclerView with
        serverList = new UserDefaults(getApplicationContext()).getServerList();
        adapter = new LocationAdapter(this, serverList);
        adapter.setClickListener(this);
        binding.rvLocation.setAdapter(adapter);

        binding.etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable editable) {
                // The list is refreshed only when the edited text and the field's current text
                // have the same hash code. Clearing the field also triggers a refresh, which
                // restores the full list.
                if (binding.etSearch.getText().hashCode() == editable.hashCode())
                    updateList(binding.etSearch.getText().toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void goBack(View view) {
        goToDemoPage();
    }

    @Override
    public void onBackPressed() {
        goToDemoPage();
        super.onBackPressed();
    }

    @Override
    public void onItemClick(View view, int position, Server server) {
        // Any exception while handling the tap is printed, and the tap then has no further effect.
        try {

            UserDefaults defaults = new UserDefaults(getApplicationContext());
            Log.wtf("-Item", "163 Loc Act Item Click Listenner Clicked : " + defaults.getIsFreeOrTrialOrPremium());

            // Only a tier 1 user picking a tier 3 server is blocked; a trial user (tier 2) may
            // pick premium servers.
            if (defaults.getIsFreeOrTrialOrPremium() == 1 && server.getIsFreeOrTrialOrPremium() == 3) {

                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The dialog cannot be dismissed by back or outside taps, only by its OK button,
                // and the user stays on this screen.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(R.layout.incomplete_dialog_layout);
                TextView message = dialog.findViewById(R.id.tv_message_dialog);
                message.setText("It is a premium server. please upgrade to premium...");
                AppCompatButton okButton = dialog.findViewById(R.id.ok_btn);
                okButton.setOnClickListener(view1 -> dialog.dismiss());

                dialog.show();
            } else {
                // Stores the server's place in the stored list (the adapter position counts only
                // the rows a search left), list place number and display string. save() must run
                // before the defaults are re-read below.
                defaults.setSelectedServerPosition(serverList.indexOf(server));
                defaults.setServerListPosition(server.getListPlaceNumber());
                defaults.setRoutePrefix(server.getDisplayString());
                defaults.save();

                Intent intent;
                defaults = new UserDefaults(getApplicationContext());

                // Same tier rule as goToDemoPage: 3 opens PremiumConnectActivity, any other value
                // opens FreeConnectActivity.
                if (defaults.getIsFreeOrTrialOrPremium() == 3) {
                    intent = new Intent(LocationActivity.this, PremiumConnectActivity.class);
                } else {
                    intent = new Intent(LocationActivity.this, FreeConnectActivity.class);
                }
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
