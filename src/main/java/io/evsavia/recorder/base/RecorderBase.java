package io.evsavia.recorder.base;

/**
 * A recorder of one audio file: prepare, start, stop, with its state and start time.
 */
public abstract class RecorderBase {

    public enum State {
        RECORD,
        STOP
    }

    public static class CodeError {
        public static final int ERROR_INITIALIZE_RECORDER = 1;
        public static final int ERROR_BUFFER_SIZE_STEREO = 2;
        public static final int ERROR_BUFFER_SIZE = 3;
    }

    public static class RecorderException extends Exception {
        private final int code;

        public RecorderException(String message, Throwable cause, int code) {
            super(message, cause);
            this.code = code;
        }

        public RecorderException(String message, int code) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private volatile State state = State.STOP;
    private long startTimeRecording;
    private long stopTimeRecording;

    public RecorderBase() {
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        if (state == State.STOP && this.state == State.RECORD) {
            stopTimeRecording = System.currentTimeMillis();
        }
        this.state = state;
    }

    public long getStartTimeRecording() {
        return startTimeRecording;
    }

    public void setStartTimeRecording(long startTimeRecording) {
        this.startTimeRecording = startTimeRecording;
    }

    public abstract void prepare() throws RecorderException;

    public abstract void start() throws RecorderException;

    public abstract void stop();

    public abstract String getFilePath();

    public abstract int getAudioSessionId();

    /**
     * Milliseconds recorded so far, or in all once stopped; 0 before the start.
     */
    public long getDuration() {
        if (startTimeRecording <= 0) {
            return 0;
        }
        return (isRecorded() ? System.currentTimeMillis() : stopTimeRecording) - startTimeRecording;
    }

    public boolean isRecorded() {
        return state == State.RECORD;
    }
}
