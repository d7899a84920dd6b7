package za.co.quabeto.android

/**
 * Maps a list index to the content type of the item at that index.
 */
class FriendsTabContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index makes items[index] throw before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
