package app.sequence

/**
 * What GeneratorIterator steps through: initial() gives the first value and step(value) the one
 * after value; a null from either ends the sequence.
 */
internal interface GeneratorSource {
    fun initial(): Any?

    fun step(value: Any): Any?
}
