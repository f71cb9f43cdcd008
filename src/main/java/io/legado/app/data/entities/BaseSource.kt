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
