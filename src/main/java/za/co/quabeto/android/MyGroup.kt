package za.co.quabeto.android

/** A group the user belongs to. */
data class MyGroup(
  val name: String,
  val owner: String,
  val locked: Boolean,
  val members: Int,
  val online: Int,
  val mine: Boolean,
  val admin: Boolean,
)
