package za.co.quabeto.android

/** Maps an item index to the content type of the item at that index. */
class AiDialogContentTypeFn<T>(private val contentType: (T) -> Any?, private val items: List<T>):
Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException for an index outside 0 until items.size.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
