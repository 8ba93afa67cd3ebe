/*
 * Adapts AppModel.closeAdd into a plain () -> Unit callback object.
 */
package dev.lanretix.app

internal class AddSongsSheetCloseAdd(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.closeAdd()
}
