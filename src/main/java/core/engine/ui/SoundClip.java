/*
 * Names a sound; Display2.play loads the WAV resource at /code.wav.
 */
package core.engine.ui;

public class SoundClip {

    public String code;

    public SoundClip(String code) {
        this.code = code;
    }
}
