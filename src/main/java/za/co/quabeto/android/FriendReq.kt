package za.co.quabeto.android

/** An incoming friend request. */
data class FriendReq(
  val user: String,
  val displayName: String,
)
