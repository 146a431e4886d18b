/*
 * Drives lcdui screens that scripts open and checks what the scripts get back once the user acts.
 * A script shows an alert or builds a form, suspends, and after it resumes stores the resume value
 * and the pressed command's label in named variables. The test waits for the screen, changes
 * fields where needed and triggers a command the way a soft key would. It then runs a frame so the
 * script resumes, and checks the variables.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class FormAndAlertTest {

    /** The screen the display shows once it has switched to one of that class (it switches on its own thread). */
    private static Displayable shown(Class type) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds; on timeout it returns whatever screen
        // is current, so the caller's cast or assertion fails.
        for (int i = 0; i < 500 && !type.isInstance(GameMidlet.display.getCurrent()); i++)
            Thread.sleep(10);
        return GameMidlet.display.getCurrent();
    }

    /** Presses the command of that label on the current screen, as the device's soft key does. */
    private static void press(String label) throws Exception {
        Displayable screen = shown(Displayable.class);
        // getCommands and getCommandListener are non-public on the Displayable class used here, so
        // they are looked up and opened by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            // The listener is called on the test thread with the first command whose label
            // matches.
            if (command.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
                return;
            }
        }
        fail("no command " + label);
    }

    @Test
    public void alertsShowAndResumeTheScriptWithOne() throws Exception {
        Etf e = new Etf();
        int title = e.string("T"), text = e.string("Hello"), res1 = e.string("res1"), res2 = e.string("res2");
        int label1 = e.string("label1"), label2 = e.string("label2"), yes = e.string("Yes"), no = e.string("No");
        // Two alerts in a row, the first from native 121 with -2 and the second from 22532 with
        // Yes and No. After each resume the script stores its resume value and the label it reads.
        e.function(0).str(title).str(text).push(-2).call(121, 3, false)
                .str(res1).suspend().call(54, 2, false).str(label1).call(1798, 0, true).call(64, 2, false)
                .str(title).str(text).str(yes).str(no).call(22532, 4, false)
                .str(res2).suspend().call(54, 2, false).str(label2).call(1798, 0, true).call(64, 2, false).ret();
        TestDevice.load("alert", e, 1);
        Alert alert = (Alert) shown(Alert.class);
        assertEquals("Hello", alert.getString());
        // A frame runs before the press and res1 must still be unset, so the script stays
        // suspended until a command is chosen.
        TestDevice.frame();
        assertNull(Scripts.var("res1"));
        press("确认");
        // After the command the display returns to the main screen; the script resumes on the next
        // frame.
        assertSame(AppContext.mainScreen, shown(AppContext.class));
        TestDevice.frame();
        assertEquals(1, Scripts.intVar("res1"));
        assertEquals("确认", Scripts.var("label1"));
        shown(Alert.class);
        press("No");
        TestDevice.frame();
        // Pressing No still resumes the script with 1; only the label tells the two commands
        // apart.
        assertEquals(1, Scripts.intVar("res2"));
        assertEquals("No", Scripts.var("label2"));
    }

    @Test
    public void formFieldsComeBackToTheScript() throws Exception {
        Etf e = new Etf();
        int title = e.string("Login"), name = e.string("Name"), init = e.string("init"), ok = e.string("OK");
        int preset = e.string("preset"), pick = e.string("Pick"), xy = e.string("x,y"), comma = e.string(",");
        int info = e.string("Info"), note = e.string("note"), res = e.string("res"), text = e.string("text");
        int flags = e.string("flags"), label = e.string("label");
        // Local 0 holds the form and local 1 the selection array, hence the 2 extra locals.
        e.function(2).str(title).call(1792, 1, true).store(0)
                .load(0).str(name).str(init).push(20).push(0).call(1793, 5, false)
                .load(0).push(0).str(preset).call(1797, 3, false)
                .load(0).str(ok).push(4).push(1).call(1794, 4, false)
                // a multiple-choice group of "x" and "y" with "y" selected
                .load(0).str(pick).push(2).str(xy).str(comma).call(13585, 2, true).call(1799, 4, false)
                .push(2).op(0x38, 0).store(1).push(1).load(1).push(1).op(0x37)
                .load(0).push(1).load(1).call(1800, 3, false)
                .load(0).push(2).str(info).str(note).call(1808, 4, false)
                .load(0).call(1795, 1, false)
                .str(res).suspend().call(54, 2, false)
                .str(text).load(0).push(0).call(1796, 2, true).call(64, 2, false)
                .str(flags).load(0).push(1).call(1801, 2, true).call(64, 2, false)
                .str(label).call(1798, 0, true).call(64, 2, false).ret();
        TestDevice.load("form", e, 1);
        Form form = (Form) shown(Form.class);
        // Three items: the text field, the choice group and the Info item.
        assertEquals(3, form.size());
        TextField field = (TextField) form.get(0);
        assertEquals("preset", field.getString());
        assertTrue(((ChoiceGroup) form.get(1)).isSelected(1));
        // Typed over the preset text, so the script must read the field's current contents rather
        // than what it set.
        field.setString("typed");
        press("OK");
        TestDevice.frame();
        assertEquals(1, Scripts.intVar("res"));
        assertEquals("typed", Scripts.var("text"));
        assertArrayEquals(new boolean[] { false, true }, (boolean[]) Scripts.var("flags"));
        assertEquals("OK", Scripts.var("label"));
    }
}
