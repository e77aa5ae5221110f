/*
 * Starts the programmer application: main reads the stored version to decide whether first-run
 * setup is needed, then acts on the first command-line argument or runs setup, logger
 * initialization and the EepromController. Setup shows a small splash dialog, copies the bundled
 * FTDI driver files into the Windows system folders, creates the appdata and log folders, and
 * records their paths, the title and the version in the shared static MainPreferences. main must
 * assign that field first, since setup, delete, refreshVersion and initializeLogger all read it.
 * Any exception ends in an error dialog and exit status 1.
 */
package idm.start;

import arto.guiutilities.log.ExtLevel;
import arto.guiutilities.log.GeneralLogger;

import idm.ftdi.eeprom.programmer.EepromController;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import javax.swing.SwingConstants;

public class Main
{

    /**
     * Appended straight to the APPDATA path, so it carries its own leading backslash; setup adds
     * the bundle title beneath it.
     */
    private static final String homedir = "\\Example_Vendor";
    private static MainPreferences preferences;

    /**
     * Copies the bundle's version into the system preferences only when it differs, ignoring case;
     * a missing or empty bundle value leaves the stored version untouched, so main keeps seeing a
     * first run until a bundle supplies a non-empty version.
     */
    private static void refreshVersion()
    {
        ResourceBundle bundle = ResourceBundle.getBundle(Main.class.getName());
        String version = null;
        try
        {
            version = bundle.getString("version");
            if (version.isEmpty())
                return;
        }
        catch (NullPointerException | MissingResourceException npe)
        {
            return;
        }
        
        // Stored "1.0" and bundle "1.0" return here; bundle "1.1" overwrites it with "1.1".
        if (preferences.getVersion().equalsIgnoreCase(version))
            return;
        else
            preferences.setVersion(version);
    }
    
    /**
     * The steps run in a fixed order. Title and appdata are stored before the log folder is built
     * from getAppdata. refreshVersion runs last, so a driver-copy failure leaves the version empty
     * and the next start runs setup again.
     */
    private static void setup() throws IOException
    {
        System.out.println("Setup programmer...");
        
        // The dialog is non-modal, so setVisible returns at once and setup keeps running while it
        // shows.
        SetupDialog dialog = new SetupDialog();
        dialog.setVisible(true);
        
        // Overwrites existing driver files; an IOException here propagates out of setup before
        // anything is stored.
        setupFtdiDrivers(true);
        
        ResourceBundle bundle = ResourceBundle.getBundle(Main.class.getName());

        //initialize properties
        String pathAppdata = System.getenv("APPDATA") + homedir + "\\" + bundle.getString("title") + "\\";
        // With APPDATA C:\Users\x\AppData\Roaming and title T, this is
        // C:\Users\x\AppData\Roaming\Example_Vendor\T\; mkdirs also creates missing parent levels.
        File fAppdata = new File(pathAppdata);
        if (!fAppdata.exists())
            fAppdata.mkdirs();
        // Goes to the system tree, where delete later reads it back.
        preferences.setAppdata(fAppdata.getAbsolutePath());
        preferences.setTitle(bundle.getString("title"));
        
        // File collapses the doubled slash, giving the log subfolder of appdata.
        File fLog = new File(preferences.getAppdata()+"//log");
        if (!fLog.exists())
        {
            fLog.mkdirs();
        }
        // Unlike appdata and title, the log path goes to the current user's node.
        preferences.setLogPath(fLog.getAbsolutePath());
        refreshVersion();
        
        dialog.dispose();
        System.out.println("Setup is complete");
    }
    
    private static void delete()
    {
        System.out.println("Delete programmer...");
        String appdata = preferences.getAppdata();
        // The default "." has no parent: then nothing is deleted.
        if (!appdata.isEmpty() && new File(appdata).getParentFile() != null)
        {
            // Removes the stored appdata folder, this program's own, with everything beneath it;
            // the Example_Vendor level above it may hold other programs' data.
            delete(new File(appdata));
        }
        // Clears both preference trees after the folder, so the version becomes empty and the next
        // normal start runs setup again.
        preferences.remove();
        System.out.println("OK");
    }
    
    /**
     * Depth-first: children go before their directory, since File.delete fails on a non-empty
     * directory. Child results are ignored; a child that stays leaves its parent in place, and
     * false is returned for that parent.
     */
    private static boolean delete(File f)
    {
        if (f.isDirectory())
            for (File c : f.listFiles())
                delete(c);
        if (!f.delete())
            return false;
        return true;
    }
    
    /**
     * Copies six libraries into System32 and two .sys files into its drivers subfolder from the
     * jar folder for the detected architecture. With replace false, an existing file is kept and
     * no copy message is printed for it.
     */
    private static void setupFtdiDrivers(boolean replace) throws IOException
    {
        System.out.println("Setup FTDI drivers...");
        // A Program Files (x86) folder on the home drive is taken to mean 64-bit Windows.
        boolean amd64 = new File(System.getenv("HOMEDRIVE")+"\\Program Files (x86)").exists(); //crude test
        if (amd64)
            System.out.println("ARCHITECTURE: AMD64");
        else
            System.out.println("ARCHITECTURE: X86");

        String ftdiDir;
        if (amd64)
            ftdiDir = "/res/FTDI/win32/amd64/";
        else
            ftdiDir = "/res/FTDI/win32/i386/";
        File f;

        String[] libs2System32 =
        {
            "ftbusui.dll", "ftd2xx.dll", "ftlang.dll", "ftserui2.dll", "ftcserco.dll", "JD2XX.dll"
        };
        String[] libs2Drivers =
        {
            "ftdibus.sys", "ftser2k.sys"
        };

        String destination = System.getenv("SystemRoot") + "\\System32\\";
        for (String lib : libs2System32)
        {
            f = new File(destination + lib);
            if (Main.exportResource(ftdiDir + lib, f, replace))
            {
                System.out.println("FTDI lib has been copied to: " + f.getAbsolutePath());
            }
        }

        // Builds on the System32 path, so the .sys files land in System32's drivers subfolder.
        destination += "\\drivers\\";
        for (String lib : libs2Drivers)
        {
            f = new File(destination + lib);
            if (Main.exportResource(ftdiDir + lib, f, replace))
            {
                System.out.println("FTDI lib has been copied to: " + f.getAbsolutePath());
            }
        }
        System.out.println("FTDI Setup is complete");
    }
    
    /**
     * The GUI and file loggers are set up on every call; only the console logger depends on the
     * flag.
     */
    private static void initializeLogger(boolean useConsole)
    {
        if (useConsole)
            GeneralLogger.initializeConsoleLogger();
        GeneralLogger.initializeGuiLogger();
        // Log path C:\a\log and title T give C:\a\log//T_%g.log; before setup stores them, the
        // defaults give .//MR_ASIC2_%g.log.
        String nameTemplate = preferences.getLogPath()+"//"+preferences.getTitle()+"_%g.log";
        GeneralLogger.initializeFileLogger(nameTemplate);
        GeneralLogger.setFileHandlerLevel(ExtLevel.DEBUG);
        // Only the start date, as day/month/year, goes into the start marker.
        String startMessage = "\t\tSTART PROGRAM " + new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        GeneralLogger.useStartStringMessage(startMessage);
    }
    
    /**
     * Returns null until main has assigned the field.
     */
    public static MainPreferences getPreferences()
    {
        return Main.preferences;
    }
    
    /**
     * Exports a resource embedded into a Jar file to the local file path.
     *
     * @param resourceName ie.:
     * "/SmartLibrary.dll"
     * @param res file for out
     * @param replace if true, the file will be replaced if it already exists
     * @return true if the resource has been copied, false if the file already exists
     *
     */
    private static boolean exportResource(String resourceName, File res, boolean replace) throws IOException
    {
        if (replace)
            try (InputStream stream = Main.class.getResourceAsStream(resourceName))
            {
                Files.copy(stream, res.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        else
        {
            try (InputStream stream = Main.class.getResourceAsStream(resourceName))
            {
                // Without REPLACE_EXISTING, an existing target throws FileAlreadyExistsException
                // and the method returns false; any other I/O failure still propagates.
                Files.copy(stream, res.toPath()); 
            } catch (FileAlreadyExistsException fe)
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * An undecorated splash with an etched border, centered on the screen.
     */
    static class SetupDialog extends JDialog
    {

        private static final int DEF_W = 250;
        private static final int DEF_H = 150;
        private JPanel main;

        public SetupDialog()
        {
            setModal(false);
            setUndecorated(true);

            Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
            // A 1920x1080 screen gives x = (1920-250)/2 = 835 and y = (1080-150)/2 = 465.
            setBounds((scrSize.width - DEF_W) / 2, (scrSize.height - DEF_H) / 2, DEF_W, DEF_H);

            main = new JPanel(new GridLayout(1, 1));
            main.setBorder(BorderFactory.createEtchedBorder());

            
            // Double-brace initialization configures the label inline; the HTML centers its two
            // lines.
            main.add(new JLabel("<html><center>MR_ASIC2 Programmer<br>Setup. Please wait...</center></html>"){{
                setHorizontalAlignment(SwingConstants.CENTER);
                setBorder(BorderFactory.createEtchedBorder());
            }});

            add(main);
        }

    }

    public static void main(String[] args)
    {
        preferences = new MainPreferences();

        
        // The version default is empty, so this holds until refreshVersion has stored a version.
        boolean firstSetup = preferences.getVersion().isEmpty();
        
        try
        {
            if (args.length > 0)
            {
                // Lowercasing makes -S act like -s; only the first argument is read, and an
                // unknown one exits without starting anything.
                switch (args[0].toLowerCase())
                {
                    case "-s":
                        setup();
                        return;
                        
                    case "-d":
                        delete();
                        return;
                        
                    // Reinstalls the drivers only, overwriting existing files, with no folder or
                    // preference changes.
                    case "-r":
                        setupFtdiDrivers(true);
                        return;
                                
                    case "-h":
                    case "/?":
                    case "-?":
                        StringJoiner joiner = new StringJoiner("\n");
                        joiner.add("Programmer MR_ASIC2")
                              .add("OPTIONS:")
                              .add("-s\t Setup programmer")
                              .add("-u\t Update FTDI drivers")
                              .add("-d\t Delete programmer")
                              .add("-c\t Use logging to console")
                              .add("-h or -? or /?\t Help");
                        System.out.println(joiner.toString());
                        // falls through to start with console logging
                        
                    case "-c":
                        System.out.println("Logging to console is turned on");
                        // Setup runs only on a first run; refreshVersion still picks up a newer
                        // bundle version on later runs.
                        if (firstSetup) setup();
                        initializeLogger(true);
                        refreshVersion();
                        new EepromController();
                        return;
                        
                    default:
                        return;
                                
                }
            }
            
            if (firstSetup)
            {
                setup();
                initializeLogger(false);
                new EepromController();
            }
            else
            {
                // Setup already calls refreshVersion, so this branch needs its own call to record
                // a changed bundle version.
                refreshVersion();
                initializeLogger(false);
                new EepromController();
            }
        }
        catch (Exception e)
        {
            // Exceptions from setup, driver copying, logger setup or constructing the controller
            // end here.
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Error: "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
}
