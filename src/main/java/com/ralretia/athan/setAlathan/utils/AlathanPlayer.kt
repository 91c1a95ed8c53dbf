/*
 * Plays the chosen athan sound from the app's raw resources at a volume taken from settings, and
 * stops it when audio focus is lost or a call is active. The constructor creates the MediaPlayer
 * once. playAthan requests audio focus, registers a call-state listener, checks the current audio
 * mode, sets the music-stream volume and starts playback. stopAthan writes back the saved
 * music-stream volume, releases the player and unregisters the call listener. After stopAthan the
 * player is null, so the same instance cannot play again.
 */
package com.ralretia.athan.setAlathan.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import com.ralretia.athan.settings.SettingsGetterFromSavedFile

class AlathanPlayer(private val context: Context) {
    private var audioManager: AudioManager? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The stream volume read before the first volume change; stopAthan writes it back.
     */
    private var currentVolume: Int? = null
    /**
     * Guards startPlayingAlathan against repeated starts, for example when focus is gained again;
     * only stopAthan clears it.
     */
    private var mediaPlayerIsPlaying = false
    /**
     * Kept so that stopAthan can unregister the same listener instance.
     */
    private var phoneStateListener: PhoneStateListener? = null
    init {
        if (audioManager == null)
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (mediaPlayer == null)
            // The resource name ends with the first key in the moathenSound map whose value is
            // true, so if key "2" is the first true entry the URI ends in raw/moathen_sound_2.
            mediaPlayer =
                MediaPlayer.create(
                    context, Uri.parse(
                        "android.resource://${context.packageName}/raw/moathen_sound_${
                            SettingsGetterFromSavedFile.getSettingsData(context)?.
                            moathenSound?.filterValues { it }?.keys?.toList()?.get(0).toString()
                        }"
                    )
                )
    }

    private fun audioFocusChangeListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Loss or transient loss of focus stops the athan, and a gain calls
            // startPlayingAlathan. setAcceptsDelayedFocusGain lets the system grant focus later
            // through this listener with AUDIOFOCUS_GAIN.
            audioManager?.requestAudioFocus(
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
                    setAudioAttributes(
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(
                            AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    setAcceptsDelayedFocusGain(true)
                    setOnAudioFocusChangeListener {
                        when (it) {
                            AudioManager.AUDIOFOCUS_LOSS -> {
                                stopAthan()
                            }
                            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                                stopAthan()
                            }
                            AudioManager.AUDIOFOCUS_GAIN -> {
                                startPlayingAlathan()
                                mediaPlayerIsPlaying = true
                            }
                            else -> Unit
                        }
                    }
                    build()
                }
            )
        }
        else{
            // Before Android O the listener-based overload is used instead; it requests focus on
            // the alarm stream and handles loss and gain the same way.
            audioManager?.requestAudioFocus(
                { focusChange ->
                    when (focusChange) {
                        AudioManager.AUDIOFOCUS_LOSS -> {
                            stopAthan()
                        }
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                            stopAthan()
                        }
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            startPlayingAlathan()
                            mediaPlayerIsPlaying = true
                        }
                    }
                },
                AudioManager.STREAM_ALARM,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }

    private fun callingStatusListener(context: Context?){
        val phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                when (state) {
                    //if at least one call exists or the phone is ringing
                    //stop the athan
                    TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                        stopAthan()
                    }
                }
                super.onCallStateChanged(state, incomingNumber)
            }
        }
        val mgr = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        // The local listener is copied into the field so that stopAthan can pass it to listen with
        // LISTEN_NONE.
        this.phoneStateListener = phoneStateListener
    }

    private fun massengerAppStatusListener(){
        // This is a single check of the current audio mode, not a listener. The in-call, ringtone
        // and in-communication modes, which VoIP calls also use, stop the athan at once.
        when(audioManager?.mode){
            AudioManager.MODE_IN_CALL -> stopAthan()
            AudioManager.MODE_RINGTONE -> stopAthan()
            AudioManager.MODE_IN_COMMUNICATION -> stopAthan()
        }
    }

    private fun setAlathanSoundVolume(context: Context){
        val max = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // keep the user's original volume so stopAthan can restore it
        if (currentVolume == null)
            currentVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
        // The target volume is the settings fraction times the stream maximum, so a max of 15 and
        // a setting of 0.5 give 7.5, which toInt truncates to 7. Without a max it scales by 10,
        // and without settings it is 0.
        val volume =
            SettingsGetterFromSavedFile.getSettingsData(context)?.athanSoundNotificationVolume?.run {
                if (max != null)
                    (max * this).toInt()
                else (10 * this).toInt()
            }?:0
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mediaPlayer?.setAudioAttributes(
            AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        )
        else mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer?.setVolume(volume.toFloat(), volume.toFloat())
    }

    private fun startPlayingAlathan() {
        // The flag is set right after the prepared listener is attached, so a later focus gain
        // does not run the volume and start steps again.
        if (!mediaPlayerIsPlaying) {
            setAlathanSoundVolume(context)
            mediaPlayer?.apply { setOnPreparedListener { start() } }
            mediaPlayerIsPlaying = true
            Log.d("AlathanPlayerService", " ************* start playien Alathan ************* ")
        }
    }

    fun playAthan() {
        // Focus is requested first, so the focus listener is in place before playback starts.
        // setAlathanSoundVolume runs here and again inside startPlayingAlathan, but currentVolume
        // keeps the value read on the first call.
        audioFocusChangeListener()
        callingStatusListener(context)
        massengerAppStatusListener()
        setAlathanSoundVolume(context)
        startPlayingAlathan()
    }

    fun stopAthan() {
        // All steps share one try: an exception from any !!, such as when no volume was saved or
        // the player is already released, is printed and the remaining steps are skipped.
        try {
            audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume!!, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mediaPlayer!!.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            else mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer!!.setVolume(currentVolume!!.toFloat(), currentVolume!!.toFloat())
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            mediaPlayerIsPlaying = false
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            Log.d("AlathanPlayerService", " ************* Stop playien Alathan ************* ")
        }catch (e: Exception){e.printStackTrace()}
    }


}
