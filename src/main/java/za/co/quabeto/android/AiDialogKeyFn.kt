package za.co.quabeto.android

/** Maps an item index to the key of the item at that index. */
class AiDialogKeyFn<T>(private val key: (T) -> Any?, private val items: List<T>):
Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index is outside 0 until items.size.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
