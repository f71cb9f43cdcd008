/*
 * Exposes LocalConfigStore.putInt as a Function2 bound to the owner, which stores an int under the
 * key and returns Unit.
 */
package io.legado.app.ui.route

private class IsLastHelpPutInt(
    owner: Any?
): kotlin.jvm.internal.FunctionReferenceImpl(2, owner, io.legado.app.help.config.LocalConfigStore::class.java, "putInt", "putInt(Ljava/lang/String;I)V", 0), kotlin.jvm.functions.Function2<String, Int, Unit> {
    override fun invoke(p1: String, p2: Int) = (receiver as io.legado.app.help.config.LocalConfigStore).putInt(p1, p2)
}
