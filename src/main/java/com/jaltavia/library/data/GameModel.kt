/*
 * Describes one game as a Room row in the game_model table, keyed by gameCode. A row can be built
 * from explicit column values or from a GameOptionBean or GameOptionData. With an option, its id
 * is kept whole in id and is also split into provider, mappingId, gameType and gameId, and its
 * localized names are copied into the four gameName fields.
 */
package com.jaltavia.library.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.jaltavia.library.model.GameOptionBean
import com.jaltavia.library.model.GameOptionData

@Entity(tableName = GameModel.TABLE_NAME)
class GameModel {
    companion object {
        const val TABLE_NAME = "game_model"
    }

    var id: String
    var gameId: String
    var provider: String
    var gameType: String
    var mappingId: String
    var demo: Int
    var portarit: Int
    var limitedBonus: Int
    var gameNameEn = ""
    var gameNameTH = ""
    var gameNameCN = ""
    var gameNameTW = ""
    var imageUrl = ""
    /**
     * gameCode is the row's only key, so two models with the same gameCode describe the same row.
     */
    @PrimaryKey
    var gameCode:String
    /**
     * Takes every column that has no default; the gameName fields and imageUrl stay "" until
     * assigned later.
     */
    constructor(
        gameCode:String,
        id: String,
        gameId: String,
        provider: String,
        gameType: String,
        mappingId: String,
        demo: Int,
        portarit: Int,
        limitedBonus: Int,
    ) {
        this.gameCode = gameCode
        this.id = id
        this.gameId = gameId
        this.provider = provider
        this.gameType = gameType
        this.mappingId = mappingId
        this.demo = demo
        this.portarit = portarit
        this.limitedBonus = limitedBonus
    }
    constructor(gameCode: String,option : GameOptionBean){
        this.gameCode = gameCode
        this.id = option.id
        this.gameId = ""
        this.provider = ""
        this.gameType = ""
        this.mappingId = ""
        // Pieces of the split id are assigned by position: piece 0 to provider, 1 to mappingId, 2
        // to gameType and 3 to gameId. A missing piece leaves its field as "", and pieces after
        // index 3 are ignored.
        val strArr = option.id.split(*charArrayOf())
        this.provider = strArr.getOrNull(0) ?: ""
        this.mappingId = strArr.getOrNull(1) ?: ""
        this.gameType = strArr.getOrNull(2) ?: ""
        this.gameId = strArr.getOrNull(3) ?: ""
        this.demo = option.demo
        this.portarit = option.portrait
        this.limitedBonus = option.limited_bonus
        this.gameNameCN = option.name.zhCN
        this.gameNameEn = option.name.enUS
        this.gameNameTH = option.name.thTH
        this.gameNameTW = option.name.zhTW
    }
    /**
     * Same id mapping as the GameOptionBean constructor, but name may be null here, and then all
     * four gameName fields become "".
     */
    constructor(gameCode: String,option : GameOptionData){
        this.gameCode = gameCode
        this.id = option.id
        this.gameId = ""
        this.provider = ""
        this.gameType = ""
        this.mappingId = ""
        val strArr = option.id.split(*charArrayOf())
        this.provider = strArr.getOrNull(0) ?: ""
        this.mappingId = strArr.getOrNull(1) ?: ""
        this.gameType = strArr.getOrNull(2) ?: ""
        this.gameId = strArr.getOrNull(3) ?: ""
        this.demo = option.demo
        this.portarit = option.portrait
        this.limitedBonus = option.limited_bonus
        this.gameNameCN = option.name?.zhCN.orEmpty()
        this.gameNameEn = option.name?.enUS.orEmpty()
        this.gameNameTH = option.name?.thTH.orEmpty()
        this.gameNameTW = option.name?.zhTW.orEmpty()
    }
}
