/*
 * Runs Eda inside MicroEmulator's headless device and drives it only through the emulator's
 * display, as a user would. Before each test, start() launches a fresh MIDlet and waits for its
 * first screen. Tests then go through the helpers: press fires a command by its label, and settle
 * blocks until the event thread has run everything queued. command looks for a label among the
 * soft keys and then among the focused item's commands. Each step asserts on the titles, texts and
 * items of the screen that comes up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Each test starts Eda in MicroEmulator's headless device and drives it as a phone does: it fires
 * the commands that the current screen offers and reads the screen that comes up.
 */
public class EdaTest {

   /**
    * Title openForm expects, which shows that OK reached the patient form and not some other
    * screen.
    */
   private static final String FORM = "Сведения о больном";
   /**
    * Compared as a whole, including the line break, against the text of the error screen.
    */
   private static final String WEIGHT_ERROR = "Неверный вес\nвведите вес от 1 до 200 кг.";
   /**
    * Key code sent once per choice item to move focus down from the group choice.
    */
   private static final int DOWN_KEY = -2;

   private MIDlet mMidlet;
   private DisplayAccess mDisplay;

   @Before
   public void start() throws Exception {
      System.setProperty("java.awt.headless", "true");
      // Captured so the assertion below proves a new Eda started, not the MIDlet still current
      // from an earlier test.
      MIDlet previous = MIDletBridge.getCurrentMIDlet();
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Eda"});
      mMidlet = MIDletBridge.getCurrentMIDlet();
      assertTrue(mMidlet instanceof Eda && mMidlet != previous);
      mDisplay = MIDletBridge.getMIDletAccess(mMidlet).getDisplayAccess();
      // Without this wait, getCurrent may be read before the intro screen is set.
      settle();
   }

   @Test
   public void startShowsTheIntroAndOkShowsThePatientForm() throws Exception {
      TextBox intro = (TextBox) mDisplay.getCurrent();
      assertEquals("Парентеральное питание", intro.getTitle());
      assertTrue(intro.getString().startsWith("Данная программа расчитывает объем и состав "
            + "парентерального питания для разных групп больных"));
      // The intro offers exactly one soft key, OK, since softKeyLabels joins every label in order.
      assertEquals("[OK]", softKeyLabels());

      Form form = openForm();
      ChoiceGroup groups = (ChoiceGroup) form.get(0);
      assertEquals("Категория больных", groups.getLabel());
      assertEquals(3, groups.size());
      assertEquals("Группа А Группа В Группа С",
            groups.getString(0) + " " + groups.getString(1) + " " + groups.getString(2));
      assertEquals("Вес больного(кг)", form.get(1).getLabel());
      assertEquals("Азот (г)", form.get(2).getLabel());
      assertEquals("[Расчет][Exit]", softKeyLabels());
   }

   @Test
   public void calculationAppliesTheRulesOfEachGroup() throws Exception {
      Form form = openForm();
      // Group A at 70 kg: water 2100.0 is 30 ml per kg and sodium 70.0 is 1 mmol per kg.
      String a = result(form, 0, "70", "10", "Результат");
      assertTrue(a, a.startsWith("Расчет питания на сутки пребывания\nмасса тела 70 кг.\n"
            + "Вода 2100.0 мл.\nНатрий 70.0 ммоль.\n"));
      assertTrue(a, a.endsWith("Суточный объем препарата 78.4 мл.\n"));
      // Back must return the same Form object, so values entered on it stay for the next
      // calculation.
      assertSame(form, press("Back"));

      String b = result(form, 1, "70", "10", "Результат");
      assertTrue(b, b.contains("Вода 3500.0 мл.\nНатрий 140.0-210.0 ммоль.\n"));
      assertTrue(b, b.contains("Хлор 140.0-210.0 ммоль.\n"));
      assertSame(form, press("Back"));

      String c = result(form, 2, "70", "10", "Результат");
      // Group C gives ranges: for 70 kg, water 4900.0 to 7000.0 is 70 to 100 ml per kg.
      assertTrue(c, c.contains("Вода 4900.0-7000.0 мл.\nНатрий 210.0-280.0 ммоль.\n"
            + "Калий 210.0-280.0 ммоль.\nКальций 14.0 ммоль.\nМагний 21.0-28.0 ммоль.\n"
            + "Хлор 210.0-280.0 ммоль.\nБелки 140.0 г.\nЖиры 210.0 г.\nУглеводы 350.0-490.0 г.\n"
            + "Ккалории 3500.0-4200.0\n"));
      assertSame(form, press("Back"));
      // After Back the form still holds the last group, weight and nitrogen that were entered.
      assertEntered(form, 2, "70", "10");
   }

   @Test
   public void wrongWeightOrNoNitrogenShowsAnError() throws Exception {
      Form form = openForm();
      // Empty, zero, above 200 and a lone minus sign all give the same weight error.
      String[] weights = {"", "0", "201", "-"};
      for (int i = 0; i < weights.length; i++) {
         assertEquals(WEIGHT_ERROR, result(form, 0, weights[i], "10", "Ошибка"));
         assertSame(form, press("Back"));
      }
      // Nitrogen checks run with a valid weight, so each error comes from the nitrogen field
      // alone.
      String[] nitrogens = {"", "-", "-5"};
      for (int i = 0; i < nitrogens.length; i++) {
         assertEquals("Азот не может быть равен 0", result(form, 0, "70", nitrogens[i], "Ошибка"));
         assertSame(form, press("Back"));
      }
   }

   @Test
   public void infoDescribesTheFocusedGroup() throws Exception {
      Form form = openForm();
      ChoiceGroup groups = (ChoiceGroup) form.get(0);
      String[] descriptions = {"Группа \"легких\" больных", "Средняя степень тяжести.",
            "Состояние тяжелое."};
      for (int i = 0; i < descriptions.length; i++) {
         // Info reads the selected group, and the title of its screen is that group's own string.
         groups.setSelectedIndex(i, true);
         TextBox info = (TextBox) press("Info");
         assertEquals(groups.getString(i), info.getTitle());
         assertTrue(info.getString(), info.getString().startsWith(descriptions[i]));
         assertSame(form, press("Back"));
      }
   }

   @Test
   public void weightFieldOpensTheWeightCalculator() throws Exception {
      Form form = openForm();
      // One down key per choice item moves focus off the choice group, so the weight field's own
      // commands are offered.
      for (int i = 0; i < ((ChoiceGroup) form.get(0)).size(); i++) {
         mDisplay.keyPressed(DOWN_KEY);
         mDisplay.keyReleased(DOWN_KEY);
      }
      // Key events are queued, so wait for them before command reads the focused item.
      settle();
      enter(form, 1, "70", "10");
      assertEquals("Калькулятор веса", press("Расчет Веса").getTitle());
      assertSame(form, press("Back"));
      assertEntered(form, 1, "70", "10");
   }

   @Test
   public void exitDestroysTheMidletAndReturnsToTheLauncher() throws Exception {
      openForm();
      Displayable form = mDisplay.getCurrent();
      // Fired directly rather than through press; the loop below polls up to 100 times, 50 ms
      // apart, for the launcher to take over.
      mDisplay.commandAction(command("Exit"), form);
      for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) {
         Thread.sleep(50);
      }
      assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
      // A null context shows the destroyed MIDlet is no longer registered with the bridge.
      assertNull(MIDletBridge.getMIDletContext(mMidlet));
   }

   private Form openForm() throws Exception {
      Form form = (Form) press("OK");
      assertEquals(FORM, form.getTitle());
      return form;
   }

   /**
    * Relies on item order: choice at 0, weight at 1, nitrogen at 2; any other layout makes the
    * casts throw.
    */
   private void enter(Form form, int group, String weight, String nitrogen) {
      ((ChoiceGroup) form.get(0)).setSelectedIndex(group, true);
      ((TextField) form.get(1)).setString(weight);
      ((TextField) form.get(2)).setString(nitrogen);
   }

   private void assertEntered(Form form, int group, String weight, String nitrogen) {
      assertEquals(group, ((ChoiceGroup) form.get(0)).getSelectedIndex());
      assertEquals(weight, ((TextField) form.get(1)).getString());
      assertEquals(nitrogen, ((TextField) form.get(2)).getString());
   }

   /** Enters the values, fires Расчет and returns the text of the screen with that title. */
   private String result(Form form, int group, String weight, String nitrogen, String title)
         throws Exception {
      enter(form, group, weight, nitrogen);
      // Both the result screen and the error screen are TextBoxes, and only the title tells them
      // apart.
      TextBox screen = (TextBox) press("Расчет");
      assertEquals(title, screen.getTitle());
      return screen.getString();
   }

   /** Fires the command with that label and waits for the next screen. */
   private Displayable press(String label) throws Exception {
      // Kept so the check after settling can tell whether the command replaced the screen.
      Displayable screen = mDisplay.getCurrent();
      mDisplay.commandAction(command(label), screen);
      settle();
      // Any command that leaves the same Displayable current fails the test.
      assertTrue(label + " changed no screen", mDisplay.getCurrent() != screen);
      return mDisplay.getCurrent();
   }

   /** Waits until the emulator's event thread has handled what is queued, screens and keys. */
   private void settle() throws InterruptedException {
      // callSerially runs after events queued earlier, so the countdown means those events have
      // been handled.
      final CountDownLatch done = new CountDownLatch(1);
      mDisplay.getDisplay().callSerially(new Runnable() {
         public void run() {
            done.countDown();
         }
      });
      // The five-second limit fails the test instead of hanging it when the event thread is stuck.
      assertTrue(done.await(5, TimeUnit.SECONDS));
   }

   /**
    * The command on a soft key, or else the focused item's, which MicroEmulator 2.0.4 offers only
    * through the form's package-private getCommands.
    */
   private Command command(String label) throws Exception {
      // Soft keys come first in the list, so a soft key wins over an item command with the same
      // label.
      List commands = softKeys();
      if (mDisplay.getCurrent() instanceof Form) {
         // Reflection is needed because getCommands is not public.
         Method items = Form.class.getDeclaredMethod("getCommands");
         items.setAccessible(true);
         commands.addAll((Vector) items.invoke(mDisplay.getCurrent()));
      }
      for (int i = 0; i < commands.size(); i++) {
         if (((Command) commands.get(i)).getLabel().equals(label)) {
            return (Command) commands.get(i);
         }
      }
      // fail throws, so the return below is never reached.
      fail(label + " is not offered on " + mDisplay.getCurrent().getTitle());
      return null;
   }

   private List softKeys() {
      List commands = new ArrayList();
      // The UI holds CommandUI wrappers, and each is unwrapped to the Command it carries.
      Vector keys = mDisplay.getCurrentUI().getCommandsUI();
      for (int i = 0; i < keys.size(); i++) {
         commands.add(((CommandUI) keys.get(i)).getCommand());
      }
      return commands;
   }

   private String softKeyLabels() {
      // Builds a string such as "[Расчет][Exit]", with one bracketed label per soft key.
      String labels = "";
      List commands = softKeys();
      for (int i = 0; i < commands.size(); i++) {
         labels += "[" + ((Command) commands.get(i)).getLabel() + "]";
      }
      return labels;
   }
}
