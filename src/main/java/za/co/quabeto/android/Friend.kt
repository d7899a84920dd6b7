package za.co.quabeto.android

/** A friend, with presence. */
data class Friend(
  val user: String,
  val displayName: String,
  val unit: String,
  val avatar: String?,
  val online: Boolean,
)
