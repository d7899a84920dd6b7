package za.co.quabeto.android

// Default content type for the friends list items: null for every item.
object FriendsTabNullContentType : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
