/*
 * Drives the program through a Host harness: it waits for the intro canvas, then state 12 and then
 * state 9, and checks the menu's item labels before stopping.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsIntroThenSplashThenTheMainMenu() throws Exception {
        Host host = new Host();
        // The intro counts as shown once the current display is the object in ResourceCanvas's
        // static instance field.
        host.until("the intro", () -> host.current() == host.staticField("ResourceCanvas", "instance"));
        host.waitState(12);
        host.waitState(9);
        assertArrayEquals(new String[] {"Play", "Best times", "Options", "About", "Help", "Exit"},
                (String[]) host.get("menu.m_menuItems"));
        host.stop();
    }
}
