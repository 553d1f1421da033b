import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// The portal stand-in GameSurface as the main menu reaches it.
public class PortalTest {

    // initScreen drops the records of hidden menu kinds for good; this copy puts them back.
    static final byte[][] records = ScriptTable.getRecords().clone();

    @BeforeClass
    public static void boot() throws Exception {
        Play.boot();
        // The MIDlet paints its boot frame (state 0) by itself; let it finish before steering.
        for (int i = 0; i < 100 && Graphics2.gameState == 0; i++) {
            Thread.sleep(10);
        }
        // If the MIDlet's own boot frame has not come within 100 x 10 ms, the test paints one to
        // leave state 0.
        if (Graphics2.gameState == 0) {
            Play.frames(1);
        }
    }

    @Test
    public void portalOpensFromMainMenuAndBackKeyReturns() throws Exception {
        // Variant 0 is the one whose main menu lists a portal link, as
        // menuListsPortalLinkOnlyForItsVariant checks.
        GameSurface.variant = 0;
        Play.mainMenu();
        Play.choose(19);
        assertEquals(42, Graphics2.gameState);
        Play.press(-7);
        assertEquals(10, Graphics2.gameState);
    }

    @Test
    public void menuListsPortalLinkOnlyForItsVariant() {
        assertEquals(0, portalLinks(-1));
        assertEquals(1, portalLinks(0));
    }

    // Number of portal links (kinds 19, 20, 21) in the main menu built for the variant.
    static int portalLinks(int variant) {
        // Also restored before initScreen, since an earlier build may have dropped records this
        // build needs.
        restoreMenus();
        GameSurface.variant = variant;
        MenuScreen.initScreen();
        byte[] root = ScriptTable.getRecords()[0];
        int links = 0;
        // Bytes from 5 on are read as record indexes of the root menu's items, and an item's kind
        // is byte 0 of its record.
        for (int p = 5; p < root.length; p++) {
            int kind = ScriptTable.getRecords()[root[p]][0];
            if (kind == 19 || kind == 20 || kind == 21) {
                links++;
            }
        }
        // Variant and records are put back, so later tests see the full menu.
        GameSurface.variant = 0;
        restoreMenus();
        return links;
    }

    static void restoreMenus() {
        for (int i = 0; i < records.length; i++) {
            ScriptTable.setRecord(records[i], i);
        }
    }
}
