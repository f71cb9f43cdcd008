/*
 * Wraps a LocalConfigStore as a two-argument function that reads an int by key, using the second
 * argument as the default.
 */
package io.legado.app.ui.route

private class IsLastHelpGetInt(
    owner: Any?
): kotlin.jvm.internal.FunctionReferenceImpl(2, owner, io.legado.app.help.config.LocalConfigStore::class.java, "getInt", "getInt(Ljava/lang/String;I)I", 0), kotlin.jvm.functions.Function2<String, Int, Int> {
    override fun invoke(p1: String, p2: Int): Int = (receiver as io.legado.app.help.config.LocalConfigStore).getInt(p1, p2)
}
