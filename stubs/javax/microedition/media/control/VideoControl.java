// Stands in for javax.microedition.media.control.VideoControl of JSR-135 (Mobile Media API); microemu-midp 2.0.4
// ships only ToneControl and VolumeControl. Only the members MediaPlayerScreen calls. No player of
// MicroEmulator returns one, so it is never reached there.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    int getSourceWidth();

    int getSourceHeight();

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);
}
