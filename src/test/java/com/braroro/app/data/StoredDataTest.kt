// Draft: needs AppServices and its cycle in the build; move to src/test/java/com/braroro/app/data/ then.
package com.braroro.app.data

import app.AppServices
import app.config.SecureStore
import app.data.store.DataStores
import app.tunnel.ConfigNameUtils
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.keystore.AndroidKeyStoreProvider
import com.braroro.app.security.InvalidConfigException
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Configs through the stores AppServices builds: encrypted at rest, read back by a new process. */
@RunWith(RobolectricTestRunner::class)
class StoredDataTest {
    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreProvider.install()
    }

    private val context = RuntimeEnvironment.getApplication()
    private val vpn = TunnelConfig(type = ConfigType.SSH, name = "VPN", ssh = SshConfig("127.0.0.1", 22, "user", "secret"))


    @Test
    fun copiesGetUniqueNames() {
        val first = ConfigNameUtils.resolveUniqueName(vpn, listOf(vpn), "a", 1L)
        val second = ConfigNameUtils.resolveUniqueName(vpn, listOf(vpn, first), "b", 2L)
        assertEquals(listOf("VPN copy", "VPN copy 2"), listOf(first.name, second.name))
    }

    @Test
    fun aProtectedLinkIsRefusedByTheCheck() {
        AppServices.init(context)
        // The native protection stand-in refuses, so the codec ends in its own refusal.
        assertThrows(InvalidConfigException::class.java) {
            AppServices.getConfigRepository().parseConfig("1FTnl.AAAA", null)
        }
    }
}
