/*
 * Checks the app's persisted stores end to end: each test writes through the AppServices
 * singletons, then usually reads back inside NewProcess.run, where newly built repositories open
 * the store file from disk instead of the running DataStore's memory. The config list must reach
 * disk encrypted as an "enc-v1:" value with no plain password or name in it. It must also keep
 * insertion order and survive failed validation, migration from plain text and a damaged file.
 * Settings, host key pins, LAN drafts, UI state, templates, load-balance groups and session
 * history are each read back by a store built the same way. The link codecs are checked for
 * parsing, refusal of newer versions and password locks.
 */
package com.braroro.app.data

import app.AppServices
import app.config.SecureStore
import app.config.TunnelConfigCodec
import app.data.store.ConfigRepository
import app.data.store.DataStores
import app.data.store.LoadBalanceRepository
import app.data.store.PayloadTemplateStore
import app.data.store.SessionHistoryRepository
import app.data.store.SettingsRepository
import app.data.store.SettingsStore
import app.data.store.UiStateStore
import app.tunnel.ConfigUtils
import app.tunnel.LanClientDraft
import app.tunnel.LegBundle
import app.tunnel.LoadBalanceCodec
import app.tunnel.LoadBalanceGroupException
import app.tunnel.ui.StoreJob
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import com.braroro.app.data.model.AppSettings
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.LoadBalanceStrategy
import com.braroro.app.data.model.PayloadTemplate
import com.braroro.app.data.model.SessionHistoryEntry
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.host.NewProcess
import com.braroro.app.screens.ScreensHost
import com.braroro.app.screens.openLink
import com.braroro.app.screens.passwordLink
import com.braroro.app.security.InvalidConfigException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Base64

/** The stores AppServices builds: kept on disk (configs encrypted), read back by a new process. */
@RunWith(RobolectricTestRunner::class)
class StoredDataTest {
    @Before fun freshInstall() = ScreensHost.freshInstall()

    /**
     * The shared SSH fixture. Its password "secret" and the later name "Office" are the plain
     * strings the on-disk checks search for, so a change to either must follow there.
     */
    private val vpn = TunnelConfig(type = ConfigType.SSH, name = "VPN", ssh = SshConfig("127.0.0.1", 22, "user", "secret"))

    /** A second process's config store, built as AppServices builds it, on the key the keystore kept. */
    private fun configsOfANewProcess() =
        ConfigRepository(AppServices.getAppContext(), SecureStore("braroro_config_key_v1") {}, TunnelConfigCodec(AppServices.getRuntimeIntegrity()))

    /** Stores a template as the payload editor's save does (StoreJob kind 6 inside an edit). */
    @Suppress("UNCHECKED_CAST")
    private suspend fun saveTemplate(template: PayloadTemplate) = DataStores.getDataStore(AppServices.getAppContext())
        .edit(StoreJob(AppServices.getPayloadTemplateRepository(), template, null, 6) as suspend (MutablePreferences) -> Unit)

    /**
     * Three adds, a rename, then a delete, then the raw file and a cold-start read. The rename
     * keeps the first config in first place, so the order is Office, Backup, Spare until Spare is
     * deleted.
     */
    @Test
    fun configsAreKeptInOrderEncryptedOnDiskAndReadBackByANewProcess() = runBlocking {
        val repository = AppServices.getConfigRepository()
        val first = repository.addConfig(vpn)
        val second = repository.addConfig(vpn.copy(name = "Backup"))
        val third = repository.addConfig(vpn.copy(name = "Spare"))
        repository.saveConfig(first.copy(name = "Office"))
        assertEquals("Office", repository.findConfig(first.id)!!.name)
        assertEquals(listOf("Office", "Backup", "Spare"), repository.liveConfigs.first().map { it.name })
        // Only the one existing id counts: "gone" matches nothing and the blank id is skipped, so
        // the return is 1, not 3.
        assertEquals(1, repository.deleteConfigs(listOf(third.id, "gone", " ")))

        // ISO-8859-1 maps every byte to exactly one char, so the binary preferences file reads as
        // text without decode errors and substring checks can run on it.
        val onDisk = NewProcess.file().readText(Charsets.ISO_8859_1)
        assertTrue(onDisk.contains("enc-v1:"))
        assertFalse(onDisk.contains("secret") || onDisk.contains("Office"))
        val readBack = NewProcess.run { runBlocking { configsOfANewProcess().liveConfigs.first() } }
        // Ids are compared, not names: the renamed first config keeps its id, and the deleted
        // third is absent.
        assertEquals(listOf(first.id, second.id), readBack.map { it.id })
        // The new process decrypts with the key the keystore kept, so the plain password comes
        // back.
        assertEquals("secret", readBack.first().ssh!!.password)
    }

    /**
     * A save that fails validation must throw and leave the stored copy untouched.
     */
    @Test
    fun aConfigThatFailsValidationIsNotSaved() = runBlocking {
        val repository = AppServices.getConfigRepository()
        val saved = repository.addConfig(vpn)
        val error = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.saveConfig(saved.copy(name = " ", ssh = SshConfig("", 0, "user", "secret"))) }
        }
        // All failed rules come back in one message, one per line: the blank name, then the empty
        // host, then port 0, which is outside 1 to 65535.
        assertEquals("Config name is required.\nSSH host is required.\nSSH port must be between 1 and 65535.", error.message)
        // The stored name is still "VPN", so the refused save wrote nothing.
        assertEquals("VPN", repository.findConfig(saved.id)!!.name)
    }

    /**
     * Writes the config list unencrypted, as an older version kept it, then lets a new process
     * read it and migrate it.
     */
    @Test
    fun aPlainListFromAnOlderVersionIsEncryptedByTheStartsMigration() = runBlocking {
        // The plain JSON comes from the app's own codec. encodeConfigs gives an "enc-v1:" value;
        // stripping that prefix, Base64-decoding the rest and decrypting with the same key alias
        // yields the text an unencrypted store would hold.
        val plain = ConfigRepository.encodeConfigs(configsOfANewProcess(), listOf(vpn))
            .let { String(SecureStore("braroro_config_key_v1") {}.decrypt(Base64.getDecoder().decode(it.removePrefix("enc-v1:")))) }
        DataStores.getDataStore(AppServices.getAppContext()).edit { it[ConfigRepository.CONFIGS_KEY] = plain }
        NewProcess.run {
            runBlocking {
                val repository = configsOfANewProcess()
                // The plain value must still be readable before the migration runs.
                assertEquals(listOf(vpn.id), repository.liveConfigs.first().map { it.id })
                repository.migrateToSecureStore()
            }
        }
        // The file is read after the migrating process ends, and it now holds only the encrypted
        // form.
        val onDisk = NewProcess.file().readText(Charsets.ISO_8859_1)
        assertTrue(onDisk.contains("enc-v1:") && !onDisk.contains("secret"))
    }

    /**
     * One value per store is saved through the running app and read back by a store constructed
     * directly in a new process. The LAN draft and the templates need a SecureStore on their key
     * alias to be read.
     */
    @Test
    fun eachStoreKeepsItsDataForANewProcess() = runBlocking {
        val context = AppServices.getAppContext()
        AppServices.getSettingsRepository().saveSettings(AppSettings(primaryDns = "9.9.9.9"))
        AppServices.localSettings.saveHostKeyPin("example.com", 22, "AAAA")
        AppServices.lanClientSettings.saveDraft(LanClientDraft("192.168.1.5", "8788"))
        AppServices.getUiStateStore().selectGroup("group-1")
        saveTemplate(PayloadTemplate(name = "Mine", payload = "GET /"))
        AppServices.getLoadBalanceGroupRepository().saveGroup(LoadBalanceGroup(name = "Pair", primaryConfigId = "a", secondaryConfigId = "b"))
        AppServices.sessionHistoryRepository!!.saveEntry(SessionHistoryEntry("s1", "VPN", "SSH", 1000L))

        NewProcess.run {
            runBlocking {
                assertEquals("9.9.9.9", SettingsRepository(context).settingsFlow.first().primaryDns)
                assertEquals("AAAA", SettingsStore(context).findHostKeyPin("example.com", 22))
                assertEquals("192.168.1.5", SettingsStore(context, SecureStore("braroro_lan_client_key_v1") {}).loadDraft()!!.host)
                assertEquals("group-1", UiStateStore(context).selectedId())
                @Suppress("UNCHECKED_CAST")
                val stored = PayloadTemplateStore(context, SecureStore("braroro_config_key_v1") {}).templatesFlow.first() as List<PayloadTemplate>
                // The built-in template stays first and is matched by its id; the saved one is
                // matched by its name.
                assertEquals(listOf("built-in-http-host", "Mine"), stored.map { if (it.name == "Mine") it.name else it.id })
                assertEquals("Pair", LoadBalanceRepository(context).groups.first().single().name)
                assertEquals("s1", SessionHistoryRepository(context).entries.first().single().id)
            }
        }
    }

    /**
     * Thirty-one saves leave 31 entries, with T2 at index 1 and T31 last. So one entry sits ahead
     * of T2 (the built-in template the previous test sees first), and T1 is the save that was
     * dropped.
     */
    @Test
    fun payloadTemplatesKeepTheLastThirty() = runBlocking {
        val templates = AppServices.getPayloadTemplateRepository()
        for (n in 1..31) saveTemplate(PayloadTemplate(name = "T$n", payload = "p$n"))
        @Suppress("UNCHECKED_CAST")
        val stored = (templates.templatesFlow.first() as List<PayloadTemplate>).map { it.name }
        assertEquals(31, stored.size)
        assertEquals("T2", stored[1])
        assertEquals("T31", stored.last())
    }

    @Test
    fun aCorruptStoreIsRenamedAsideAndStartsEmpty() = runBlocking {
        AppServices.getConfigRepository().addConfig(vpn)
        val file = NewProcess.file()
        // Overwrites the file that holds the saved config with text that is not preferences data.
        file.writeText("not a preferences file")
        // The new process gets an empty list instead of an exception.
        val configs = NewProcess.run { runBlocking { configsOfANewProcess().liveConfigs.first() } }
        assertEquals(emptyList<TunnelConfig>(), configs)
        // The damaged bytes are kept unchanged beside the store, under its name plus ".damaged".
        assertEquals("not a preferences file", File(file.parentFile, file.name + ".damaged").readText())
        assertTrue(AppServices.getLogManager().entries.value.any { it.message.startsWith("App storage was damaged") })
    }

    /**
     * A stored group gains a field this version does not know. A later save must fail instead of
     * rewriting the list and losing that group.
     */
    @Test
    fun groupsThisVersionCannotReadAreKeptWhenAGroupIsSaved() = runBlocking {
        val groups = AppServices.getLoadBalanceGroupRepository()
        groups.saveGroup(LoadBalanceGroup(name = "Pair", primaryConfigId = "a", secondaryConfigId = "b"))
        val store = DataStores.getDataStore(AppServices.getAppContext())
        // A newer version's group carries a field this one doesn't know.
        store.edit { it[LoadBalanceRepository.GROUPS_KEY] = it[LoadBalanceRepository.GROUPS_KEY]!!.replace("\"name\":", "\"color\":\"red\",\"name\":") }
        // The raw JSON is checked first, so the edit above is known to have taken effect.
        val stored = store.data.first()[LoadBalanceRepository.GROUPS_KEY]!!
        assertTrue(stored.contains("\"color\":\"red\""))
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { groups.saveGroup(LoadBalanceGroup(name = "Other", primaryConfigId = "c", secondaryConfigId = "d")) }
        }
        // The stored string is exactly what it was before the refused save.
        assertEquals(stored, store.data.first()[LoadBalanceRepository.GROUPS_KEY])
    }

    /**
     * The link parses, but creating a group from it fails at its legs and leaves both the groups
     * and the configs empty.
     */
    @Test
    fun aLoadBalanceLinkIsReadButItsProtectedLegsAreRefusedAndNothingIsSaved() = runBlocking {
        val link = "1FTlb." + LoadBalanceCodec.encode(LegBundle("  Pair  ", LoadBalanceStrategy.FASTEST, "1FTnl.AAAA", "1FTnl.BBBB"))
        val bundle = LoadBalanceCodec.parse(link)
        // Name, strategy and first leg survive encode then parse, and the padded name comes back
        // trimmed to "Pair".
        assertEquals(listOf("Pair", "FASTEST", "1FTnl.AAAA"), listOf(bundle.name, bundle.strategy.name, bundle.primaryEntry))
        assertThrows(InvalidConfigException::class.java) {
            runBlocking { AppServices.tunnelRepository.createLoadBalanceGroup(link, null) }
        }
        assertEquals(emptyList<LoadBalanceGroup>(), AppServices.getLoadBalanceGroupRepository().groups.first())
        assertEquals(emptyList<TunnelConfig>(), AppServices.getConfigRepository().liveConfigs.first())
    }

    @Test
    fun loadBalanceLinksOfAnotherFormatOrANewerVersionAreRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            LoadBalanceCodec.encode(LegBundle("Pair", LoadBalanceStrategy.WEIGHTED, "vless://a", "1FTnl.BBBB"))
        }
        assertFalse(assertThrows(LoadBalanceGroupException::class.java) { LoadBalanceCodec.parse("1FTlb.!!") }.needsNewerVersion)
        val newer = """{"format":"1ftunnel-load-balance","version":2,"name":"P","strategy":"X","primary":"1FTnl.A","secondary":"1FTnl.B"}"""
        val encoded = Base64.getUrlEncoder().encodeToString(newer.toByteArray())
        assertTrue(assertThrows(LoadBalanceGroupException::class.java) { LoadBalanceCodec.parse("1ftunnel://1FTlb/$encoded") }.needsNewerVersion)
    }

    /**
     * parseConfig round-trips an open link and asks for the password of a locked one. It still
     * applies validation to plain JSON.
     */
    @Test
    fun openAndPasswordLockedLinksImportOnlyWhenValid() {
        val repository = AppServices.getConfigRepository()
        assertEquals(vpn, repository.parseConfig(openLink(vpn), null))
        val locked = passwordLink(vpn, "pw")
        assertTrue(repository.isPasswordLocked(locked))
        // Returns the refusal's message for the given password, or for no password when null.
        val refusal = { password: String? -> assertThrows(IllegalArgumentException::class.java) { repository.parseConfig(locked, password?.toCharArray()) }.message }
        assertEquals("Import password is required.", refusal(null))
        assertEquals("Wrong password or damaged locked config.", refusal("other"))
        // The right password gives back a config equal to the original in every field.
        assertEquals(vpn, repository.parseConfig(locked, "pw".toCharArray()))
        assertEquals("Config name is required.", assertThrows(IllegalArgumentException::class.java) {
            // A config serialized as plain JSON with an empty name parses but then fails
            // validation.
            repository.parseConfig(ConfigUtils.decoder.encodeToString(TunnelConfig.serializer(), vpn.copy(name = "")), null)
        }.message)
    }
}
