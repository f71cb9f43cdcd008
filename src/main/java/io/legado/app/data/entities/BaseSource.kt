package io.legado.app.data.entities

/** What book sources share with other rule-driven sources: identity, HTTP headers, JS and login. */
interface BaseSource {
    /** Unique id: the source URL. */
    val key: String
    /** Display name. */
    val tag: String
    var header: String?
    var jsLib: String?
    var enabledCookieJar: Boolean?
    var concurrentRate: String?
    var loginUrl: String?
    var loginUi: String?
    var loginCheckJs: String?
    var variableComment: String?

    fun hasLogin(): Boolean = !loginUrl.isNullOrBlank()

    /** The source variable (set in its dialog or by the source's scripts), kept with the program's data. */
    fun getVariable(): String =
        io.legado.app.help.FileCacheProviders.get().getAsString(io.legado.app.ui.book.source.sourceVariableKey(key), true).orEmpty()

    fun setVariable(variable: String?) =
        io.legado.app.help.FileCacheProviders.get().put(io.legado.app.ui.book.source.sourceVariableKey(key), variable.orEmpty(), true)

    /** Removes this source from the database. */
    suspend fun delete()

    /** Answers a pending verification-code request of this source with an empty code, so it stops waiting. */
    suspend fun dismissVerificationCode() {
        io.legado.app.help.source.SourceVerificationHelpShared.run {
            setResult(key, "")
            notifyResultArrived(key)
        }
    }
}
