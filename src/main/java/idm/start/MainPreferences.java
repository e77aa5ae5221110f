package idm.start;

import arto.byteswork.BytesFormat;
import arto.plot.PlotDomainType;

import idm.ftdi.eeprom.model.HardwareInterface;

import java.awt.Rectangle;
import java.util.StringJoiner;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Текущие настройки приложения
 */
public class
MainPreferences
{
    /**
     * TITLE names both the user and the system preference node and is the default title. Changing
     * it leaves stored settings under the old node.
     */
    public static final String TITLE = "MR_ASIC2";
    /**
     * The user node holds the log path, hardware, language, window bounds and dialog settings.
     * Title, appdata and version live in the system node, which is reopened on each call.
     */
    private Preferences prefs;
    
    public
    MainPreferences()
    {
        // Пользовательские настройки
        prefs = Preferences.userRoot().node(TITLE);
    }
    
    /**
     * Возвращает заголовок приложения
     */
    public String getTitle()
    {
        // The system root is shared by all users. On Windows it is backed by the machine-wide
        // registry hive, so writing to it may need administrator rights.
        return Preferences.systemRoot().node(TITLE).get("title", TITLE);
    }
    
    /**
     * Задаем заголовок приложени
     *
     * @param title заголовок приложения
     */
    public void setTitle(String title)
    {
        Preferences.systemRoot().node(TITLE).put("title", title);
    }
    
    /**
     * Возвращает системный путь хранения информационных файлов приложения
     *
     * @return абсолютный путь
     */
    public String getAppdata()
    {
        // The default "." stands for "not set", and delete() in Main relies on its parent being
        // null.
        return Preferences.systemRoot().node(TITLE).get("appdata", ".");
    }    
    
    /**
     * Задает путь расположения системных файлов приложения
     */
    public void setAppdata(String appdata)
    {
        Preferences.systemRoot().node(TITLE).put("appdata", appdata);
    }
    
    /**
     * Возвращает текущую версию приложения
     */
    public String getVersion()
    {
        // main() relies on the empty default to detect a first run.
        return Preferences.systemRoot().node(TITLE).get("version", "");
    }
    
    /**
     * Устанавливает данную версию внутреннего реестра программы
     *
     * @param version версия приложения
     */
    public void setVersion(String version)
    {
        Preferences.systemRoot().node(TITLE).put("version", version);
    }
    
    /**
     * Задает путь расположения файла лога работы приложения
     *
     * @param path абсолютный путь каталога содержащий информационный файл лога
     * работы приложения
     */
    public void setLogPath(String path)
    {
        prefs.put("log", path);
    }
    
    /**
     * Возвращает путь расположение лог файла программы
     *
     * @return абсолютный путь расположения лог файла программы
     */
    public String getLogPath()
    {
        return prefs.get("log", ".");
    }
    
    /**
     * Возвращает тип аппаратного интерфейса взаимодействия с ASIC
     *
     * @return тип аппаратного интерфейса
     */
    public HardwareInterface getHardwareInterface()
    {
        return HardwareInterface.get(prefs.get("hardware", "owi"));
    }
    
    /**
     * Задает тип аппаратного интерфейса взаимодействия с ASIC
     *
     * @param hardware аппаратный интерфейс ASIC
     */
    public void setHardwareInterface(HardwareInterface hardware)
    {
        // The value is stored as toString(), so HardwareInterface.get must accept that form to
        // read it back.
        prefs.put("hardware", hardware.toString());
    }
    
    /**
     * Задает текущий язык интерфейса приложения
     *
     * @param lang аббревиатура языка
     */
    public void setLanguage(String lang)
    {
        prefs.put("lang", lang);
    }
    
    /**
     * Возвращает аббревиатуру текущего языка интерфейса приложения
     *
     * @return аббревиатура языка en - по умолчанию
     */
    public String getLanguage()
    {
        return prefs.get("lang", "en");
    }
    
    /**
     * Задает границы отображения главного окна программы
     *
     * @param r границы главного окна приложения
     */
    public void setWindowBounds(Rectangle r)
    {
        Preferences window = prefs.node("window");
        
        window.putInt("x", r.x);
        window.putInt("y", r.y);
        window.putInt("width", r.width);
        // The key is spelt "heigth", and every getter reads the same spelling, so setters and
        // getters must change together or saved heights are lost.
        window.putInt("heigth", r.height);
    }
    
    /**
     * Возвращает границы отображения главного окна программы
     *
     * @return границы главного окна приложения
     */
    public Rectangle getWindowBounds()
    {
        Preferences window = prefs.node("window");
        
        // Missing entries yield -1, so before any save this returns Rectangle(-1, -1, -1, -1).
        int x = window.getInt("x", -1);
        int y = window.getInt("y", -1);
        
        int width = window.getInt("width", -1);
        int height = window.getInt("heigth", -1);
        
        return new Rectangle(x, y, width, height);
    }
    
    /**
     * Задает границы отображения окна аналоговых шкал углов
     *
     * @param r границы окна аналоговых шкал углов
     */
    public void setAngleWindowBounds(Rectangle r)
    {
        // Angle window bounds live in their own angle/window node, separate from the main window
        // node.
        Preferences window = prefs.node("angle").node("window");
        
        window.putInt("x", r.x);
        window.putInt("y", r.y);
        window.putInt("width", r.width);
        window.putInt("heigth", r.height);
    }
    
    /**
     * Возвращает границы отображения окна аналоговых шкал углов
     *
     * @return границы окна аналоговых шкал углов
     */
    public Rectangle getAngleWindowBounds()
    {
        Preferences window = prefs.node("angle").node("window");
        
        int x = window.getInt("x", -1);
        int y = window.getInt("y", -1);
        
        int width = window.getInt("width", -1);
        int height = window.getInt("heigth", -1);
        
        return new Rectangle(x, y, width, height);
    }
    
    /**
     * Задает границы отображения окна графика отображения углов
     *
     * @param r границы окна графика отображения углов
     */
    public void setPlotWindowBounds(Rectangle r)
    {
        Preferences window = prefs.node("plot").node("window");
        
        window.putInt("x", r.x);
        window.putInt("y", r.y);
        window.putInt("width", r.width);
        window.putInt("heigth", r.height);
    }
    
    /**
     * Возвращает границы отображения окна графика отображения углов
     */
    public Rectangle getPlotWindowBounds()
    {
        Preferences window = prefs.node("plot").node("window");
        
        int x = window.getInt("x", -1);
        int y = window.getInt("y", -1);
        
        int width = window.getInt("width", -1);
        int height = window.getInt("heigth", -1);
        
        return new Rectangle(x, y, width, height);
    }
    
    /**
     * Устанавливает последний используемый файл EEPROM
     *
     * @param path абсолютный путь
     */
    public void setEepromPath(String path)
    {
        prefs.node("eeprom").put("path", path);
    }
    
    /**
     * Возвращает последний используемый файл EEPROM
     *
     * @return абсолютный путь
     */
    public String getEepromPath()
    {
        return prefs.node("eeprom").get("path", ".");
    }
    
    /**
     * Устанавливает последнюю выбранную страницу EEPROM для отображения
     * регистров ASIC
     *
     * @param page страница EEPROM
     */
    public void setViewRegPage(int page)
    {
        prefs.node("view").putInt("page", page);
    }
    
    /**
     * Возвращает последнюю выбранную страницу EEPROM для отображения регистров
     * ASIC
     *
     * @return страница EEPROM
     */
    public int getViewRegPage()
    {
        return prefs.node("view").getInt("page", 0);
    }
    
    /**
     * Запоминает строковое представление регистров из последней дампы для
     * отображения их в нижнем окне
     *
     * @param reg строковое представление регистров ASIC
     */
    public void setViewReg(String reg)
    {
        prefs.node("view").put("reg", reg);
    }
    
    /**
     * Возвращает строковое представление последнего прочтения дампы регистров
     * ASIC
     *
     * @return строковое представление регистров ASIC
     */
    public String getViewReg()
    {
        // Preferences limits a value to Preferences.MAX_VALUE_LENGTH (8192) characters. A longer
        // register dump makes put throw IllegalArgumentException.
        return prefs.node("view").get("reg", "");
    }
    
    /**
     * Источник оси Y для последних настроеных часов отсчетов
     *
     * @return канал аналогового сигнала
     */
    public String getPlotDialogSrcY()
    {
        return prefs.node("plot_dialog").get("src_y", "");
    }
    
    /**
     * Установить канал сигнала для оси Y по которому были выбраны последные
     * отсчеты
     */
    public void setPlotDialogSrcY(String src)
    {
        prefs.node("plot_dialog").put("src_y", src);
    }
    
    /**
     * Источник оси X для последних настроеных часов отсчетов
     *
     * @return канал аналогового сигнала или таймера
     */
    public String getPlotDialogSrcX()
    {
        return prefs.node("plot_dialog").get("src_x", "");
    }
    
    /**
     * Установить канал сигнала для оси X по которому были выбраны последные
     * отсчеты
     *
     * @param src линия
     */
    public void setPlotDialogSrcX(String src)
    {
        prefs.node("plot_dialog").put("src_x", src);
    }
    
    /**
     * Тип источника временных отсчетов
     *
     * @return тип источника временных отсчетов
     */
    public PlotDomainType getPlotDialogDomainType()
    {
        String type = prefs.node("plot_dialog").get("domain_type", "");
        
        // When nothing is stored, an empty string is passed to PlotDomainType.get.
        return PlotDomainType.get(type);
    }
    
    /**
     * Установить источник временных отсчетов для графика
     *
     * @param type источник временных отсчетов для графика
     */
    public void setPlotDialogDomainType(PlotDomainType type)
    {
        // The setter writes name(), so PlotDomainType.get must accept constant names, and renaming
        // a constant loses older saved values.
        prefs.node("plot_dialog").put("domain_type", type.name());
    }
    
    /**
     * Возвращает временной промежуток опроса ASIC
     *
     * @return временной промежуток опроса ASIC
     */
    public int getPlotDialogReadPeriod()
    {
        // The default is 200 when no period is stored.
        return prefs.node("plot_dialog").getInt("period", 200);
    }
    
    /**
     * Задает временной промежуток опроса ASIC
     *
     * @param period временной промежуток опроса ASIC
     */
    public void setPlotDialogReadPeriod(int period)
    {
        prefs.node("plot_dialog").putInt("period", period);
    }
    
    /**
     * Возвращает количество точек на ось X для текущего отрисовываемого графика
     * от одного источника
     *
     * @return количество точек на ось X для текущего отрисовываемого графика
     */
    public int getPlotDialogPoints()
    {
        // The default is 500 points when nothing is stored.
        return prefs.node("plot_dialog").getInt("points", 500);
    }
    
    /**
     * Задает количество точек на ось X для текущего отрисовываемого графика от
     * одного источника
     *
     * @param points количество точек по оси X
     */
    public void setPlotDialogPoints(int points)
    {
        prefs.node("plot_dialog").putInt("points", points);
    }
    
    /**
     * Возвращает тип формата отображения значения координаты Х
     *
     * @return тип формата отображения значения
     */
    public BytesFormat getPlotDialogFormatX()
    {
        String format = prefs.node("plot_dialog").get("format_x", "");
        
        return BytesFormat.get(format);
    }
    
    /**
     * Задает тип формата отображения значения координаты Х
     *
     * @param format тип формата отображения значения
     */
    public void setPlotDialogFormatX(BytesFormat format)
    {
        // format.name() is stored, so renaming a BytesFormat constant loses older saved values.
        prefs.node("plot_dialog").put("format_x", format.name());
    }
    
    /**
     * Возвращает тип формата отображения значения координаты Y
     *
     * @return тип формата отображения значения
     */
    public BytesFormat getPlotDialogFormatY()
    {
        String format = prefs.node("plot_dialog").get("format_y", "");
        
        return BytesFormat.get(format);
    }
    
    /**
     * Задает тип формата отображения значения координаты Y
     *
     * @param format тип формата отображения значения
     */
    public void setPlotDialogFormatY(BytesFormat format)
    {
        prefs.node("plot_dialog").put("format_y", format.name());
    }
    
    /**
     * Удаление файла настроек из реестра
     */
    public void
    remove()
    {
        try {
            // The user node is removed before the system node. A BackingStoreException from either
            // is printed and leaves whatever remains. Afterwards prefs refers to a removed node,
            // and the accessors that use it throw IllegalStateException.
            prefs.removeNode();
            prefs.flush();
            
            Preferences system = Preferences.systemRoot().node(TITLE);
            
            system.removeNode();
            system.flush();
        } catch (BackingStoreException ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public String
    toString()
    {
        try {
            // Only the user node is printed, so title, appdata and version are not included.
            return print(prefs);
        } catch (BackingStoreException ex) {
            return super.toString();
        }
    }
    
    /**
     * Рекурсивное построение списка ключей
     *
     * @return список ключей
     * @throws BackingStoreException
     */
    private String
    print(Preferences node)
        throws BackingStoreException
    {
        // The output is the node name, then tab-indented "key: value" lines, then each child
        // printed the same way. For example "MR_ASIC2\r\n\tlog: X\r\nwindow\r\n\tx: 10". Child
        // names are not indented further, so nesting depth is not visible.
        StringJoiner joiner = new StringJoiner("\r\n");
        
        joiner.add(node.name());
        
        for (String key : node.keys()) {
            joiner.add("\t" + key + ": " + node.get(key, ""));
        }
        
        if (node.childrenNames().length > 0) {
            for (String child : node.childrenNames()) {
                joiner.add(print(node.node(child)));
            }
        }
        return joiner.toString();
    }
}
