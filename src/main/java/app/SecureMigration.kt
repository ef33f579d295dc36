package app

import kotlin.coroutines.Continuation

/**
 * Start-up move of entries stored before encryption at rest into SecureStore's form: kind 0 the
 * config list, any other kind the payload templates and draft.
 */
class SecureMigration(private val kind: Int) : suspend (Any?) -> Any? {
    /** Java's form (arity, continuation, kind); only the kind is kept. */
    constructor(arity: Int, continuation: Continuation<*>?, kind: Int) : this(kind)

    override suspend fun invoke(input: Any?): Any? {
        when (kind) {
            0 -> AppServices.getConfigRepository().migrateToSecureStore()
            else -> AppServices.getPayloadTemplateRepository().migrateToSecureStore()
        }
        return Unit
    }
}
