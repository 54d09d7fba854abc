package com.raltador.security;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Debug logging is decided once in the constructor from the "debugmode" key in the shared
 * Settings.yml.
 */
public class MCGDebug {
    /**
     * Static, so the plugin passed to the last constructed instance is the one used by every error
     * report from writelog.
     */
    private static Plugin pl;
    private boolean used = false;


    /**
     * Write into the logfile.
     * @param text the text to write
     */
    private static void writelog(String text) {

        File file = new File("plugins/MCGSecurity/debuglog.txt");
        FileWriter fileWriter = null;
        try
        {
            // Opens in append mode, so each entry is added to the end of debuglog.txt.
            fileWriter = new FileWriter(file, true);
            fileWriter.write(text);
        }
        catch (IOException e) {
            // An IO failure is turned into an MCGErrorReporter, which writes a report as it is
            // built and is then thrown to the caller.
            throw new MCGErrorReporter(e.getMessage(), e, pl);
        }
        finally
        {
            try
            {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            }
            catch (IOException e) {
                throw new MCGErrorReporter(e.getMessage(), e, pl);
            }
        }

    }

    /**
     * Create the debug Manager.
     * @param plug the plugin calling it.
     */
    public MCGDebug(Plugin plug)
    {
        File f = new File("plugins/MCGSecurity/Settings.yml");
        pl = plug;
        if (f.exists()) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(f);
            // A missing key is written back as false so the file lists the option; a failed save
            // is ignored and debugging stays off.
            if (!config.isSet("debugmode")) {
                config.set("debugmode", false);
                try {
                    config.save(f);
                } catch (IOException e) {
                  //do nothing
                }
                used = false;
            } else {
                used = config.getBoolean("debugmode");
            }
        } else {
            // Without Settings.yml, debugging is off and no file is created here.
            used = false;
        }
    }

    /**
     * Write a log into the debug log file.
     * @param debug the text
     * @param module the module name in which the log takes place
     * @param pluginname the plugin name from which it is called.
     */
    public void log(String debug,String module,String pluginname) {
        // When debugging is off this does nothing, so callers can log without checking first.
        if (used) {
            try {
                String pattern = "MM/dd/yyyy HH:mm:ss";
                SimpleDateFormat df = new SimpleDateFormat(pattern);
                Date today = Calendar.getInstance().getTime();
                String todayAsString = df.format(today);
                // Each entry ends with the platform line separator, so an entry is one line unless
                // the text itself holds line breaks.
                String logtext = "MCGDEBUG > " + todayAsString + " >> [" + pluginname + "]{" + module + "} > " + debug + System.lineSeparator();
                writelog(logtext);
            } catch (Exception e) {
                throw new MCGErrorReporter(e.getMessage(),e,pl);
            }
        }
    }
}
