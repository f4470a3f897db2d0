package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the running game through the menu's help, about and more-games screens. It checks that
 * each key scrolls help by 20 pixels and that the right soft key returns to scene 2, the menu.
 */
public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        scene(2);
        // Screens 9 and 10 share HelpScreen's scroll fields, so each pass checks the offset is
        // back at 0 before the next. Two DOWNs give -40 and one UP gives -20.
        for (int screen = 9; screen <= 10; screen++) {
            scene(screen);
            assertTrue(getInt("HelpScreen", "scrollMax") > 0);
            key(DOWN);
            key(DOWN);
            assertEquals(-40, getInt("HelpScreen", "scrollOffset"));
            key(UP);
            assertEquals(-20, getInt("HelpScreen", "scrollOffset"));
            key(SOFT_RIGHT);
            assertEquals(2, scene());
            assertEquals(0, getInt("HelpScreen", "scrollOffset"));
        }
        String[] help = (String[]) get("HelpScreen", "helps");
        String[] about = (String[]) get("HelpScreen", "aboutStrings");
        assertTrue(help[0].contains("Ph\u00edm 5: b\u1eafn"));
        assertTrue(about[0].contains("Mike"));
    }

    @Test
    public void moreGamesGoesBackToTheMenu() throws Exception {
        scene(2);
        scene(29);
        key(FIRE);
        assertEquals(29, scene());
        key(SOFT_RIGHT);
        assertEquals(2, scene());
    }
}
