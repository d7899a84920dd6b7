package za.co.quabeto.android

/** A group as the server lists it. */
data class GroupInfo(
  val name: String,
  val owner: String,
  val locked: Boolean,
  val members: Int,
)
