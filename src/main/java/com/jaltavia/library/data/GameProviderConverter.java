/*
 * Room type converters that store a GameProvider as its id and rebuild it from that id. Null
 * passes through unchanged in both directions.
 */
package com.jaltavia.library.data;

import androidx.room.TypeConverter;

import com.jaltavia.library.constants.GameProvider;

/**
 * A GameProvider is stored as its id.
 */
public class GameProviderConverter {
    @TypeConverter
    public static String toId(GameProvider provider) {
        return provider == null ? null : provider.getId();
    }

    @TypeConverter
    public static GameProvider fromId(String id) {
        return id == null ? null : GameProvider.Companion.fromId(id);
    }
}
