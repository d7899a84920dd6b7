package za.co.quabeto.android

/** A panic/alarm alert from another user. */
data class PanicInfo(
  val kind: String,
  val from: String,
  val displayName: String,
  val channel: String,
  val lat: Double?,
  val lng: Double?,
)
