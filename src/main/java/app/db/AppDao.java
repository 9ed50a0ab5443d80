package app.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.java.model.InstalledApp;

import java.util.List;

@Dao
public interface AppDao {

    @Query("SELECT * FROM InstalledApp")
    List<InstalledApp> getAll();

    // A row for a package already stored is replaced, so the whole list can be written again.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<InstalledApp> apps);
}
