package za.co.quabeto.android

/** A member of a group, with presence and rank. */
data class GroupMember(
  val user: String,
  val displayName: String,
  val unit: String,
  val online: Boolean,
  val owner: Boolean,
  val admin: Boolean,
)
