/*
 * Provides Java Sound with one mixer that drops its samples, so code that needs an output line can
 * run where there is no sound device. The mixer and its only source line are the same Output
 * object: getMixer builds a new Output on each call, and getLine hands back that same object
 * whatever is asked for. write keeps the caller to real playback speed by sleeping for the length
 * of the frames it is given, and it counts them, so the frame and microsecond positions move
 * forward as they would on a real device. open, start, stop and close only set two flags.
 */
package NetClient;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound output for test machines that have none: a mixer whose one line takes the samples in
 * real time and drops them, so that MicroEmulator's MIDI players can start and be read.
 */
public class SilentMixer extends MixerProvider {
    /**
     * The class body is empty because Mixer.Info's constructor is protected and can only be
     * reached through a subclass.
     */
    private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "drops all samples", "1") { };
    /**
     * The frame is 4 bytes: 16-bit samples times two channels. One second at 44100 Hz is therefore
     * 176400 bytes.
     */
    private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));
    /**
     * Has the same value as AudioSystem.NOT_SPECIFIED. getMaxLines and getLevel return it to mean
     * that no value is given.
     */
    private static final int NOT_SPECIFIED = -1;

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }
    /**
     * The info argument is ignored. Each Output keeps its own format, flags and frame count.
     */
    public Mixer getMixer(Mixer.Info info) { return new Output(); }

    static class Output implements Mixer, SourceDataLine {
        /**
         * Holds LINE's only format until open(AudioFormat) replaces it. write and the position
         * getters depend on its frame size and frame rate.
         */
        private AudioFormat format = ((DataLine.Info) LINE).getFormats()[0];
        private boolean open;
        private boolean running;
        /**
         * Counts the frames written since this object was built. close and flush do not reset it.
         */
        private long frames;

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return getSourceLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
        public boolean isLineSupported(Line.Info info) { return info.matches(LINE); }
        /**
         * Returns this line even when isLineSupported would say no.
         */
        public Line getLine(Line.Info info) { return this; }
        public int getMaxLines(Line.Info info) { return NOT_SPECIFIED; }
        public Line[] getSourceLines() { return new Line[] {this}; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        public Line.Info getLineInfo() { return LINE; }
        public void open() { open = true; }
        public void open(AudioFormat f) { format = f; open = true; }
        /**
         * The buffer size is ignored, so getBufferSize still reports 4096.
         */
        public void open(AudioFormat f, int bufferSize) { open(f); }
        public void close() { open = false; running = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }

        /** Takes as long as the samples would take to play. */
        public int write(byte[] b, int off, int len) {
            // Integer division drops any partial frame from the count and the sleep. For example,
            // 4410 bytes at 4 bytes a frame count as 1102 frames, yet all 4410 bytes are reported
            // as written.
            int n = len / format.getFrameSize();
            frames += n;
            try {
                // The long is divided by a float and the result is cut to whole milliseconds. For
                // 1102 frames at 44100 Hz that is 24.98, which becomes a 24 ms sleep.
                Thread.sleep((long) (1000L * n / format.getFrameRate()));
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the caller can still see the interrupt. The
                // write still counts as complete.
                Thread.currentThread().interrupt();
            }
            return len;
        }
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return 4096; }
        /**
         * Always reports a full empty buffer, so a writer never waits for space and only write's
         * sleep slows it down.
         */
        public int available() { return 4096; }
        /**
         * The cast cuts off counts above Integer.MAX_VALUE. getLongFramePosition keeps the full
         * value.
         */
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        /**
         * For example, 44100 frames at 44100 Hz give 1000000 microseconds.
         */
        public long getMicrosecondPosition() { return (long) (frames * 1000000L / format.getFrameRate()); }
        public float getLevel() { return NOT_SPECIFIED; }
    }
}
