package com.jaltavia.library.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.jaltavia.library.constants.GameProvider;

/**
 * One cached resource file: where it came from, where it lies and when it was used (milliseconds).
 */
@Entity(tableName = "file_cache")
public class FileModel {
    @PrimaryKey
    @NonNull
    public String url = "";
    public String filePath;
    public GameProvider provider;
    public String gameId;
    public long createTime;
    public long lastAccessTime;
    public Integer maxAgeSeconds;
    public String expires;
}
