package com.jaltavia.library.model

import com.jaltavia.library.ext.unitFormat

data class RankingData(
    val level: Int,
    val nickName: String?,
    val photo: String?,
    val ranking: String,
    val total: String,
    var position: Int?,
    var bgImage: String?
) {

    // Falls back to the nick name when no photo is set
    val avatar: String?
        get() = if(photo.isNullOrEmpty()) nickName else photo

    fun rankOrder():String{
        // Any casing of "NOT_RANKED" displays as "-"; every other ranking string is returned
        // unchanged.
        return(if (ranking.uppercase() == "NOT_RANKED") "-" else ranking)
    }

    fun totalFormat():String{
        return total.unitFormat()
    }
}
