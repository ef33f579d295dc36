/*
 * Checks the session history screen against two entries stored before the app starts: openHistory
 * seeds them, opens the screen from the drawer and waits until the list has laid out two cards.
 * One test reads the count line and the first card's name, status text, status color and duration.
 * The other confirms the clear dialog, then waits for the store to empty and for the empty-state
 * text to show.
 */
package com.braroro.app.screens

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.AppServices
import app.session.SessionHistoryFragment
import com.braroro.app.R
import com.braroro.app.data.model.SessionHistoryEntry
import com.braroro.app.data.model.SessionHistoryStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SessionHistoryScreenTest {
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    /**
     * Start and end are 3_725_000 ms apart, which is 1 h 2 min 5 s.
     */
    private fun entry(id: String, status: SessionHistoryStatus) = SessionHistoryEntry(
        id = id, configName = "cfg-$id", protocol = "SSH", startedAtMillis = 1_000_000L,
        endedAtMillis = 4_725_000L, status = status, reconnectCount = 2, networkChanges = 1, uploadBytes = 1536,
    )

    private fun openHistory(): SessionHistoryFragment {
        runBlocking {
            AppServices.sessionHistoryRepository.saveEntry(entry("1", SessionHistoryStatus.DISCONNECTED))
            AppServices.sessionHistoryRepository.saveEntry(entry("2", SessionHistoryStatus.FAILED))
        }
        val fragment = ScreensHost.open(ScreensHost.start(), R.id.drawer_session_history) as SessionHistoryFragment
        // childCount counts rows that have been laid out, so this waits for the list to render and
        // not only for the data to load.
        ScreensHost.idleUntil { fragment.binding!!.historyList.childCount == 2 }
        return fragment
    }

    @Test
    fun theScreenShowsTheCountAndOneCardPerSession() {
        val fragment = openHistory()
        val binding = fragment.binding!!
        assertEquals(fragment.getString(R.string.session_history_count_stored_format, 2), binding.historyCountText.text.toString())
        val card = binding.historyList.getChildAt(0)
        // The entry saved second, which has the same start time as the first, is the first card.
        assertEquals("cfg-2", card.requireViewById<TextView>(R.id.sessionNameText).text.toString())
        val status = card.requireViewById<TextView>(R.id.sessionStatusText)
        assertEquals(fragment.getString(R.string.status_failed), status.text.toString())
        // A FAILED status is drawn in the app's red color.
        assertEquals(fragment.requireContext().getColor(R.color.red), status.currentTextColor)
        // 3725 s of session, two reconnects, one network change.
        assertTrue(card.requireViewById<TextView>(R.id.sessionStatsText).text.toString().contains("01:02:05"))
    }

    @Test
    fun historyIsClearedAfterConfirming() {
        val fragment = openHistory()
        ScreensHost.click(fragment.binding!!.root, R.id.clearHistoryButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Title and message the right way round.
        assertEquals(fragment.getString(R.string.session_history_clear_title),
            dialog.requireViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The store must be empty before the empty text can be expected; each wait pumps the main
        // looper so the screen can observe the change.
        ScreensHost.idleUntil { runBlocking { AppServices.sessionHistoryRepository.entries.first().isEmpty() } }
        ScreensHost.idleUntil { fragment.binding!!.emptyHistoryText.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, fragment.binding!!.emptyHistoryText.visibility)
    }
}
