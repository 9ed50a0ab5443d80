package app.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.java.model.InstalledApp;

/**
 * The app's database: the split-tunnel app list. One instance per process; the screens query it
 * on the main thread.
 */
@Database(entities = {InstalledApp.class}, version = 1, exportSchema = false)
public abstract class VPNDatabase extends RoomDatabase {

    private static VPNDatabase instance;

    public abstract AppDao appDao();

    public static synchronized VPNDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), VPNDatabase.class, "vpn_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
