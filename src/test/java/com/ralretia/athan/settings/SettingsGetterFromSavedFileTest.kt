package com.ralretia.athan.settings

import com.ralretia.athan.AthanTestSupport.context
import com.ralretia.athan.AthanTestSupport.writeSettings
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsGetterFromSavedFileTest {
    @Test
    fun aMissingOrUnreadableFileGivesNull() {
        assertNull(SettingsGetterFromSavedFile.getSettingsData(context))

        writeSettings("{not json")
        assertNull(SettingsGetterFromSavedFile.getSettingsData(context))
    }
}
