/*
 * Turns a settings string of links separated by "!.!" into URLs and builds the menu controllers
 * that display links. fetchLinks parses the string, adds query parameters to each real URL and
 * lets per-index application properties override entries. buildMenu keeps only non-null URLs,
 * creating one Controller per link plus exit and more controllers. All state is static and shared;
 * run opens linkUrl and sets selectedIndex to -1 when openUrl reports failure.
 */
import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable {
    public static int activeIndex;
    static Controller adMenu;
    static Controller[] menuItems;
    static Controller moreMenu;
    static Controller exitMenu;
    static String[] pageUrls;
    static int scrollOffset;
    static int selectedIndex;
    static int pendingIndex;
    static int itemCount;
    static int[][] sizes;
    static int itemHeight;
    static String linkUrl;
    static Image leftIcon;
    static Image rightIcon;

    public final void run() {
        if (!GameMidlet.openUrl(linkUrl)) {
            selectedIndex = -1;
        }
    }

    public static String[] fetchLinks() {
        String raw;
        if ((raw = Device.getSetting(5)) == null) {
            return new String[]{"none"};
        }
        int count = 0;
        int pos = 0;
        // Counts segments: "a!.!b" gives 2, a trailing delimiter as in "a!.!" gives 1, and an
        // empty string gives 0, yielding an empty array.
        while (pos < raw.length()) {
            count++;
            if ((pos = raw.indexOf("!.!", pos)) == -1) {
                break;
            }
            pos += "!.!".length();
        }

        String[] links = new String[count];
        pos = 0;
        String loc = Device.getText(469);
        for (int i = 0; i < count; i++) {
            int delim;
            if ((delim = raw.indexOf("!.!", pos)) == -1) {
                delim = raw.length();
            }
            // An empty segment, as between two adjacent delimiters, becomes "nolink"; "none"
            // becomes null and "nolink" is kept as is.
            if (pos < delim) {
                String url = raw.substring(pos, delim);
                if ("none".equals(url)) {
                    links[i] = null;
                } else if (!"nolink".equals(url)) {
                    // Each parameter is appended with "&" only when absent, so a URL that already
                    // has it keeps its own value; the language check matches "lng" without "=".
                    if (url.indexOf("aid=") == -1) {
                        url = new StringBuffer().append(url).append("&aid=").append("APP_ID").toString();
                    }
                    if (url.indexOf("clk=") == -1) {
                        url = new StringBuffer().append(url).append("&clk=").append(0).toString();
                    }
                    if (url.indexOf("car=") == -1) {
                        url = new StringBuffer().append(url).append("&car=").append(Device.getSetting(2)).toString();
                    }
                    if (url.indexOf("lng") == -1) {
                        url = new StringBuffer().append(url).append("&lng=").append(loc).toString();
                    }
                    links[i] = url;
                } else {
                    links[i] = "nolink";
                }
            } else {
                links[i] = "nolink";
            }

            // an application property may override the link
            String property;
            if ((property = Device.getProperty(new StringBuffer().append("DCHOC-GMG-").append(i).toString())) != null && !property.equals("")) {
                String trimmed;
                // A property of "none" or equal to setting 25 removes the link by setting it to
                // null; any other non-empty value replaces it after trimming.
                if ((trimmed = property.trim()).equals("none") || trimmed.equals(Device.getSetting(25))) {
                    trimmed = null;
                }
                links[i] = trimmed;
            }
            // Moves past the delimiter to the start of the next segment.
            pos = delim + "!.!".length();
        }
        return links;
    }

    /**
     * imageIds, altStringIds and altImageIds must be at least as long as stringIds, and linkUrls
     * no longer than stringIds, since linkUrls indexes the per-link arrays.
     */
    public static void buildMenu(int[] stringIds, int[] imageIds, int[] altStringIds, int[] altImageIds, String[] linkUrls, int screenWidth, int screenHeight) {
        String[] linkTexts = new String[stringIds.length];
        Image[] linkIcons = new Image[linkTexts.length];
        String[] altTexts = new String[linkTexts.length];
        Image[] altIcons = new Image[linkTexts.length];
        for (int k = 0; k < linkTexts.length; k++) {
            linkTexts[k] = Device.getText(stringIds[k]);
            linkIcons[k] = Device.getImage(imageIds[k]);
            altTexts[k] = Device.getText(altStringIds[k]);
            altIcons[k] = Device.getImage(altImageIds[k]);
        }

        pageUrls = linkUrls;
        itemCount = 0;
        for (int i = 0; i < linkUrls.length; i++) {
            if (linkUrls[i] != null) {
                itemCount++;
            }
        }
        itemHeight = 34;
        int iconPadding = 0;
        // Arrow images are loaded only with two or more links, and each item is narrowed by both
        // icon widths plus 10, e.g. two 12-pixel icons give 34.
        if (itemCount > 1) {
            leftIcon = Device.getImage(65536);
            rightIcon = Device.getImage(65537);
            iconPadding = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        // pageUrls is rebuilt without nulls so pageUrls[idx] and menuItems[idx] refer to the same
        // link.
        pageUrls = new String[itemCount];
        menuItems = new Controller[itemCount];
        int idx = 0;
        for (int i = 0; i < linkUrls.length; i++) {
            if (linkUrls[i] != null) {
                pageUrls[idx] = linkUrls[i];
                String altText = null;
                boolean hasAltIcon = false;
                Image altIcon = null;
                Image icon = null;
                if (linkIcons[i] != null) {
                    icon = linkIcons[i];
                }
                String text = null;
                if (linkTexts[i] != null) {
                    text = linkTexts[i];
                }
                if (altIcons[i] != null) {
                    altIcon = altIcons[i];
                    hasAltIcon = true;
                }
                if (altTexts[i] != null) {
                    altText = new StringBuffer().append(altTexts[i]).append(Device.getSuffix(2)).toString();
                }

                Controller item;
                (item = new Controller()).init(1, 2, hasAltIcon ? 1 : 0);
                item.setTitle(text, icon);
                // With an alt icon, the icon fills slot 0 and the suffixed alt text slot 1;
                // otherwise the alt text takes slot 0.
                if (altIcon != null) {
                    item.setItem(0, 1, null, new Image[]{altIcon}, 0);
                    item.setItem(1, 1, altText, (Image[])null, 0);
                } else {
                    item.setItem(0, 1, altText, (Image[])null, 0);
                }
                item.setInset(34, 0);
                item.setInset(5, 1);
                item.setSize(Device.getScreenWidth() - iconPadding, Device.getScreenHeight());
                menuItems[idx] = item;
                idx++;
            }
        }

        // The exit and more controllers share title text 460 and differ only in their single
        // item's text.
        String title = Device.getText(460);
        (exitMenu = new Controller()).init(1, 1, 0);
        exitMenu.setTitle(title, (Image)null);
        exitMenu.setItem(0, 1, Device.getText(470), (Image[])null, 0);
        exitMenu.setInset(1, 0);
        exitMenu.setSize(Device.getScreenWidth(), Device.getScreenHeight());

        (moreMenu = new Controller()).init(1, 1, 0);
        moreMenu.setTitle(title, (Image)null);
        moreMenu.setItem(0, 1, Device.getText(459), (Image[])null, 0);
        moreMenu.setInset(1, 0);
        moreMenu.setSize(Device.getScreenWidth(), Device.getScreenHeight());
    }
}
