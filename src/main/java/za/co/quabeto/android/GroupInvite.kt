package za.co.quabeto.android

/** A pending invitation to a group. */
data class GroupInvite(
  val group: String,
  val owner: String,
  val displayName: String,
  val locked: Boolean,
)
