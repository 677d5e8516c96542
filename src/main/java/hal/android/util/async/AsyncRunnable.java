package hal.android.util.async;

/**
 * A Runnable that also exposes the key of the operation it performs.
 */
public interface AsyncRunnable extends Runnable {

    /**
     * Accessible in the listener so it can know which operation has finished.
     */
    public Object getKey();
}
