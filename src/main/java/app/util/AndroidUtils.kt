/*
 * Holds Android platform helpers: turning a drawable into a color state list, taking a snapshot of
 * the preferred physical network, checking whether app tracing is on, and saving bytes into a
 * Downloads subfolder. getNetworkState filters the networks, ranks them by transport sort key, and
 * reads capabilities and link properties from the first one. isTraceEnabled uses the two top-level
 * fields as a shared cache for the reflected trace tag and method. saveDownloadFile uses
 * MediaStore on Q and later; on older versions it writes the file directly and then asks the media
 * scanner to index it.
 */
@file:JvmName("AndroidUtils")

package app.util

import android.content.ContentValues
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ColorStateListDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.Trace
import android.provider.MediaStore

import com.braroro.app.R

import app.tunnel.NetworkSnapshot
import app.tunnel.PhysicalNetwork
import app.tunnel.TransportLabel

import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Holds the reflected TRACE_TAG_APP value; it is set together with isTagEnabledMethod, so it only
 * means something once that field is non-null.
 */
var traceTag: Long = 0
/**
 * Stays null until reflection in isTraceEnabled succeeds; while it is null, the public
 * Trace.isEnabled call is tried first.
 */
var isTagEnabledMethod: Method? = null

/**
 * Only a solid color drawable, or a color-state-list drawable on Q and later, gives a list; any
 * other drawable type gives null.
 */
fun Drawable.toColorStateList(): ColorStateList? = when {
	this is ColorDrawable -> ColorStateList.valueOf(color)
	Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this is ColorStateListDrawable -> colorStateList
	else -> null
}

fun Context.getNetworkState(): NetworkSnapshot {
	val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	// Picks the preferred non-VPN network with internet access by transport order.
	val network = connectivityManager.allNetworks
		.mapNotNull { candidate ->
			val networkCapabilities = connectivityManager.getNetworkCapabilities(candidate)
			// Drops networks whose capabilities are gone, any VPN network, and networks without
			// the internet capability.
			if (
				networkCapabilities == null ||
				networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
				!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			) {
				return@mapNotNull null
			}
			// The sort key sets the preference order: Wi-Fi 0, then cellular 1, then Ethernet 2.
			// Other transports are dropped. For example, with Wi-Fi and cellular both up, Wi-Fi is
			// picked.
			val transport = when {
				networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
					TransportLabel("Wi-Fi", 0)
				networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
					TransportLabel("Cellular", 1)
				networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
					TransportLabel("Ethernet", 2)
				else -> null
			} ?: return@mapNotNull null
			PhysicalNetwork(
				/* network */ candidate,
				/* capabilities */ networkCapabilities,
				/* linkProperties */ connectivityManager.getLinkProperties(candidate),
				/* transport */ transport,
			)
		}.sortedWith { first, second -> first.transport.rank.compareTo(second.transport.rank) }.firstOrNull()
	// If no network qualifies, the result is a placeholder snapshot with every optional field null
	// or empty.
	if (network == null) {
		return NetworkSnapshot(
			/* transportLabel */ "Unavailable",
			/* validated */ false,
			/* metered */ false,
			/* interfaceName */ null,
			/* localAddresses */ emptyList<String>(),
			/* dnsServers */ emptyList<String>(),
			/* privateDnsServerName */ null,
			/* privateDnsBroken */ false,
			/* mtu */ null,
		)
	}

	val capabilities = network.capabilities
	val linkProperties = network.linkProperties
	return NetworkSnapshot(
		/* transportLabel */ network.transport.label,
		/* validated */ capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
		/* metered */ !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
		/* interfaceName */ linkProperties?.interfaceName,
		/* localAddresses */ linkProperties?.linkAddresses
			?.mapNotNull { it.address.hostAddress }
			?.filterNot { it.startsWith("127.") || it == "::1" }
			.orEmpty(),
		/* dnsServers */ linkProperties?.dnsServers
			?.map { it.hostAddress.orEmpty() }
			?.filterNot { it.isBlank() }
			.orEmpty(),
		/* privateDnsServerName */ linkProperties?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.P }?.privateDnsServerName,
		/* privateDnsBroken */ if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// On Q and later, the broken flag is found by searching the capabilities' toString
			// text, so it depends on that exact wording.
			capabilities.toString().contains("PrivateDnsBroken", ignoreCase = false)
		} else {
			// Before Q, any network that is not validated is reported as having broken private
			// DNS.
			!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
		},
		/* mtu */ linkProperties?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }?.mtu?.takeIf { it > 0 },
	)
}

fun isTraceEnabled(): Boolean {
	try {
		// Once the reflected method is cached, this branch is skipped. A NoSuchMethodError or
		// NoClassDefFoundError from the public call falls through to reflection.
		if (isTagEnabledMethod == null) {
			return Trace.isEnabled()
		}
	} catch (ignored: NoSuchMethodError) {
	} catch (ignored: NoClassDefFoundError) {
	}

	// Falls back to the hidden Trace.isTagEnabled API via reflection.
	var result = false
	try {
		if (isTagEnabledMethod == null) {
			traceTag = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
			isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
		}
		// An InvocationTargetException is unwrapped: a RuntimeException cause is rethrown as it
		// is, and any other cause is wrapped. Other reflection failures leave the result false.
		result = isTagEnabledMethod!!.invoke(null, traceTag) as Boolean
	} catch (exception: Exception) {
		if (exception is InvocationTargetException) {
			val cause = exception.cause
			if (cause is RuntimeException) {
				throw (cause)
			}
			throw RuntimeException(cause)
		}
	}
	return result
}

/**
 * Returns the name actually stored, which can differ from fileName when that name is already
 * taken.
 */
fun Context.saveDownloadFile(fileName: String, mimeType: String, bytes: ByteArray): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	val resolver = contentResolver
	val values = ContentValues().apply {
		put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
		put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
		put(
			MediaStore.MediaColumns.RELATIVE_PATH,
			"${Environment.DIRECTORY_DOWNLOADS}/1FTunnel",
		)
		// A pending entry stays hidden from other apps until the write finishes; the update at 154
		// clears the flag.
		put(MediaStore.MediaColumns.IS_PENDING, 1)
	}
	val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
		?: error(getString(R.string.config_download_folder_unavailable))
	try {
		resolver.openOutputStream(uri, "w")?.use { it.write(bytes) }
			?: error(getString(R.string.config_export_file_open_failed))
		val publishedValues = ContentValues().apply {
			put(MediaStore.MediaColumns.IS_PENDING, 0)
		}
		resolver.update(uri, publishedValues, null, null)

		// The display name is read back because MediaStore may rename the file on a collision; if
		// the query gives nothing, fileName is returned.
		resolver.query(
			uri,
			arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
			null,
			null,
			null,
		)?.use { cursor ->
			if (cursor.moveToFirst()) cursor.getString(0) else fileName
		} ?: fileName
	} catch (throwable: Throwable) {
		// Any failure after the insert deletes the half-written entry, then rethrows the original
		// error.
		resolver.delete(uri, null, null)
		throw throwable
	}
} else {
	val downloadDirectory = File(
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
		"1FTunnel",
	)
	require(downloadDirectory.isDirectory || downloadDirectory.mkdirs()) {
		getString(R.string.config_download_folder_unavailable)
	}
	require(downloadDirectory.canWrite()) {
		getString(R.string.config_download_folder_unavailable)
	}

	var exportFile = File(downloadDirectory, fileName)
	if (exportFile.exists()) {
		// For example, "config.conf" splits into "config" and ".conf", and a collision tries
		// "config (1).conf", then "config (2).conf". For ".env" the dot is at index 0, so the
		// whole name is the base and the result is ".env (1)".
		val dotIndex = fileName.lastIndexOf('.').takeIf { it > 0 } ?: fileName.length
		val baseName = fileName.substring(0, dotIndex)
		val extension = fileName.substring(dotIndex)
		// If all 9,999 numbered names exist, the name falls back to a millisecond timestamp
		// suffix.
		exportFile = (1..9_999)
			.asSequence()
			.map { index -> File(downloadDirectory, "$baseName ($index)$extension") }
			.firstOrNull { candidate -> !candidate.exists() }
			?: File(downloadDirectory, "$baseName-${System.currentTimeMillis()}$extension")
	}

	FileOutputStream(exportFile, false).use { output ->
		output.write(bytes)
		// Flushes the data to disk before the scan is requested, so the scanner reads the complete
		// file.
		output.fd.sync()
	}
	// The scan runs asynchronously with no callback, so the function returns before indexing
	// finishes.
	MediaScannerConnection.scanFile(
		this,
		arrayOf(exportFile.absolutePath),
		arrayOf(mimeType),
		null,
	)
	exportFile.name
}
