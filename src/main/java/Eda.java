/*
 * Guides the user through an uneditable intro screen and a patient form (one of three groups, body
 * weight in kg, nitrogen in grams), then shows a per-day nutrition breakdown scaled by weight, or
 * an error screen. The constructor builds the intro box and the form once, and startApp only
 * fetches the Display and shows the intro. Both commandAction overloads share mDisplay and the
 * form's items and switch the current screen. Result, error, group-info and weight screens are
 * built fresh on each command, and Back returns from them to the same form, so entered values
 * stay. mDisplay is set in startApp, so commands work only after it has run.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Screen commands (Exit, Back, OK, calculation) arrive through the Displayable overload. The Info
 * command is attached to the choice group item and the weight calculation command to the weight
 * field, so they arrive through the Item overload.
 */
public class Eda extends MIDlet implements CommandListener, 
		       ItemCommandListener { //реализуем два интерфейса

   /**
    * Null until startApp runs; every screen switch in both handlers goes through it.
    */
   private Display               mDisplay;

   private Command               mExitCommand = new Command("Exit", Command.EXIT, 0);
   private Command               mInfoCommand = new Command("Info", Command.HELP, 0);
   private Command               mBackCommand = new Command("Back",Command.BACK, 0);
   /**
    * This command and mCalcVesCommand share type OK and priority 0, so the handlers tell them
    * apart only by reference (==), never by type.
    */
   private Command               mCalcCommand = new Command("Расчет",Command.OK, 0);
   private Command               mCalcVesCommand = new Command("Расчет Веса",Command.OK, 0);
   private Command               mOkCommand = new Command("OK",Command.OK, 0);

   private TextBox               mPrevText;
   /**
    * Item order is relied on elsewhere: index 0 is the group choice, 1 the weight field and 2 the
    * nitrogen field, read back with get(1) and get(2) and cast to TextField.
    */
   private Form                  mPatientForm;
   private ChoiceGroup           mPatientType;

   //==========================================================================
   public Eda() {

      String        mPrevTextHead;
      String        prevText;

      mPrevTextHead = "Парентеральное питание";
      prevText = "Данная программа расчитывает объем и состав "
                 + "парентерального питания для разных групп больных (см. пункт info).\n"
		 + "Расчет производится исходя из принадлежности больного к той или иной группе, а так "
                 + "же исходя из количества азота в препарате для парентерального питания.\n"
                 + "Разработчики: \n"
                 + "Программа: Иванов Пётр (developer@mail.example),\n"
                 + "Маркетинг: Сергеев Олег (marketing@mail.example).\n"
                 + "Сайт, где можно заказать программу: "
                 + "\nhttp://www.medsoft.example";

      // Maximum size is set to the text's own length, so the uneditable box holds exactly this
      // text.
      mPrevText = new TextBox(mPrevTextHead, prevText, prevText.length(), TextField.UNEDITABLE);
      mPrevText.addCommand(mOkCommand);
      mPrevText.setCommandListener(this);

      mPatientForm = new Form("Сведения о больном");

      String[] mType = {"Группа А", "Группа В", "Группа С"};

      // EXCLUSIVE lets only one group be selected, and its index 0 to 2 drives both the info text
      // and the coefficient switch in the handlers.
      mPatientType = new ChoiceGroup("Категория больных", Choice.EXCLUSIVE, mType, null);
      mPatientType.addCommand(mInfoCommand);
      mPatientType.setItemCommandListener(this);
      mPatientForm.append(mPatientType);
      // NUMERIC accepts whole numbers only, and the 3-character limit caps the entry at 999; the
      // handler then rejects anything outside 1 to 200.
      TextField mVesField = new TextField("Вес больного(кг)", "", 3, TextField.NUMERIC);
      mVesField.addCommand(mCalcVesCommand);
      mVesField.setItemCommandListener(this);
      mPatientForm.append(mVesField);
      // Appended third so it sits at form index 2. DECIMAL allows a fractional amount of up to 6
      // characters.
      mPatientForm.append(new TextField("Азот (г)", "", 6, TextField.DECIMAL));

      mPatientForm.addCommand(mCalcCommand);
      mPatientForm.addCommand(mExitCommand);
      mPatientForm.setCommandListener(this);

   }

   //==========================================================================
   public void startApp() {
      // Each call to startApp sets the intro screen as current, so a resume after pauseApp shows
      // the intro again, not the form.
      mDisplay = Display.getDisplay(this);
      mDisplay.setCurrent(mPrevText);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }
   //==========================================================================
   public void commandAction(Command command, Item item) {
      /*если нажата кнопка info рядом с одним из типов больных*/
      if (command == mInfoCommand) {

         String mPatientGrSel;
         // The same index chooses the title, from the choice label, and the description from the
         // switch below. The switch covers exactly the three entries of mType.
         int mPatientIndex = mPatientType.getSelectedIndex();
         mPatientGrSel = mPatientType.getString(mPatientIndex);
         String mGroup = "";
         switch (mPatientIndex) {
            case 0:
               mGroup = "Группа \"легких\" больных с сохраненным дооперационным статусом.\n"
                           + "Продолжительность операции: до 1,5 часа.\n"
                           + "Обезболивание: общее.\n"
                           + "Кровопотеря: незначительная.\n"
                           + "Переливание крови: нет.\n"
                           + "Возраст: молодой или средний.\n"
                           + "Предполагаемый срок парентерального питания: 2-3 дня.";
               break;
            case 1:
               mGroup = "Средняя степень тяжести.\n"
                           + "Продолжительность операции более 2х часов.\n"
                           + "Кровопотеря до 25% объема крови, пониженного питания.\n"
                           + "Имеются сопутствующие заболевания в стадии декомпенсации.\n"
                           + "Предполагаемый срок парентерального питания: до 7 дней.";
               break;
            case 2:
               mGroup = "Состояние тяжелое.\n"
                           + "Разлитой перитонит, злокачественные новообразования, панкреонекроз,"
                           + "ОКН более 24 часов, полые тонкокишечные, панкреатические, желчные свищи,"
                           + "истощение, химио- и рентгенотерапия, анемия,"
                           + "острая кровопотеря более 25% объема крови.\n"
                           + "Предполагаемый срок парентерального питания более 7 дней.";
               break;
         }

         // Titled with the selected label, for example "Группа В" for index 1, and sized to the
         // description's length.
         TextBox mGroup_Text = new TextBox(mPatientGrSel, mGroup, mGroup.length(), TextField.UNEDITABLE);

         mGroup_Text.addCommand(mBackCommand);
         mGroup_Text.setCommandListener(this);
         mDisplay.setCurrent(mGroup_Text);
      } else if (command == mCalcVesCommand) {
         // Editable with any characters, up to 100. Back returns to the form through the
         // Displayable overload.
         TextBox mCalcVes = new TextBox("Калькулятор веса", "тут калькулятор веса", 100, TextField.ANY);
         mCalcVes.addCommand(mBackCommand);
         mCalcVes.setCommandListener(this);
         mDisplay.setCurrent(mCalcVes);
       }
   }

   //==========================================================================
   public void commandAction(Command command, Displayable displayable) {
      // Per-group coefficients per kg; the switch below fills them in from the selected group
      // index.
      int na, kal, kkal, voda, fat, uglev;
      double cal, mag, bel, clor;
      // Divisor applied to the nitrogen amount in the daily volume formula.
      double az = 6.25;
      double vol;
      /* если пользователь нажал на exit в главном меню*/
      if (command == mExitCommand) {
         // destroyApp does nothing here; notifyDestroyed is what tells the application manager the
         // MIDlet has ended.
         destroyApp(false);
         notifyDestroyed();

      /* если пользователь нажал на Back в окне выбора вида больного*/
      } else if (command == mBackCommand) {
         // Returns from the group info, weight, result and error screens to the same Form object,
         // so the user's entries remain.
         mDisplay.setCurrent(mPatientForm);
       /* если пользователь нажал на OK в окне приветствия*/
      } else if (command == mOkCommand) {
         // The intro box's only command leads to the form.
         mDisplay.setCurrent(mPatientForm);
       /* если пользователь нажал на расчет в главном меню*/
      } else if (command == mCalcCommand) {

         // Read fresh on each calculation, so changing the group and pressing the command again
         // recomputes.
         int mPatientIndex = mPatientType.getSelectedIndex();
         // The cast holds only while the form keeps the weight field at index 1 and nitrogen at
         // index 2.
         String mVes = ((TextField) mPatientForm.get(1)).getString();
         String mAzot = ((TextField) mPatientForm.get(2)).getString();

         // An empty field, or one that is no number such as a lone "-", becomes 0, which the 1 to
         // 200 check then rejects. The field holds at most 3 characters.
         double ves, azot;
         try {
            ves = mVes.equals("")? 0 : Double.valueOf(mVes).doubleValue();
         } catch (NumberFormatException e) {
            ves = 0;
         }
         // An empty field, or one that is no number such as a lone "-" or ".", becomes 0, which
         // the check below rejects, as it does a negative amount.
         try {
            azot = mAzot.equals("")? 0 : Double.valueOf(mAzot).doubleValue();
         } catch (NumberFormatException e) {
            azot = 0;
         }

         TextBox mRezult;

         // Weight is checked first, so when both inputs are bad only the weight error is shown.
         if (ves > 200 || ves < 1) {
            String err = "Неверный вес\nвведите вес от 1 до 200 кг.";
            mRezult = new TextBox("Ошибка", err, err.length(), TextField.UNEDITABLE);
         } else {
            // Zero, including empty or unparseable input, and negative amounts are rejected here,
            // which also keeps the volume formula from dividing by zero.
            if (azot <= 0) {
               String err = "Азот не может быть равен 0";
               mRezult = new TextBox("Ошибка", err, err.length(), TextField.UNEDITABLE);
            } else {
               // Zeroing first is needed because the switch has no default. Without it, Java's
               // definite-assignment rule would reject the later uses of these variables.
               voda = 0; na = 0; kal = 0;
               cal = 0.00; mag = 0.00; clor = 0.00;
               bel = 0.00; fat = 0; uglev = 0;
               kkal = 0;

               /*выбор коэффициента в зависимости от типа больного*/
               switch (mPatientIndex) {
                  case 0:
                     voda = 30; na = 1; kal = 1;
                     cal = 0.13; mag = 0.04; clor = 1.5;
                     bel = 1; fat = 2; uglev = 2; kkal = 30;
                     break;
                  case 1:
                     voda = 50; na = 2; kal = 2;
                     cal = 0.15; mag = 0.15; clor = 2;
                     bel = 1.5; fat = 3; uglev = 4; kkal = 40;
                     break;
                  case 2:
                     voda = 70; na = 3; kal = 3;
                     cal = 0.2; mag = 0.3; clor = 3;
                     bel = 2; fat = 3; uglev = 5; kkal = 50;
                     break;
               }
               /*расчет объема препарата для введения в сут.*/
               // The result is ves * ves * bel / (azot * 6.25). For example, 70 kg, group index 0
               // (bel 1) and azot 10 give 4900 / 62.5 = 78.4.
               vol = ves * (ves * bel) / (azot * az);
               //overfloor problem (precision: 3)
               vol = Math.floor(vol * 1000.0) / 1000.0;
               //format data into the ready to display string
               String mRezultStr = "Расчет питания на сутки пребывания\n"
                               +"масса тела " + mVes + " кг.\n";
               //volume
               double voda1 = ves * voda;
               // For group index 2 water is shown as a range from ves*70 up to ves*100 ml, for
               // example 70 kg gives "Вода 4900.0-7000.0 мл."; the other groups show only
               // ves*voda.
               double voda2 = ves * 100;
               if (mPatientIndex == 2) {
                  mRezultStr = mRezultStr.concat("Вода "+voda1+"-"+voda2+" мл.\n");
               } else {
                  mRezultStr = mRezultStr.concat("Вода "+voda1+" мл.\n");
               }
               //natrii
               double natrii1 = ves * 3;
               double natrii2 = ves * 4;
               // The sodium upper bound depends on the group: index 1 goes to ves*3 and index 2 to
               // ves*4, while index 0 shows a single value. For example 70 kg with index 1 gives
               // "140.0-210.0".
               double natrii = ves * na;
               if (mPatientIndex==1) {
                  mRezultStr = mRezultStr.concat("Натрий "+natrii+"-"+natrii1+" ммоль.\n");
               } else
               if (mPatientIndex==2) {
                  mRezultStr = mRezultStr.concat("Натрий "+natrii+"-"+natrii2+" ммоль.\n");
               } else {
                  mRezultStr = mRezultStr.concat("Натрий "+natrii+" ммоль.\n");
               }
               //kalii
               double kalii = ves * kal;
               // Only group index 2 shows a potassium range, up to ves*4; with 70 kg that is
               // 210.0-280.0.
               double kalii1 = ves * 4;
               if (mPatientIndex == 2) {
                  mRezultStr = mRezultStr.concat("Калий "+kalii+"-"+kalii1+" ммоль.\n");
               } else {
                  mRezultStr = mRezultStr.concat("Калий "+kalii+" ммоль.\n");
               }

               //calcii
               double calcii = ves * cal;
               // Shown unrounded through Java's default double-to-string conversion, unlike the
               // daily volume, which is floored to three decimals.
               mRezultStr = mRezultStr.concat("Кальций "+calcii+" ммоль.\n");
               //magnii
               double magnii = ves * mag;
               // The magnesium upper bound ves*0.4 appears only for group index 2, after ves*0.3.
               double magnii1 = ves * 0.4;
               if (mPatientIndex == 2) {
                  mRezultStr = mRezultStr.concat("Магний "+magnii+"-"+magnii1+" ммоль.\n");
               } else {
                  mRezultStr = mRezultStr.concat("Магний "+magnii+" ммоль.\n");
               }
               //hlor
               double hlor = ves * clor;
               double hlor1 = ves * 3;
               double hlor2 = ves * 4;
               // Chlorine follows the sodium pattern: index 1 ranges to ves*3, index 2 to ves*4
               // and index 0 shows one value. For example 70 kg with index 0 gives ves*1.5 =
               // 105.0.
               if (mPatientIndex==1) {
                  mRezultStr = mRezultStr.concat("Хлор "+hlor+"-"+hlor1+" ммоль.\n");
               } else
               if (mPatientIndex==2) {
                  mRezultStr = mRezultStr.concat("Хлор "+hlor+"-"+hlor2+" ммоль.\n");
               } else {
                  mRezultStr = mRezultStr.concat("Хлор "+hlor+" ммоль.\n");
               }
               //belki
               double belki = ves * bel;
               // Protein is ves*bel with no range, for example 70 kg with group index 2 (bel 2)
               // gives 140.0 g.
               mRezultStr = mRezultStr.concat("Белки "+belki+" г.\n");
               //fats
               double fats = ves * fat;
               // fat is an int coefficient, so the product is widened to double and printed with a
               // trailing ".0".
               mRezultStr = mRezultStr.concat("Жиры "+fats+" г.\n");
               //uglevodi
               double uglevodi = ves * uglev;
               // For group index 2 carbohydrates range from ves*5 up to ves*7, for example 70 kg
               // gives 350.0-490.0 g.
               double uglevodi1= 7 * ves;
               if (mPatientIndex == 2) {
                  mRezultStr = mRezultStr.concat("Углеводы "+uglevodi+"-"+uglevodi1+" г.\n");
               } else {
                  mRezultStr = mRezultStr.concat("Углеводы "+uglevodi+" г.\n");
               }

               //kalorii
               double  kalorii = ves * kkal;
               // For group index 2 calories range from ves*50 up to ves*60, for example 70 kg
               // gives 3500.0-4200.0; the other groups show only ves*kkal.
               double kalorii1 = 60 * ves;
               if (mPatientIndex==2) {
                  mRezultStr = mRezultStr.concat("Ккалории "+kalorii+"-"+kalorii1+"\n");
               } else {
                  mRezultStr = mRezultStr.concat("Ккалории "+kalorii+"\n");
               }

               // The volume, already floored to three decimals, is appended last.
               mRezultStr = mRezultStr.concat("Суточный объем препарата "+vol+" мл.\n");

               // Sized to the built string's length so the whole report fits in the uneditable
               // box.
               mRezult = new TextBox("Результат", mRezultStr, mRezultStr.length(), TextField.UNEDITABLE);

            }
         } //расчеты

         // Both the error boxes and the result box get the same Back wiring, so every outcome of
         // the calculation returns to the form.
         mRezult.addCommand(mBackCommand);
         mRezult.setCommandListener(this);
         mDisplay.setCurrent(mRezult);

      }
   }

}
