/*
 * A Room entity keyed by package name, so the table holds one row per package. OpenVpnService
 * reads every row and lets through the tunnel only the apps whose selected flag is set.
 */
package app.java.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An app for split tunnelling. selected: the tunnel carries it; adminSelected: the policy's
 * choice; userInteracted: the user changed it by hand.
 */
@Entity
public class InstalledApp {
    @PrimaryKey
    @NonNull
    private String packageName;
    private String name;
    private boolean selected;
    private boolean adminSelected;
    private boolean userInteracted;

    /**
     * Room can build rows through this constructor, whose parameter names match the fields.
     */
    public InstalledApp(@NonNull String packageName, String name, boolean selected, boolean adminSelected, boolean userInteracted) {
        this.packageName = packageName;
        this.name = name;
        this.selected = selected;
        this.adminSelected = adminSelected;
        this.userInteracted = userInteracted;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Changing selected affects traffic only once the tunnel is built again, for example by a
     * start carrying IS_NEED_UPDATE.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getAdminSelected() {
        return adminSelected;
    }

    public void setAdminSelected(boolean adminSelected) {
        this.adminSelected = adminSelected;
    }

    public boolean getUserInteracted() {
        return userInteracted;
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }
}
