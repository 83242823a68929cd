/*
 * Runs a MIDlet frame loop in which run() queues itself again through Display.callSerially after
 * each frame, so game work happens on the display event thread. The lifecycle callbacks mostly set
 * flags and queue the first run. run does one-time setup, applies a pending resume, then measures
 * frame time, counts down the main menu timeout, and calls the subclass tick followed by Device
 * update and repaint. repaintQueued, guarded by the instance lock, keeps startApp from queuing a
 * second run while the loop is alive; paused or destroyed stops the requeue.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
    private boolean paused;
    protected boolean destroyed;
    private boolean forcedDestroy;
    private boolean initialized;
    private boolean started;
    private boolean resumeRequested;
    /**
     * Set when startApp queues run and kept while the loop requeues; cleared in run's finally
     * block so a later startApp can restart the loop.
     */
    private boolean repaintQueued;
    private long lastFrameTime;
    private int frameIndex;
    private int[] frameTimes;
    private int frameTimeSum;
    static GameMidlet instance;
    static boolean skipUpdate;

    public abstract void paint(Graphics g);
    public abstract void tick(int dt);
    public abstract void onPointer(int x, int y);
    public abstract void onKey(int key, int type);
    public abstract void setState(int state);
    public abstract String[][] getScoreTableLabels();
    public abstract String scoreText(int index);

    protected GameMidlet() {
        instance = this;
        Device.setMidlet(this);
    }

    /**
     * Seeds all eight slots with 40 ms so the average starts at 320 >> 3 = 40; frameTimes must
     * already exist, which run ensures before its first call.
     */
    public final void resetTiming() {
        lastFrameTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        frameTimeSum = 320;
    }

    protected void startApp() {
        // After a pause, only flag the resume and queue run if the loop has stopped; setState(1)
        // and the repaint happen inside run on the event thread.
        if (started && paused) {
            lastFrameTime = System.currentTimeMillis();
            resumeRequested = true;
            synchronized (this) {
                if (paused && !repaintQueued) {
                    repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            return;
        }
        if (!started) {
            Device.setVisible(true);
            synchronized (this) {
                if (!repaintQueued) {
                    repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    protected void pauseApp() {
        // Guarded so repeated pause calls do the pause work once; paused is cleared only in run's
        // resume branch.
        if (!paused) {
            Device.onPause();
            Device.stopSound();
            setState(0);
            Device.update(0);
            paused = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        Device.stopSound();
        Device.shutdown();
        forcedDestroy = unconditional;
        destroyed = true;
        // An unconditional destroy finishes here; otherwise run sees destroyed, stops requeuing
        // and completes shutdown with notifyDestroyed.
        if (unconditional) {
            setState(3);
            return;
        }
    }

    public void run() {
        try {
            try {
                if (!initialized) {
                    frameTimes = new int[8];
                    resetTiming();
                    Device.initialize();
                    setState(2);
                    initialized = true;
                }
                if (resumeRequested) {
                    setState(1);
                    Device.update(1);
                    paused = false;
                    resumeRequested = false;
                    Device.repaint();
                }
                if (!paused && !destroyed) {
                    // rolling average over the last 8 frame durations, each capped at 500 ms
                    long now = System.currentTimeMillis();
                    int elapsed = (int)(now - lastFrameTime);
                    lastFrameTime = now;
                    // Both sides are capped, so the sum stays the total of the eight capped slots
                    // even though slots hold raw values: with all slots at 40 and a 900 ms frame,
                    // the sum becomes 320 - 40 + 500 = 780, average 97.
                    frameTimeSum -= Math.min(frameTimes[frameIndex], 500);
                    frameTimeSum += Math.min(elapsed, 500);
                    frameTimes[frameIndex] = elapsed;
                    frameIndex = frameIndex + 1 & 7;
                    int frameTime = frameTimeSum >> 3;
                    if (!skipUpdate) {
                        MainMenu menu = Device.getMainMenu();
                        // frameIndex has already advanced, so this reads the slot just written,
                        // the uncapped elapsed time.
                        int lastElapsed = frameTimes[frameIndex - 1 < 0 ? 7 : frameIndex - 1];
                        MainMenu mm = menu;
                        if (!mm.running || mm.timeoutMs == 0) {
                            // no timeout active
                        } else {
                            // Uncapped elapsed time accumulates in pendingIndex; once it exceeds
                            // timeoutMs the menu stops and state 5 is set.
                            mm.pendingIndex += lastElapsed;
                            if (mm.pendingIndex > mm.timeoutMs) {
                                mm.screenIndex = 1;
                                mm.running = false;
                                instance.setState(5);
                            }
                        }
                    }
                    skipUpdate = false;
                    tick(frameTime);
                    Device.update(2);
                    Device.repaint();
                }
                Thread.sleep(1L);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
            // Runs even after an exception, so one failing frame does not end the loop.
            if (!destroyed && !paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized (this) {
                    repaintQueued = false;
                }
            }
        }
        if (destroyed && !forcedDestroy) {
            Device.stopSound();
            Device.shutdown();
            setState(3);
            notifyDestroyed();
        }
    }

    public static boolean openUrl(String url) {
        boolean success = true;
        try {
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }
}
