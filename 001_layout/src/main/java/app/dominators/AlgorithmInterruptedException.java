package app.dominators;

/**
 * Thrown by various static methods if the current Thread has been interrupted.
 */
public class AlgorithmInterruptedException extends RuntimeException {

    public AlgorithmInterruptedException(String msg) {
        super(msg);
    }

    public AlgorithmInterruptedException() {
        // The message is the empty string, never null.
        this("");
    }

    /**
     * Throws an AlgorithmInterruptedException if the current thread has been
     * interrupted.
     */
    public static void checkInterrupted() {
        throwIfInterrupted("");
    }

    /**
     * Throws an AlgorithmInterruptedException if the current thread has
     * been interrupted.
     * @param msg the String detailMessage of the exception that may get thrown.
     */
    public static void throwIfInterrupted(String msg) {
        // Thread.interrupted clears the interrupt flag. After this throws, the thread no longer
        // reports itself as interrupted.
        if (Thread.interrupted()) {
            throw new AlgorithmInterruptedException(msg);
        }
    }
}
