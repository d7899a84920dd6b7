package za.co.quabeto.android

/** Result of a /version check: what's current, and where to get it. */
data class VersionInfo(
  val code: Int,
  val name: String,
  val url: String,
  val notes: String,
)
