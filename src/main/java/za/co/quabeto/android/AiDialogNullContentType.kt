package za.co.quabeto.android

/** Default lambda for LazyListScope.items that returns null for every item. */
object AiDialogNullContentType: Function1<Any?, Void?> {
    /**
     * Void? has no instance, so null is the only possible result.
     */
    override operator fun invoke(it: Any?) = null
}
