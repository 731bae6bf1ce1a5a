/*
 * For each of the five languages, loads that language's strings from the pack's properties file
 * and starts the MIDlet in it. It then draws every listed menu state, a Klondike deal and the
 * results screen onto a 240 by 320 image. After each draw it compares chosen fields of the menu or
 * game with the matching properties, so a wrong string in any one language fails the test.
 */
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Every menu state (the splash is seen at every start, the results after a win) and the board open and draw in each language, with that language's strings. */
public class ScreensTest {
    /**
     * State 12 is not listed; 22, the results, is reached by winning below.
     */
    private static final int[] STATES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 20, 21};

    @Test
    public void everyScreenInEveryLanguage() throws Exception {
        for (String language : new String[] {"en", "fr", "es", "de", "it"}) {
            Properties text = new Properties();
            // The path is relative to the working directory, so the test runs from the project
            // root.
            try (InputStream in = new FileInputStream("src/pack/" + language + ".properties")) {
                text.load(in);
            }
            Host host = new Host(language, null).skipIntro().waitState(9);
            assertEquals(language, host.staticField("GameMidlet", "language"));
            Graphics g = Image.createImage(240, 320).getGraphics();
            ((long[][]) host.get("bestTimes"))[0][0] = 30;
            for (int state : STATES) {
                // Each state is entered and drawn as scene then overlay, so drawing must not throw
                // in any language.
                host.call("menu", "setState", state);
                host.call("menu", "drawScene", g);
                host.call("menu", "drawOverlay", g);
                switch (state) {
                case 0:
                    assertEquals(text.getProperty("about.0"), host.get("menu.m_title"));
                    break;
                case 1:
                    assertEquals("1 " + text.getProperty("games.0"), ((String[]) host.get("menu.m_menuItems"))[0]);
                    break;
                case 4:
                    assertEquals(text.getProperty("rules.0"), host.get("menu.m_title"));
                    break;
                case 5:
                    assertEquals(text.getProperty("help.0"), host.get("menu.m_title"));
                    break;
                case 9:
                    assertEquals(text.getProperty("main.5"), ((String[]) host.get("menu.m_menuItems"))[5]);
                    assertEquals(text.getProperty("keys.7"), ((String[]) host.get("menu.keyLabels"))[0]);
                    break;
                case 10:
                    assertEquals(text.getProperty("options.5"), ((String[]) host.get("menu.m_menuItems"))[5]);
                    break;
                case 20:
                    assertEquals(text.getProperty("scores.5"), ((String[][]) host.get("menu.m_highScore"))[0][5]);
                    break;
                default:
                    break;
                }
            }
            host.call("menu", "setState", 9);
            host.play(0);
            host.call("game", "drawScene", g);
            assertEquals(text.getProperty("pause.0"), host.get("game.pauseLine1"));
            assertEquals(text.getProperty("score.prefix"), host.get("game.scorePrefix"));
            // These keys, sent during the deal, end in the results state 22.
            host.keys('#', '6', '9', '6', '4', '6').waitState(22);
            host.call("menu", "drawScene", g);
            assertEquals(text.getProperty("result.0"), ((Object[]) host.get("menu.m_resultStrings"))[0]);
            host.stop();
        }
    }
}
