/*
 * Exposes LocalConfigStore.getBoolean as a Function2 bound to the given owner, which returns the
 * stored flag or the supplied default.
 */
package io.legado.app.ui.route

private class IsLastHelpGetBoolean(
    owner: Any?
): kotlin.jvm.internal.FunctionReferenceImpl(2, owner, io.legado.app.help.config.LocalConfigStore::class.java, "getBoolean", "getBoolean(Ljava/lang/String;Z)Z", 0), kotlin.jvm.functions.Function2<String, Boolean, Boolean> {
    override fun invoke(p1: String, p2: Boolean): Boolean = (receiver as io.legado.app.help.config.LocalConfigStore).getBoolean(p1, p2)
}
