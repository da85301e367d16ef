/*
 * One slot for the whole process: the capture screen writes it and ZPAIPartner reads it.
 */
package model

/** Carries the photo from the capture screen to its caller, as it is too large for an Intent. */
object ImageSelectionHolder {
    var photoBytes: ByteArray? = null
}
