package it.blackout.mesh

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

class AppKtExternalSyntheticLambda91(
    val state: AppState,
    val action: Function1<*, *>,
    val text: String,
    val flag: Boolean,
    val activity: MainActivity,
    val onDone: Function0<*>,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Casts the three untyped arguments to ColumnScope, Composer and Int; any other argument types
     * throw ClassCastException.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        return `$r8$lambda$B6Xtp6Zrix9A4x9beGDHTQaCr6A`(
            state, action, text, flag, activity, onDone,
            scope as ColumnScope, composer as Composer, changed as Int,
        )
    }
}
