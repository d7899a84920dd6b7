package za.co.quabeto.android

/**
 * Opens the friend's entry: calls onOpen with the friend's user name.
 */
internal class FriendsTabOpenAction(
    private val onOpen: (String) -> Unit,
    private val f: Friend,
) : () -> Unit {
    /**
     * Only the user name reaches onOpen, not the whole Friend.
     */
    override fun invoke() {
        onOpen(f.user)
    }
}
