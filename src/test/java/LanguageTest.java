/*
 * Checks how the MIDlet settles its language. With a "pt" locale and no stored choice it shows a
 * form, and the entry picked there is stored, used and kept across a restart. A MIDlet-Language
 * descriptor entry overrides the locale and also sets the menu's text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LanguageTest {
    @Test
    public void formChoiceIsUsedAndRememberedAtTheNextStart() throws Exception {
        Host host = new Host("pt", null);
        Host.waitFor("the language form", () -> host.current() instanceof Form);
        Form form = (Form) host.current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(4, true);
        MIDletBridge.getMIDletAccess(host.midlet).getDisplayAccess().commandAction(new Command("Done", Command.OK, 1), form);
        host.waitState(9);
        assertEquals("de", host.staticField("GameMidlet", "language"));

        Host next = host.restart();
        next.waitState(9);
        assertEquals("de", next.staticField("GameMidlet", "language"));
        // Because the choice was stored, the form is not shown again.
        assertTrue(!(next.current() instanceof Form));
        next.stop();
    }

    @Test
    public void aCodeInTheDescriptorWinsOverTheLocale() throws Exception {
        Host host = new Host("pt", null, "MIDlet-Language: it").skipIntro().waitState(9);
        assertEquals("it", host.staticField("GameMidlet", "language"));
        assertEquals("Gioca", ((String[]) host.get("menu.m_menuItems"))[0]);
        host.stop();
    }
}
