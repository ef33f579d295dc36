/*
 * These are independent helpers that share no state, apart from the lock-guarded colour cache and
 * the two volatile snapshots in KindBase's companion. The emoji path first finds a system provider
 * for the emoji font and builds a request signed with that provider's certificates. It then reads
 * a memory-mapped font by walking its table directory to the 'meta' table and from there to the
 * emoji metadata map. The colour path checks a cache keyed by resources and theme, and inflates
 * from XML and caches the result only when the value is not a plain colour. The remaining helpers
 * wrap serializers and descriptors or probe the platform by reflection.
 */
package app.tunnel

import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.ColorStateList
import android.os.Binder
import android.os.Build
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.text.TextUtils
import android.util.SparseArray
import android.util.TypedValue
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationManagerCompat
import androidx.core.provider.FontRequest
import androidx.emoji2.text.flatbuffer.MetadataList
import androidx.lifecycle.a0_2
import app.common.SignatureReader
import app.core.AppContext
import app.core.Entry
import app.coroutines.LifecycleBlock
import app.emoji.EmojiFontConfig
import app.emoji.EmojiFontLoader
import app.emoji.SignatureReaderApi28
import app.enums.EnumEntryList
import app.futures.FutureListener
import app.futures.FutureState
import app.futures.FutureWaiter
import app.res.ColorCache
import app.res.ColorCacheEntry
import app.res.ColorCacheKey
import app.res.ColorStateListInflater
import app.serial.Serializer
import app.serial.internal.NullableDescriptor
import app.serial.internal.NullableSerializer
import app.serial2.Descriptor
import app.serial2.DescriptorBuilder
import app.serial2.DescriptorImpl
import app.serial2.StructureKinds
import app.state.StateSnapshot
import app.tunnel2.UdpGatewayConfig
import app.util.Checks
import com.braroro.app.data.model.AppSettings
import com.braroro.app.data.model.ConfigFieldLocks
import com.braroro.app.data.model.ConfigLockField
import com.braroro.app.data.model.ThemeMode
import com.braroro.app.data.model.TlsMode
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.data.model.XrayConfig
import com.braroro.app.data.model.XrayNetwork
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.io.StringWriter
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException
import java.net.URI
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.Collections
import java.util.Objects
import kotlin.coroutines.Continuation
import kotlin.reflect.KClass

// Library internals that the shrinker merged into TunnelHelpers.kt (emoji2 font metadata, ResourcesCompat
// colour cache, kotlinx.serialization descriptors, DataStore edit, ListenableFuture atomics), moved
// here unchanged. The real artifacts hold them; this file stays out of the build (build/excluded.txt).

fun buildEmojiLookup(context: Context): EmojiFontConfig? {
    // The API check picks one of two signature readers, and both are built with the same argument.
    val signatureReader = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        SignatureReaderApi28(18)
    } else {
        SignatureReader(18)
    }
    val packageManager = context.packageManager
    // This fails at once, with the given message, if the context has no package manager.
    Checks.checkNotNull(packageManager, "Package manager required to locate emoji font provider")
    // Only content providers that answer the emoji-font intent and whose application has
    // FLAG_SYSTEM qualify, and the first match is used. A missing applicationInfo counts as flags
    // 0, so it is not a match. With no match the function returns null.
    val provider = packageManager.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
        .mapNotNull { it.providerInfo }
        .firstOrNull { (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM == ApplicationInfo.FLAG_SYSTEM }
        ?: return null

    // The provider's signing certificates become the single certificate set of the request. If the
    // package cannot be found while they are read, the request is null and the function returns
    // null.
    val fontRequest = try {
        FontRequest(
            provider.authority,
            provider.packageName,
            "emojicompat-emoji-font",
            listOf(signatureReader.signatures(packageManager, provider.packageName).map(Signature::toByteArray)),
        )
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
    return fontRequest?.let { EmojiFontConfig(EmojiFontLoader(context, it)) }
}

/** Locates the emoji metadata inside the font's 'meta' table. */
@Throws(IOException::class)
fun readFontTable(source: MappedByteBuffer): MetadataList {
    // The code reads from a duplicate, so moving the position and switching the byte order leave
    // the caller's buffer as it was.
    val data = source.duplicate()
    data.order(ByteOrder.BIG_ENDIAN)
    // The 4-byte version field is skipped and the table count is read as an unsigned 16-bit value,
    // so bytes 0x00 0x0C give 12. Any count above 100 is refused with IOException.
    data.position(data.position() + 4)
    val tableCount = data.short.toInt() and 0xFFFF
    if (tableCount > 100) throw IOException("Cannot read metadata.")

    // This skips the remaining 6 header bytes, so the next read is the first 16-byte directory
    // record.
    data.position(data.position() + 6)
    var metaTableOffset = -1L
    var table = 0
    // Each record holds a tag, 4 skipped bytes, a 32-bit offset and 4 more skipped bytes. The
    // offset is masked to unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1. The scan
    // stops at the first record whose tag equals META_TABLE_TAG.
    while (table < tableCount) {
        val tag = data.int
        data.position(data.position() + 4)
        val offset = data.int.toLong() and 0xFFFF_FFFFL
        data.position(data.position() + 4)
        if (META_TABLE_TAG == tag) {
            metaTableOffset = offset
            break
        }
        table++
    }
    // A font whose directory has no such record is refused here.
    if (metaTableOffset == -1L) throw IOException("Cannot read metadata.")

    // This sets the absolute position to metaTableOffset; toInt wraps offsets above Int.MAX_VALUE.
    data.position(data.position() + (metaTableOffset - data.position()).toInt())
    // After 12 skipped bytes of the meta header, the number of data maps is read as unsigned
    // 32-bit.
    data.position(data.position() + 12)
    val emojiTableCount = data.int.toLong() and 0xFFFF_FFFFL
    table = 0
    // Each 12-byte map record holds a tag, an offset and a third int that is read and discarded.
    // Offsets count from the start of the meta table, so with meta at 1000 and a map offset of 200
    // the data starts at 1200.
    while (table < emojiTableCount) {
        val tag = data.int
        val offset = data.int.toLong() and 0xFFFF_FFFFL
        data.int
        if (EMJI_TABLE_TAG == tag || EMOJI_TABLE_TAG == tag) {
            data.position((offset + metaTableOffset).toInt())
            return MetadataList().also { metadata ->
                data.order(ByteOrder.LITTLE_ENDIAN)
                val metadataOffset = data.getInt(data.position())
                metadata.__assign(data.position() + metadataOffset, data)
            }
        }
        table++
    }
    // Reaching this line means no map carried either emoji tag.
    throw IOException("Cannot read metadata.")
}

/**
 * Blank names and StructureKinds.CLASS are rejected by require with IllegalArgumentException. The
 * type parameters are copied into a new list.
 */
fun buildSerialDescriptor(serialName: String, kind: KindBase, typeParameters: Array<Descriptor>): DescriptorImpl {
    require(!serialName.isBlank()) { "Blank serial names are prohibited" }
    require(kind != StructureKinds.CLASS) { "For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead" }
    val builder = DescriptorBuilder(serialName)
    return DescriptorImpl(serialName, kind, builder.elementNames.size, typeParameters.toList(), builder)
}

fun runWithLifecycle(owner: a0_2, block: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? {
    return owner.d(LifecycleBlock(block, null, 1), continuation)
}

fun entryListOf(entries: Array<Enum<*>>): EnumEntryList {
    return EnumEntryList(entries)
}

/**
 * Nested NullableDescriptor wrappers are followed through original. The recursion ends at the
 * first other descriptor, which returns null.
 */
fun Descriptor.capturedKClass(): KClass<*>? {
    if (this is NullableDescriptor) return original.capturedKClass()
    return null
}

/**
 * The cache maps a resources-and-theme key to a SparseArray of entries indexed by resource id.
 */
fun getColorStateListCompat(context: Context, id: Int): ColorStateList? {
    val resources = context.resources
    val theme = context.theme
    val key = ColorCacheKey(resources, theme)
    // An entry counts as a hit only if its configuration equals the current one and its themeHash
    // matches: 0 for a null theme, otherwise theme.hashCode(). A stale entry is removed so that
    // this call inflates it again.
    val cached = synchronized(ColorCache.lock) {
        val entries = ColorCache.cache[key]
        var hit: ColorStateList? = null
        if (entries != null && entries.size() > 0) {
            val entry = entries.get(id)
            if (entry != null) {
                if (entry.configuration == resources.configuration
                    && (theme == null && entry.themeHash == 0 || theme != null && entry.themeHash == theme.hashCode())
                ) {
                    hit = entry.value
                } else {
                    entries.remove(id)
                }
            }
        }
        hit
    }
    if (cached != null) return cached

    // A reusable TypedValue kept in ColorCache.typedValue is created on first use. getValue with
    // true follows references to the final value.
    var value = ColorCache.typedValue.get()
    if (value == null) {
        value = TypedValue()
        ColorCache.typedValue.set(value)
    }
    resources.getValue(id, value, true)
    var list: ColorStateList? = null
    // Only values outside the colour-int type range are inflated from XML. Any inflation error is
    // swallowed and leaves list null.
    if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
        val xml = resources.getXml(id)
        try {
            list = ColorStateListInflater.createFromXml(resources, xml, theme)
        } catch (e: Exception) {
            // Falls back to the platform lookup below.
        }
    }
    // Only successfully inflated lists are cached, stored with key.resources' configuration and
    // the theme. Plain colours and failed inflations go to the platform call and are not cached.
    if (list != null) {
        synchronized(ColorCache.lock) {
            var entries = ColorCache.cache[key]
            if (entries == null) {
                entries = SparseArray()
                ColorCache.cache[key] = entries
            }
            entries.append(id, ColorCacheEntry(list, key.resources.configuration, theme))
        }
    } else {
        list = resources.getColorStateList(id, theme)
    }
    return list
}

/**
 * The method is found by reflection. A missing class or method, any thrown error, a null result or
 * any element that is not an IntArray gives the empty set.
 */
fun emojiConsistencySet(): Set<*> {
    try {
        val result = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet").invoke(null)
            ?: return Collections.EMPTY_SET
        val set = result as Set<*>
        if (set.all { it is IntArray }) return set
        return Collections.EMPTY_SET
    } catch (e: Throwable) {
        return Collections.EMPTY_SET
    }
}

/**
 * A serializer whose descriptor is already nullable is returned as is, so repeated calls never
 * wrap it twice.
 */
fun Serializer<*>.asNullable(): Serializer<*> {
    if (descriptor.isNullable) return this
    return NullableSerializer(this)
}

/**
 * With variant 23, toString is the simple class name and hashCode is that name's hash, so all such
 * instances of one class share a hash. Every other variant keeps the identity-based behaviour of
 * Any.
 */
abstract class KindBase(val variant: Int) {

    override fun hashCode(): Int {
        return when (variant) {
            23 -> toString().hashCode()
            else -> super.hashCode()
        }
    }

    override fun toString(): String {
        return when (variant) {
            23 -> this::class.simpleName!!
            else -> super.toString()
        }
    }

    abstract fun onFailure(error: Throwable)

    abstract fun onEntry(entry: Entry)

    abstract fun putNext(waiter: FutureWaiter, next: FutureWaiter?)

    abstract fun putThread(waiter: FutureWaiter, thread: Thread?)

    abstract fun casListeners(future: FutureState, expect: FutureListener?): Boolean

    abstract fun casValue(future: FutureState, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(future: FutureState, expect: FutureWaiter?, update: FutureWaiter?): Boolean

    companion object {
        /**
         * Volatile makes a write visible to other threads without locking.
         */
        @Volatile
        @JvmField
        var primarySnapshot: StateSnapshot? = null

        @Volatile
        @JvmField
        var secondarySnapshot: StateSnapshot? = null
    }
}

/** 'meta' */

/** 'meta' */
private const val META_TABLE_TAG = 1835365473

/** 'Emji' */

/** 'Emji' */
private const val EMJI_TABLE_TAG = 1164798569

/** 'emji' */

/** 'emji' */
private const val EMOJI_TABLE_TAG = 1701669481
