/*
 * Drives a three-screen menu built from device settings and localized text, with a counter in the
 * record store tracking how many times it has been constructed. The constructor reads settings and
 * updates the counter, step builds the screens on demand and turns their input events into a
 * result, and handleCommand picks the screen that step shows next. A nonzero result resets the
 * menu so the screens are rebuilt on the following step.
 */
import javax.microedition.lcdui.Image;

public final class MainMenu implements Runnable {
    Controller current;
    private Controller[] screens;
    private String link;
    int screenIndex = 0;
    int pendingIndex;
    int timeoutMs;
    boolean redraw;
    private int attempts;
    private int maxAttempts;
    private boolean hasLink;
    boolean linkEnabled;
    boolean appQuit;
    boolean running;

    /**
     * Setting 10 is the link: absent disables the menu entirely, while "nolink" keeps it enabled
     * but hides link keys; setting 11 is seconds, e.g. "30" becomes 30000 ms.
     */
    public MainMenu() {
        link = Device.getSetting(10);
        linkEnabled = link != null;
        hasLink = !"nolink".equals(link);
        String s;
        if ((s = Device.getSetting(11)) != null) {
            timeoutMs = Integer.parseInt(s) * 1000;
        }
        // The counter runs only when setting 12 is a nonzero count; each construction stores
        // attempts plus one, and once that passes maxAttempts the menu starts on screen 1.
        if ((s = Device.getSetting(12)) != null && (maxAttempts = Integer.parseInt(s)) != 0) {
            byte[] data;
            if ((data = Device.loadRecord("pc")) != null) {
                attempts = data[0];
            } else {
                data = new byte[1];
            }
            attempts++;
            data[0] = (byte) attempts;
            Device.saveRecord("pc", data);
            if (attempts > maxAttempts) {
                screenIndex = 1;
            }
        }
    }

    /**
     * Returns true when handled: cmd 2 saves state and goes to screen 1 or 0 depending on the
     * counter, and cmd 4 goes to screen 2.
     */
    public final boolean handleCommand(int cmd) {
        if (!linkEnabled) return false;
        if (cmd == 2) {
            Device.saveState();
            if (attempts > maxAttempts) {
                screenIndex = 1;
            } else {
                screenIndex = 0;
            }
            return true;
        }
        if (cmd == 4) {
            redraw = false;
            screenIndex = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 when disabled, 4 after an event of 1 or 5, and 0 otherwise.
     */
    public final int step(int key) {
        int result = 0;
        if (!linkEnabled) return 2;
        if (appQuit) return 0;
        if (screens == null) {
            buildScreens();
        }
        // A screen change only shows the new screen; input goes to it from the next call on, so
        // the key passed on a switching call is ignored.
        if (current == null || current != screens[screenIndex]) {
            current = screens[screenIndex];
            current.show();
        } else {
            int[] event;
            if ((event = current.handleInput(key)) != null) {
                if (event[1] == 1) {
                    result = 4;
                    redraw = true;
                } else if (event[1] == 24) {
                    GameMidlet.openUrl(link);
                    appQuit = true;
                } else if (event[1] == 5) {
                    result = 4;
                    redraw = true;
                } else if (event[1] == 6) {
                    appQuit = true;
                }
            }
        }
        // Clearing current and screens forces buildScreens and show on the next step.
        if (result != 0) {
            screenIndex = 0;
            Device.clearState();
            current = null;
            screens = null;
        }
        if (appQuit) {
            try {
                GameMidlet.instance.destroyApp(false);
            } catch (Exception e) { }
        }
        return result;
    }

    public final void run() {
    }

    /**
     * Soft key ids 24, 6 and 5 set below are the same values step checks in event[1].
     */
    public final void buildScreens() {
        String intro = Device.getText(471);
        String status;
        if (maxAttempts > 0) {
            // The remaining count is maxAttempts - attempts + 1, e.g. maxAttempts 3 and attempts 1
            // give 3.
            intro += "\\n" + Device.format(Device.getText(472), new String[]{
                "" + (maxAttempts - attempts + 1)});
            status = (attempts > maxAttempts) ? Device.getText(473) : Device.getText(474);
        } else {
            status = Device.getText(474);
        }
        String linkText;
        String exitText;
        if (hasLink) {
            Device.showAlert(24, 475, null, 0);
            linkText = status + "\\n" + Device.getText(476);
            exitText = Device.getText(477);
        } else {
            exitText = Device.getText(478);
            linkText = status + "\\n" + exitText;
        }

        screens = new Controller[3];
        String title = Device.getText(479);

        screens[0] = new Controller();
        Controller c0 = screens[0];
        c0.init(1, 2, 0);
        c0.setTitle(title, (Image) null);
        c0.setItem(1, 1, intro, (Image[]) null, 0);
        c0.setSoftKey(1, 0);
        c0.setSize(Device.getScreenWidth(), Device.getScreenHeight());

        screens[1] = new Controller();
        Controller c1 = screens[1];
        c1.init(1, 2, 0);
        c1.setTitle(title, (Image) null);
        c1.setItem(1, 1, linkText, (Image[]) null, 0);
        if (hasLink) {
            c1.setSoftKey(24, 0);
        }
        c1.setSoftKey(6, 1);
        c1.setSize(Device.getScreenWidth(), Device.getScreenHeight());

        screens[2] = new Controller();
        Controller c2 = screens[2];
        c2.init(1, 2, 0);
        c2.setTitle(title, (Image) null);
        c2.setItem(1, 1, exitText, (Image[]) null, 0);
        if (hasLink) {
            c2.setSoftKey(24, 0);
        }
        // Past the limit, screen 2 offers key 6, which quits, instead of key 5, which resets the
        // menu.
        if (attempts > maxAttempts) {
            c2.setSoftKey(6, 1);
        } else {
            c2.setSoftKey(5, 1);
        }
        c2.setSize(Device.getScreenWidth(), Device.getScreenHeight());
    }

    public final String getUrl() {
        if (!linkEnabled) return null;
        return Device.getText(480);
    }
}
