// STAND-IN: this class stands in for the maker's outside portal of links to other games. It
// connects nowhere; it offers one variant (so one link shows in the main menu) and shows a
// blank page that closes on the back action.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameSurface {

    // Variant 0 keeps menu kind 19 (one portal link); -1 would hide every link (MenuScreen).
    static int variant = 0;
    static boolean opened;
    static int width;
    static int height;

    static void init(Object midlet, Object display, int w, int h) {
        width = w;
        height = h;
    }

    static boolean isAvailable() {
        return variant != -1;
    }

    static int getVariant() {
        return variant;
    }

    static boolean isWideScreen() {
        return width > height;
    }

    static void open(String title, int language) {
        opened = true;
    }

    static void draw(Graphics g) {
        if (opened) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
        }
    }

    // Returns true once the page is closed, which the back action (26) does.
    static boolean handleAction(int action) {
        if (action == 26) {
            opened = false;
        }
        return !opened;
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    static void onPointerPressed(int x, int y) {
    }

    static void onPointerReleased(int x, int y) {
    }

    static void onPointerDragged(int x, int y) {
    }
}
