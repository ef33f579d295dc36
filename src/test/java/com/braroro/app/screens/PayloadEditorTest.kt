/*
 * Drives the payload editor screen under Robolectric: each test starts from a cleared DataStore,
 * opens the screen from the drawer and works it through button clicks and the rows of the dialogs
 * it shows. open waits for the screen's asynchronous first load, and save and choose wrap the save
 * dialog and the two-step template menu. Assertions read the template repository's flow or its
 * stored draft. Stores write off the main thread, so every check of stored data runs inside
 * ScreensHost.idleUntil, which pumps the main looper between polls.
 */
package com.braroro.app.screens

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.AppServices
import app.actions.PayloadFragment
import com.braroro.app.R
import com.braroro.app.data.model.PayloadDraft
import com.braroro.app.data.model.PayloadTemplate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The payload editor's jobs, from the drawer: draft and templates load, save, list, delete, pause. */
@RunWith(RobolectricTestRunner::class)
class PayloadEditorTest {
    /**
     * Runs before every test, so templates and drafts saved by one test never reach the next.
     */
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    private fun store() = AppServices.getPayloadTemplateRepository()

    /**
     * The flow's value is cast to List<PayloadTemplate>, hence the suppression; first() reads the
     * current list once and stops collecting.
     */
    @Suppress("UNCHECKED_CAST")
    private fun stored(): List<PayloadTemplate> = runBlocking { store().templatesFlow.first() as List<PayloadTemplate> }

    private fun open(): PayloadFragment {
        val fragment = ScreensHost.open(ScreensHost.start(), R.id.drawer_payload) as PayloadFragment
        // The screen's first load sets the templates, then the stored draft's selection and text.
        val draft = runBlocking { store().loadDraft() }
        // Waiting for both means text a test sets later is not replaced when the stored draft
        // arrives; if the condition never holds, idleUntil just returns after its default timeout
        // and the test fails further on.
        ScreensHost.idleUntil { fragment.templates.isNotEmpty() && editor(fragment).text.toString() == draft.payload }
        return fragment
    }

    private fun editor(fragment: PayloadFragment) = fragment.binding!!.payloadEditor

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Searches depth-first, children in index order, and returns the first EditText found, or null
     * when the tree has none.
     */
    private fun firstEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstEditText(view.getChildAt(it)) }
        else -> null
    }

    /** Types the payload, opens the save dialog, enters the name and presses new (or update). */
    private fun save(fragment: PayloadFragment, payload: String, name: String, update: Boolean = false) {
        editor(fragment).setText(payload)
        ScreensHost.click(fragment.binding!!.root, R.id.saveTemplateButton)
        val dialog = latestDialog()
        firstEditText(dialog.window!!.decorView)!!.setText(name)
        // Neutral saves over the selected template, positive adds a new one.
        dialog.getButton(if (update) DialogInterface.BUTTON_NEUTRAL else DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the repository write; the payloads saved within one test must differ, or this
        // could pass on an earlier template.
        ScreensHost.idleUntil { stored().any { it.payload == payload } }
    }

    /** Opens the template list and picks a template, then Load (0) or Delete (1). */
    private fun choose(fragment: PayloadFragment, index: Int, action: Int) {
        ScreensHost.click(fragment.binding!!.root, R.id.manageTemplatesButton)
        // The first dialog lists the templates in the order of fragment.templates, so index is a
        // position in that list.
        latestDialog().listView.performItemClick(null, index, index.toLong())
        // Idling lets the action menu replace the list as the latest dialog before it is clicked.
        ScreensHost.idle()
        latestDialog().listView.performItemClick(null, action, action.toLong())
        ScreensHost.idle()
    }

    @Test
    fun openingShowsTheLastDraftAndTheTemplates() {
        // Seeded before the screen opens, so the text checked below comes from the store, not from
        // typing.
        runBlocking { store().saveDraft(PayloadDraft("GET / HTTP/1.1[crlf][crlf]", null)) }
        val fragment = open()
        ScreensHost.idleUntil { editor(fragment).text.toString() == "GET / HTTP/1.1[crlf][crlf]" }
        assertEquals("GET / HTTP/1.1[crlf][crlf]", editor(fragment).text.toString())
        assertEquals("built-in-http-host", (fragment.templates.first() as PayloadTemplate).id)
    }

    @Test
    fun savingMakesNamesUniqueWithoutRegardToCase() {
        val fragment = open()
        save(fragment, "A", "Work")
        save(fragment, "B", "work")
        save(fragment, "C", "WORK (2)")
        // Worked case: "work" collides with "Work" when case is ignored and becomes "work (2)";
        // "WORK (2)" then collides with that and becomes "WORK (3)". Each name keeps the casing it
        // was typed with.
        assertEquals(listOf("Work", "work (2)", "WORK (3)"), stored().filter { it.id != "built-in-http-host" }.map { it.name })
    }

    @Test
    fun updatingOverwritesTheSelectedTemplateButNeverTheBuiltIn() {
        val fragment = open()
        save(fragment, "first", "Mine")
        val mine = stored().single { it.name == "Mine" }
        // Saving as new also selects the new template, which is what the later update targets.
        assertEquals(mine.id, fragment.selectedTemplate!!.id)
        save(fragment, "second", "Mine", update = true)
        // Same id, new text: the update replaced the row rather than adding a second "Mine", which
        // single would reject.
        assertEquals("second", stored().single { it.id == mine.id }.payload)

        fragment.selectedTemplate = fragment.templates.first() as PayloadTemplate
        editor(fragment).setText("third")
        ScreensHost.click(fragment.binding!!.root, R.id.saveTemplateButton)
        // No update button is offered for the built-in template: its text stays as shipped.
        assertFalse(latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).isShown)
        latestDialog().dismiss()
        // The first stored template is the built-in one, and its text must not have become the
        // edited payload.
        assertTrue(stored().first().payload != "third")
    }

    @Test
    fun aBlankPayloadIsRefusedWithItsMessage() {
        val fragment = open()
        editor(fragment).setText("   ")
        ScreensHost.click(fragment.binding!!.root, R.id.saveTemplateButton)
        assertEquals(fragment.getString(R.string.payload_paste_first), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTemplateLoadsIntoTheEditorAndIsKeptAsTheDraft() {
        val fragment = open()
        save(fragment, "saved payload", "Saved")
        // Clearing the editor first means only the loaded template can make the assertion below
        // pass.
        editor(fragment).setText("")
        choose(fragment, fragment.templates.indexOfFirst { (it as PayloadTemplate).name == "Saved" }, 0)
        assertEquals("saved payload", editor(fragment).text.toString())
        // The draft write is asynchronous, unlike the editor text, which is checked above without
        // polling.
        ScreensHost.idleUntil { runBlocking { store().loadDraft().payload } == "saved payload" }
        assertEquals("saved payload", runBlocking { store().loadDraft().payload })
    }

    @Test
    fun aTemplateIsDeletedButTheBuiltInIsNot() {
        val fragment = open()
        save(fragment, "to delete", "Gone")
        choose(fragment, fragment.templates.indexOfFirst { (it as PayloadTemplate).name == "Gone" }, 1)
        // The store drops it first, then the screen clears its selection.
        ScreensHost.idleUntil { stored().none { it.name == "Gone" } && fragment.selectedTemplate == null }
        assertTrue(stored().none { it.name == "Gone" })
        assertNull(fragment.selectedTemplate)
        // The built-in template's menu has Load only.
        ScreensHost.click(fragment.binding!!.root, R.id.manageTemplatesButton)
        latestDialog().listView.performItemClick(null, 0, 0L)
        ScreensHost.idle()
        // One row means the built-in template's menu has no delete action.
        assertEquals(1, latestDialog().listView.count)
    }

    @Test
    fun theDraftIsKeptWhenTheScreenPauses() {
        val fragment = open()
        editor(fragment).setText("typed, not saved")
        // Called directly rather than through the lifecycle; the draft save it starts finishes off
        // the main thread, hence the poll below.
        fragment.onPause()
        ScreensHost.idleUntil { runBlocking { store().loadDraft().payload } == "typed, not saved" }
        assertEquals("typed, not saved", runBlocking { store().loadDraft().payload })
    }
}
