/*
 * Iterates a lazily generated sequence: the first value comes from the source's initial value,
 * each later one from step applied to the previous value, and a null result ends the sequence.
 * Each value is computed at most once, on the first hasNext or next that needs it.
 */
package app.sequence

import java.util.NoSuchElementException

internal class GeneratorIterator(
    private val source: GeneratorSource,
) : Iterator<Any> {

    // -2: not started, -1: next value must be computed, 0: exhausted, 1: value ready
    private var state: Int = -2
    private var nextValue: Any? = null

    private fun computeNext() {
        val nextValue = if (state == -2) source.initial() else source.step(this.nextValue!!)
        this.nextValue = nextValue
        state = if (nextValue == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): Any {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val value = nextValue as Any
        // Marking -1 defers the next step call until it is asked for, and step then receives the
        // value just returned.
        state = -1
        return value
    }
}
