/*
 * Shared empty callback for places that need a function doing nothing.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal val noOp: () -> Unit =
    {}
