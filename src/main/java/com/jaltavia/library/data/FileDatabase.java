/*
 * The Room database for the file cache, with one shared instance built on first use.
 */
package com.jaltavia.library.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.jaltavia.library.helper.SingletonHolder;

/**
 * Schema version 1 with no exported schema; GameProviderConverter lets FileModel store its
 * provider column.
 */
@Database(entities = {FileModel.class}, version = 1, exportSchema = false)
@TypeConverters(GameProviderConverter.class)
public abstract class FileDatabase extends RoomDatabase {

    // The builder is given the application context, so an activity passed to getInstance is not
    // kept by the database.
    private static final SingletonHolder<FileDatabase, Context> HOLDER =
            new SingletonHolder<FileDatabase, Context>(context -> Room.databaseBuilder(
                    context.getApplicationContext(), FileDatabase.class, "file_cache.db").build()) {
            };

    public abstract FileDao getFileDao();

    public static FileDatabase getInstance(Context context) {
        return HOLDER.getInstance(context);
    }
}
