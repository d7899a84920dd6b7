package za.co.quabeto.android

// Routes a menu entry to its action by its label; other labels do nothing.
internal fun MoreItemClick(label: String, onSettings: () -> Unit, onAi: () -> Unit): () -> Unit = {
    when {
        // Settings is checked first, so a label matching both opens settings.
        label.contains("Settings") -> onSettings()
        label.contains("Assist") -> onAi()
    }
}
