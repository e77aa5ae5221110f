/*
 * Starts the programmer application and installs it on first use. main picks a mode from the first
 * command-line argument or, with none, from whether the system preferences hold a version; an
 * empty version means a first run. Setup copies bundled FTDI libraries into the Windows system
 * folders, creates the data and log folders under APPDATA, and records their paths, the title and
 * the bundle version in MainPreferences. The logger reads that log path and title, so on a first
 * run setup has to finish before initializeLogger and EepromController. The preferences field is
 * shared by every static helper and is assigned at the start of main.
 */
package idm.start;

import arto.guiutilities.log.ExtLevel;
import arto.guiutilities.log.GeneralLogger;

import idm.ftdi.eeprom.programmer.EepromController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Базовый класс приложения. Задача данного класса осуществить первоначальную
 * инсталляцию и чтение/запись настроек из реестра Windows
 */
public class Main
{
    private static final String homedir = "\\ZNTC_Soft";
    /**
     * Assigned once at the start of main, before any helper runs; every helper and getPreferences
     * reads and writes settings through this one instance.
     */
    private static MainPreferences preferences;
    /**
     * Инициализация глобального логгера 
     */
    private static void
    initializeLogger(boolean useConsole)
    {
        // Инициализация записи в консоль и в окно
        if (useConsole) {
            GeneralLogger.initializeConsoleLogger();
        }
        
        // The GUI logger is set up on every start; the console logger only for the -c option.
        GeneralLogger.initializeGuiLogger();
        
        // Добавить запись в файл
        String nameTemplate = preferences.getLogPath() + "//" + preferences.getTitle() + "_%g.log";
        
        // Both parts come from the preferences, so if setup has not stored a log path, getLogPath
        // falls back to "." and the log goes to the working directory.
        GeneralLogger.initializeFileLogger(nameTemplate);
        GeneralLogger.setFileHandlerLevel(ExtLevel.DEBUG);
        
        // Сообщение запуска приложения
        String startMessage = "\t\tSTART PROGRAM " + new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        GeneralLogger.useStartStringMessage(startMessage);
    }
    
    public static MainPreferences getPreferences()
    {
        return preferences;
    }
        /**
     * Каталог инсталляции программы. ВНИМАНИЕ: Только на Win32 и Win64!
     *
     * @throws java.io.IOException
     */
    private static void setup()
        throws IOException
    {
        System.out.println("Setup programmer...");
        
        // Инициальное диалоговое окно
        SetupDialog dialog = new SetupDialog();
        
        // The dialog is not modal, so setVisible returns at once and the installation runs while
        // it is shown; dispose at the end of setup removes it.
        dialog.setVisible(true);
        
        // Каталоги инсталляции
        setupFtdiDrivers(true);
        
        // The bundle is looked up by this class's full name; if it or the "title" key is missing,
        // a MissingResourceException reaches the general handler in main.
        ResourceBundle bundle = ResourceBundle.getBundle(Main.class.getName());
        String pathAppdata = System.getenv("APPDATA") + homedir + "\\" + bundle.getString("title") + "\\";
        
        File fAppdata = new File(pathAppdata);
        
        if (!fAppdata.exists()) {
            // mkdirs also creates the ZNTC_Soft parent when it does not exist yet; its result is
            // not checked.
            fAppdata.mkdirs();
        }
        
        // The data path and title go to the system-wide node of MainPreferences, while the log
        // path below goes to the user node.
        preferences.setAppdata(fAppdata.getAbsolutePath());
        preferences.setTitle(bundle.getString("title"));
        
        // Каталог логов
        File fLog = new File(preferences.getAppdata() + "//log");
        
        if (!fLog.exists()) {
            fLog.mkdirs();
        }
        
        preferences.setLogPath(fLog.getAbsolutePath());
        // Storing the bundle version makes getVersion non-empty, so the next start without options
        // skips setup.
        refreshVersion();
        
        dialog.dispose();
        
        System.out.println("Setup is complete");
    }
    
    /**
     * Установка драйверов FTDI
     *
     * @param replace требуется ли замена уже существующих файлов
     * @throws java.io.IOException
     */
    private static void setupFtdiDrivers(boolean replace)
        throws IOException
    {
        System.out.println("Setup FTDI drivers...");
        
        // Системная информация
        boolean amd64 = new File(System.getenv("HOMEDRIVE") + "\\Program Files (x86)").exists();
        
        if (amd64) {
            System.out.println("ARCHITECTURE: AMD64");
        } else {
            System.out.println("ARCHITECTURE: X86");
        }
        
        // Исходный каталог ресурсов
        String ftdiDir;
        
        if (amd64) {
            ftdiDir = "/res/FTDI/win32/amd64/";
        } else {
            ftdiDir = "/res/FTDI/win32/i386/";
        }
        
        // Копировать библиотеки
        String[] libs2System32 = {"ftbusui.dll", "ftd2xx.dll", "ftlang.dll", "ftserui2.dll", "ftcserco.dll", "JD2XX.dll"};
        String[] libs2Drivers = {"ftdibus.sys", "ftser2k.sys"};
        
        // Исходящий каталог
        String destination = System.getenv("SystemRoot") + "\\System32\\";
        
        // Each file is read from the chosen classpath folder. Since setup and -r both pass replace
        // as true, existing copies are overwritten and the message prints for every file.
        for (String lib : libs2System32) {
            File f = new File(destination + lib);
            
            if (exportResource(ftdiDir + lib, f, replace)) {
                System.out.println("FTDI lib has been copied to: " + f.getAbsolutePath());
            }
        }
        
        // Kernel driver files go to the drivers subfolder of System32, not to System32 itself.
        destination += "\\drivers\\";
        
        for (String lib : libs2Drivers) {
            File f = new File(destination + lib);
            
            if (exportResource(ftdiDir + lib, f, replace)) {
                System.out.println("FTDI lib has been copied to: " + f.getAbsolutePath());
            }
        }
        
        System.out.println("FTDI Setup is complete");
    }
    
    /**
     * Обновление версии программы. Находит разницу между версией приложения в
     * свойствах приложения от версии в реестре и если они не равны -
     * устанавливает версию реестра данной версией приложения
     */
    private static void
    refreshVersion()
    {
        ResourceBundle bundle = ResourceBundle.getBundle(Main.class.getName());
        String version = null;
        
        try {
            // A missing key, or an empty value, leaves the stored version unchanged.
            version = bundle.getString("version");
            
            if (version.isEmpty()) {
                return;
            }
        } catch (NullPointerException | MissingResourceException e) {
            return;
        }
        
        // The comparison ignores case, so a stored "1.0A" and a bundle "1.0a" count as equal and
        // nothing is written.
        if (preferences.getVersion().equalsIgnoreCase(version)) {
            return;
        }
        
        preferences.setVersion(version);
    }
    
    /**
     * Удаление программы: каталога данных приложения и настроек
     */
    private static void delete()
    {
        System.out.println("Delete programmer...");

        // With no stored path, getAppdata returns "."; new File(".").getParentFile() is null, so
        // no folder is deleted and only the preferences are removed.
        String appdata = preferences.getAppdata();
        
        if (!appdata.isEmpty()) {
            File parent = new File(appdata).getParentFile();
            
            if (parent != null) {
                // Only this title's folder goes; the ZNTC_Soft folder that holds it may hold the
                // data of other programs.
                delete(new File(appdata));
            }
        }
        
        // The preference nodes are removed even if the folder was skipped or only partly deleted.
        preferences.remove();
        
        System.out.println("OK");
    }
    
    /**
     * Удаление содержимого файла или каталога
     *
     * @param f ссылка элемент системы файлов
     * @return успех
     */
    private static boolean
    delete(File f)
    {
        // Children are deleted first, because File.delete fails on a directory that is not empty.
        // Results for the children are ignored; the return value reports only whether f itself was
        // deleted.
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                delete(c);
            }
        }
        
        if (!f.delete()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Пересылка ресурса на жесткий диск
     *
     * @param in URI ресурса
     * @param out файл ресурса
     * @param replace заменять ли существующие файлы (true - заменять
     * существующие файлы, false - не заменять)
     * @return true - если файл был вновь создан. false - если файл уже
     * существуен
     * @throws java.io.IOException
     */
    private static boolean
    exportResource(String in, File out, boolean replace)
        throws IOException
    {
        // With replace, an existing target is overwritten and the result is always true. Without
        // it, an existing target raises FileAlreadyExistsException, which is turned into false.
        // Any other IOException, such as AccessDeniedException for an unwritable System32, reaches
        // main.
        if (replace) {
            try (InputStream stream = Main.class.getResourceAsStream(in)) {
                Files.copy(stream, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            try (InputStream stream = Main.class.getResourceAsStream(in)) {
                Files.copy(stream, out.toPath());
            } catch (FileAlreadyExistsException e) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Диалоговое окно на время установки программы
     *
     */
    static class SetupDialog
        extends JDialog
    {
        private static final int DEF_W = 250, DEF_H = 150;
        private JPanel main;
        
        public
        SetupDialog()
        {
            setModal(false);
            setUndecorated(true);
            
            Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Centers the dialog on the screen: on a 1920x1080 screen it is placed at x = (1920 -
            // 250) / 2 = 835, y = (1080 - 150) / 2 = 465.
            setBounds((scrSize.width - DEF_W) / 2, (scrSize.height - DEF_H) / 2, DEF_W, DEF_H);
            
            main = new JPanel(new GridLayout(1, 1));
            main.setBorder(BorderFactory.createEtchedBorder());
            main.add(new JLabel("<html><center>MR_ASIC2 Programmer<br>Setup. Please wait...</center></html>")
            {
                @Override
                protected void
                paintComponent(Graphics g)
                {
                    super.paintComponent(g);
                    
                    int w = this.getWidth();
                    int h = this.getHeight();
                    
                    // A 50 by 16 pixel outline starts 20 pixels left of the label's center, just
                    // below its middle.
                    Rectangle r = new Rectangle(w / 2 - 20, h / 2, 50, 16);
                    
                    g.setColor(Color.WHITE);
                    g.drawRect(r.x, r.y, r.width, r.height);
                    
                    // Divides the outline into three 16-pixel slots (50 / 3 = 16 in integer
                    // division); one slot is filled per frame.
                    r.width /= 3;
                    long time = System.currentTimeMillis() / 100;
                    
                    // The frame advances every 100 ms and cycles 0, 1, 2. With r.x = 100 the
                    // 10-pixel block is drawn at x = 102, 118 and 134.
                    int frame = (int) (time % 3);
                    
                    switch (frame) {
                        case 0:
                            g.fillRect(r.x + 2, r.y + 2, 10, r.height - 3);
                            break;
                        case 1:
                            g.fillRect(r.x + r.width + 2, r.y + 2, 10, r.height - 3);
                            break;
                        case 2:
                            g.fillRect(r.x + 2 * r.width + 2, r.y + 2, 10, r.height - 3);
                            break;
                    }
                }
            });
            
            this.add(main);
        }
    }
    
    public static
    void main(String[] args)
    {
        preferences = new MainPreferences();
        
        // An empty stored version marks a first run, because only refreshVersion writes it, and
        // setup is what calls it first.
        boolean firstSetup = preferences.getVersion().isEmpty();
        
        try {
            // Only args[0] is read. An option that matches no case leaves main without starting
            // the application.
            if (args.length > 0) {
                // Обработка опций командной строки
                switch (args[0].toLowerCase()) {
                    case "-c":
                        System.out.println("Logging to console is turned on");
                        
                        // A first run is set up first, as without options.
                        if (firstSetup) setup();
                        initializeLogger(true);
                        // On later runs this records a newer bundle version; on a first run setup
                        // has already stored it.
                        refreshVersion();
                        
                        // Вызов приложения
                        new EepromController();
                        break;
                    case "-r":
                        // Only copies the FTDI files again, overwriting existing ones, without
                        // touching folders or preferences.
                        setupFtdiDrivers(true);
                        break;
                    case "-d":
                        delete();
                        break;
                    case "-s":
                        setup();
                        break;
                    case "-h":
                    case "-?":
                    case "/?":
                        
                        // Вывод списка опций
                        StringJoiner joiner = new StringJoiner("\n");
                        
                        joiner.add("Programmer MR_ASIC2")
                            .add("OPTIONS:")
                            .add("-s\t Setup programmer")
                            .add("-r\t Refresh FTDI drivers")
                            .add("-d\t Delete programmer")
                            .add("-c\t Use logging to console")
                            .add("-h or -? or /?\t Help");
                        
                        System.out.println(joiner.toString());
                        break;
                }
            } else { // Вывод стандартного запуска
                if (firstSetup) {
                    // Первоначальная установка
                    setup();
                    
                    initializeLogger(false);
                    
                    // Вызов приложения
                    new EepromController();
                } else {
                    // The version is updated before the logger starts, so a new bundle version is
                    // stored even if logging setup fails.
                    refreshVersion();
                    initializeLogger(false);
                    
                    // Вызов приложения
                    new EepromController();
                }
            }
        } catch (AccessDeniedException | SecurityException e) {
            // Отказ от доступа к каталогу или файлу ресурса
            
            String msg = "Access Denied. Try to repeat with the Administrator rights.";
            
            // Raised, for example, when the files cannot be written into System32 without
            // administrator rights. The process then ends with exit code 1.
            JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
            
            System.exit(1);
        } catch (Exception e) {
            // Any other failure is printed to the console and shown in a dialog before the process
            // exits with code 1.
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            
            System.exit(1);
        }
    }
}
