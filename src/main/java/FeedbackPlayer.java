import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

/**
 * This class is used to play sounds and vibrations as part of the game's
 * feedback to the users.
 */
class FeedbackPlayer implements SoundListener {
    private volatile boolean m_bStopped = true;
    private volatile int m_nState = Sound.SOUND_STOPPED;
    private Sound m_objSound = null;
    private volatile int m_nPriority = 0;
    private final byte m_pbSound1Data[] = {
        2, 74, 58, 64, 4, 1, 61, 28, -125, 17, 53, 83, 117, 33, 4, -111, -87, 8,
        19, 105, 24, -109, -119, 104, -104, 65, 6, 16, -127, 10, 24, 65, 4, 32,
        -60, 77, 84, -35, 72, 65, 36, 106, 66, 4, -38, 70, 36, -30, 90, 40, 48,
        -126, 8, 48, -126, 12, 33, 2, 20, 49, 19, 85, 55, 82, 16, 73, 26, -112,
        -127, 54, -111, -119, 56, -106, -119, -124, 16, 97, 8, 16, -95, -124, 16,
        66, 12, 68, -43, 77, -44, -124, 18, 70, -92, 32, 77, -92, 98, 78, 37, -94,
        -125, 8, 32, -62, 16, 33, 67, 8, 32, -62, 16, 33, 68, -109, 33, 26, -96,
        -35, 72, 64, -43, 72, 64, -35, 72, 64, -63, 8, 48, -123, 13, 84, -35, 72,
        64, -43, 72, 64, -75, 73, -124, -126, 8, 49, 36, -56, 70, -88, 55, 82, 16,
        53, 82, 16, 55, 82, 16, 48, 66, 12, 53, 83, 117, 33, 3, 85, 33, 2, -43,
        48, 18, 8, 32, -62, -120, 33, 66, -107, 49, 83, 117, 73, 54, -111, 106, 13,
        68, -63, 8, 64, -123, 13, 84, -35, 72, 64, -43, 72, 64, -75, 74, 32, -123,
        10, 84, -59, 77, -43, 36, -38, 69, -88, 53, 19, 4, 33, 2, 20, 53, 83, 117,
        33, 3, 85, 33, 2, -43, 48, 16, 0};
    private final byte m_pbSound2Data[] = {
        2, 74, 58, 64, 4, 0, 7, 20, -125, 40, 0};
    private static final byte m_pbSound3Data[] = {
        2, 74, 58, -128, 64, 1, 18, -52, -88, -126, 16, 57, 2, 49, 43, 0, 0};

    /**
     * This method is called when there is a state change with the sound which is
     * being played - used to reset the "playing" state of the sound. Only a stop
     * of this class's own Sound instance resets the state and the priority.
     *
     * @param objSource The Sound object whose state has changed.
     * @param nSoundEvent The new state of the sound which has to be set.
     */
    public void soundStateChanged(Sound objSource, int nSoundEvent) {
        if ((objSource == m_objSound) && (nSoundEvent == Sound.SOUND_STOPPED)) {
            this.setState(Sound.SOUND_STOPPED);
            m_nPriority = 0;
        }
    }

    private synchronized void setState(int nState) {
        m_nState = nState;
    }

    private synchronized void setStopped(boolean bStopped) {
        m_bStopped = bStopped;
    }

    /**
     * This method is used to stop the sound feedback which the class is currently
     * playing as well as the vibration feedback.
     */
    void stopAll() {
        this.setStopped(true);
        if (m_objSound != null) {
            m_objSound.stop();
        }
        DeviceControl.stopVibra();
    }

    /**
     * This method is used to allow the restarting of sound and vibration feedback
     * on the playing device.
     */
    void resume() {
        this.setStopped(false);
    }

    /**
     * This method does the actual playing of the sound feedbacks. Each time this
     * method is called, a sound that is still playing is stopped first.
     * This method uses the priority and stopped variables to determine
     * whether a given waveform will be played or not.
     *
     * @param nPriority The priority of the audio file being passed to the method
     * for playing.
     * @param pbData The binary data of the audio file.
     * @param nRep The number of times the file should be played.
     * @param nType The data type of the file - 1 = Bitfield Code.
     */
    private void playSound(int nPriority, byte[] pbData, int nRep, int nType) {
        if (!m_bStopped) {
            if (nPriority >= m_nPriority) {
                try {
                    if (m_objSound == null) {
                        m_objSound = new Sound(pbData, nType);
                        m_objSound.setSoundListener(this);
                    }
                    if (m_nState == Sound.SOUND_PLAYING) {
                        m_objSound.stop();
                    }
                    m_objSound.init(pbData, nType);
                    m_objSound.setGain(200);
                    m_objSound.play(nRep);
                    this.setState(Sound.SOUND_PLAYING);
                    m_nPriority = nPriority;
                } catch (Exception objException) {
                    System.out.println(objException);
                    this.setState(Sound.SOUND_STOPPED);
                    m_nPriority = 0;
                }
            }
        }
    }

    /**
     * This method is called once a frame: once the sound has stopped, it resets
     * the "playing" state and the priority, so that the next feedback of any
     * priority plays.
     */
    void update() {
        if ((m_objSound != null) && (m_objSound.getState() == Sound.SOUND_STOPPED)) {
            this.setState(Sound.SOUND_STOPPED);
            m_nPriority = 0;
        }
    }

    /**
     * This method will call the playSound method attached to sound 1 variable
     */
    void playFirstSound() {
        this.playSound(1, m_pbSound1Data, 0, Sound.FORMAT_TONE);
    }

    /**
     * This method will call the playSound method attached to sound 2 variable
     */
    void playSecondSound() {
        this.playSound(2, m_pbSound2Data, 1, Sound.FORMAT_TONE);
    }

    /**
     * This method will call the playSound method attached to sound 3 variable
     */
    void playThirdSound() {
        this.playSound(3, m_pbSound3Data, 1, Sound.FORMAT_TONE);
    }

    /**
     * This method is used to call for the physical feedback by using device class's
     * vibration method.
     */
    void vibrate() {
        try {
            DeviceControl.startVibra(100, 200);
        } catch (Exception objException) {
        }
    }

    void flashLights() {
        DeviceControl.setLights(0, 100);
    }
}
