/*
 * Room data access for the file_cache table of cached resource files, one row per url.
 */
package com.jaltavia.library.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface FileDao {
    /**
     * REPLACE makes inserting a url that is already stored overwrite its row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FileModel file);

    @Update
    void update(FileModel file);

    @Query("SELECT * FROM file_cache")
    List<FileModel> getAllData();

    /**
     * Files last used before time (milliseconds).
     */
    @Query("SELECT * FROM file_cache WHERE lastAccessTime < :time")
    List<FileModel> getExpiredData(long time);

    /**
     * Room returns null when no row has this url.
     */
    @Query("SELECT * FROM file_cache WHERE url = :url")
    FileModel getDataByUrl(String url);

    @Delete
    void deleteItem(FileModel file);

    /**
     * Removes every row; the files themselves are not touched by this query.
     */
    @Query("DELETE FROM file_cache")
    void deleteData();
}
