package app.util;

/**
 * This class implements a stopwatch which can be used to measure time spans.
 * The time measurements may be started and stopped several times.
 */
public class Stopwatch {
  /**
   * Start of the current run; read only while running, and overwritten by start() and reset().
   */
  private long startTime;
  /**
   * Sum of all finished runs in milliseconds; the open run is added on stop() or read live in
   * getElapsedTime().
   */
  private long accumulated;
  private boolean stopped = true;

  /**
   * Constructs a stopwatch and immediately starts the time measurement.
   */
  public Stopwatch() {
    this(true);
  }

  /**
   * Constructs a stopwatch and immediately starts the time measurement
   * when <code>autoStart</code> is <code>true</code>.
   * @param autoStart indicates whether the time measurement is started immediately
   */
	public Stopwatch(boolean autoStart) {
		if (autoStart) {
      start();
    }
	}

  /**
   * Starts this stopwatch
   */
	public void start() {
		// Starting a running watch is a no-op, so the open interval is not discarded.
		if (stopped) {
			startTime = currentTimeMillis();
			stopped = false;
		}
	}

  /**
   * Stops this stopwatch
   */
	public void stop() {
		if (!stopped) {
			accumulated += (currentTimeMillis() - startTime);
			stopped = true;
		}
	}

  /**
   * Toggles the stopwatch's state (stopped/running)
   */
  public void toggle() {
    if (stopped) {
      start();
    } else {
      stop();
    }
  }

  /**
   * Returns the elapsed time in milliseconds
   * @return the elapsed time in milliseconds
   */
	public long getElapsedTime() {
		return stopped ? accumulated : accumulated + (currentTimeMillis() - startTime);
	}

  /**
   * Returns whether the stopwatch is running
   * @return <code>true</code> if the stopwatch is running
   */
	public boolean isRunning() {
    return !stopped;
  }

  /**
   * Returns whether the stopwatch is stopped
   * @return <code>true</code> if the stopwatch is stopped
   */
	public boolean isStopped() {
    return stopped;
  }

  /**
   * Resets this stopwatch.
   * The accumulated time is set to zero and the start time to the current time;
   * the running/stopped state is not changed.
   */
	public final void reset() {
		accumulated = 0;
		// When stopped this value is unused until start() overwrites it; when running, timing
		// restarts from now.
		startTime = currentTimeMillis();
	}

  /**
   * Returns the elapsed time in minutes, seconds, and milliseconds
   * @return the elapsed time in minutes, seconds, and milliseconds
   */
  public final String toString() {
    long elapsedTime =  getElapsedTime();
    // Example: 125432 ms gives 2 min, rest 5432, then 5 s and 432 ms.
    long min = elapsedTime / 60000;
    long rest = elapsedTime - min * 60000;
    long sec = rest / 1000;
    long millis = rest - sec * 1000;
    String temp = "" + min + " Minutes ";
    temp += sec + " Seconds ";
    return temp+millis+" Millisec.";
  }

  /**
   * Returns the current time in milliseconds
   * @return returns the current time in milliseconds
   */
  private long currentTimeMillis() {
    return System.currentTimeMillis();
  }

}
