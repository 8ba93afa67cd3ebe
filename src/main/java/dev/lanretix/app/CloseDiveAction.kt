package dev.lanretix.app

// Closes the dive sheet on the model.
internal class CloseDiveAction(model: AppModel) : () -> Unit by model::closeDive
