/*
 * Three capture purposes, passed to the screen by name in "CameraMode".
 */
package model

/** What the capture screen takes a photo for; the game reads it back by name. */
enum class CameraMode {
    SENTENCE,
    DIALOG,
    TRANSLATE
}
