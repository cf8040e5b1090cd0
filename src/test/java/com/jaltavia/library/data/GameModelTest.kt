/*
 * Checks that a GameModel built from either option type fills provider from the id and copies the
 * flags and the four names.
 */
package com.jaltavia.library.data

import com.jaltavia.library.model.GameOptionBean
import com.jaltavia.library.model.GameOptionData
import com.jaltavia.library.model.I18n
import org.junit.Assert.*
import org.junit.Test

class GameModelTest {
    /**
     * Flattens the model in a fixed order so the whole model is compared in one assert.
     */
    private fun GameModel.fields() = listOf(gameCode, id, provider, mappingId, gameType, gameId, demo, portarit, limitedBonus,
        gameNameEn, gameNameTH, gameNameCN, gameNameTW)

    @Test
    fun modelsFromOptionsKeepTheIdAsProviderAndCopyFlagsAndNames() {
        val name = I18n("Fortune", "Chok", "Fu", "Fu2")
        // The id is split on no delimiter, so it stays whole as the provider.
        assertEquals(listOf("c1", "PG_1_slot_98", "PG_1_slot_98", "", "", "", 1, 0, 1, "Fortune", "Chok", "Fu", "Fu2"),
            GameModel("c1", GameOptionBean("PG_1_slot_98", 1, 0, 1, name)).fields())
        // The expected 0, 1, 0 show how GameOptionData's positional arguments land in demo,
        // portarit and limitedBonus; mappingId, gameType and gameId stay empty as with the bean.
        assertEquals(listOf("c2", "KP_9", "KP_9", "", "", "", 0, 1, 0, "Fortune", "Chok", "Fu", "Fu2"),
            GameModel("c2", GameOptionData(0, "KP_9", 0, name, 1)).fields())
    }
}
