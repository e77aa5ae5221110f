/*
 * Wraps java.util.prefs storage in nodes named MR_ASIC2 under two roots: title, appdata and
 * version under the system root, shared by all users, and the log path, hardware interface,
 * language, window bounds and EEPROM path under the current user's root. Getters pass a default
 * for absent keys. remove deletes both nodes, and toString dumps the user node with its children.
 */
package idm.start;

import idm.ftdi.eeprom.model.HardwareInterface;

import java.awt.Rectangle;
import java.util.StringJoiner;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class MainPreferences
{
    
    public static final String TITLE = "MR_ASIC2";
    /**
     * Only the user node is kept; each system-tree accessor looks up its node again.
     */
    private Preferences prefs;
    
    public MainPreferences()
    {
        prefs = Preferences.userRoot().node(TITLE);
    }
    
    public String getTitle()
    {
        return Preferences.systemRoot().node(TITLE).get("title", TITLE);
    }
    
    public void setTitle(String title)
    {
        Preferences.systemRoot().node(TITLE).put("title", title);
    }
    
    public String getAppdata()
    {
        // Until setup stores a folder this returns ".", the working directory.
        return Preferences.systemRoot().node(TITLE).get("appdata", ".");
    }
    
    public void setAppdata(String appdata)
    {
        Preferences.systemRoot().node(TITLE).put("appdata", appdata);
    }
    
    public String getVersion()
    {
        // The empty default is what Main reads as a first run.
        return Preferences.systemRoot().node(TITLE).get("version", "");
    }
    
    public void setVersion(String version)
    {
        Preferences.systemRoot().node(TITLE).put("version", version);
    }
    
    public void setLogPath(String path)
    {
        prefs.put("log", path);
    }
    
    public String getLogPath()
    {
        return prefs.get("log", ".");
    }
    
    public HardwareInterface getHardwareInterface()
    {
        return HardwareInterface.get(prefs.get("hardware", "owi"));
    }
    
    public void setHardwareInterface(HardwareInterface hardware)
    {
        prefs.put("hardware", hardware.toString());
    }
    
    public void setLanguage(String lang)
    {
        prefs.put("lang", lang);
    }
    
    public String getLanguage()
    {
        return prefs.get("lang", "en");
    }
    
    public void setWindowBounds(Rectangle r)
    {
        Preferences window = prefs.node("window");
        window.putInt("x", r.x);
        window.putInt("y", r.y);
        window.putInt("width", r.width);
        // The key "heigth" must match the one read in getWindowBounds; renaming only one side
        // loses the stored height.
        window.putInt("heigth", r.height);
    }
    
    public Rectangle getWindowBounds()
    {
        Preferences window = prefs.node("window");
        // Window bounds that were never saved come back as a rectangle with every field -1.
        int x = window.getInt("x", -1);
        int y = window.getInt("y", -1);
        int width = window.getInt("width", -1);
        int height = window.getInt("heigth", -1);
        return new Rectangle(x, y, width, height);
    }
    
    public void setEepromPath(String path)
    {
        prefs.node("eeprom").put("path", path);
    }
    
    public String getEepromPath()
    {
        return prefs.node("eeprom").get("path", ".");
    }
    
    public void remove()
    {
        try
        {
            // The user node is removed first; a BackingStoreException from either step is ignored,
            // and a failure here leaves the system node in place.
            prefs.removeNode();
            prefs.flush();
            
            Preferences system = Preferences.systemRoot().node(TITLE);
            system.removeNode();
            system.flush();
            
        }
        catch (BackingStoreException e)
        {
        
        }
    }
    
    @Override
    public String toString()
    {
        try
        {
            return print(prefs);
        }
        catch (BackingStoreException e)
        {
            return super.toString();
        }
    }
    
    /**
     * Recursive: the node name on one line, each key on a tab-indented line, then each child's
     * dump. Children get the same single tab, so depth is not shown: a user node with key log and
     * child window gives "MR_ASIC2", "\tlog: ...", "window", "\tx: ...".
     */
    private String print(Preferences node) throws BackingStoreException
    {
        StringJoiner joiner = new StringJoiner("\r\n");
        joiner.add(node.name());
        for (String key : node.keys())
        {
            joiner.add("\t"+key+": "+node.get(key, ""));
        }
        
        if (node.childrenNames().length > 0)
        {
            for (String child : node.childrenNames())
            {
                joiner.add(print(node.node(child)));
            }
        }
        
        return joiner.toString();
    }
}
