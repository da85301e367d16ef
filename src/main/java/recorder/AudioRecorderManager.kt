/*
 * startRecording opens an AudioRecord and starts a thread that appends every chunk it reads to one
 * in-memory buffer, until stopRecording clears the flag. getRecordedAudio copies that buffer out.
 * The buffer is reset only by the next startRecording, so the last recording stays readable after
 * stopping.
 */
package recorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream

/** Records the microphone as 16 kHz mono 16-bit PCM on a background thread. */
class AudioRecorderManager {
    private val sampleRate = 16000
    private val channel = AudioFormat.CHANNEL_IN_MONO
    private val encoding = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Written by the worker thread and read by callers; every access is synchronized on this
     * object.
     */
    private val recorded = ByteArrayOutputStream()
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    /**
     * Volatile so that the worker's loop sees the false that stopRecording writes from another
     * thread.
     */
    @Volatile private var isRecording = false

    // The caller checks RECORD_AUDIO first (AppPlugin.checkRecordPermission).
    @SuppressLint("MissingPermission")
    fun startRecording() {
        // A size in bytes. At 16000 samples per second, 2 bytes each, one second of audio is 32000
        // bytes.
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, encoding)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, encoding, bufferSize)
        synchronized(recorded) { recorded.reset() }
        record.startRecording()
        audioRecord = record
        // Set before the thread starts, so its first loop check already sees true.
        isRecording = true
        recordingThread = Thread {
            val buffer = ByteArray(bufferSize)
            while (isRecording) {
                val read = record.read(buffer, 0, buffer.size)
                // Zero or negative reads (errors) are skipped; only positive counts are appended.
                if (read > 0) synchronized(recorded) { recorded.write(buffer, 0, read) }
            }
        }.apply { start() }
    }

    fun stopRecording() {
        isRecording = false
        // Waits for the last read to finish before stop and release, so the loop never reads from
        // a released recorder.
        recordingThread?.join()
        recordingThread = null
        audioRecord?.apply {
            stop()
            release()
        }
        audioRecord = null
    }

    /**
     * Returns a copy, so it can be called during recording and shows what has been captured so
     * far.
     */
    fun getRecordedAudio(): ByteArray = synchronized(recorded) { recorded.toByteArray() }
}
