package com.raltador.security;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Building this exception prints a console report and writes the report, log and plugin list files
 * as a side effect, before it is thrown.
 */
public class MCGErrorReporter extends RuntimeException {

    private static final long serialVersionUID = 1L;
    static Logger log;
    /**
     * Static fields are replaced by every new instance, so the last reporter built decides which
     * plugin and logger are used.
     */
    private static Plugin pl;

    /**
     * The cause must be non-null; a stack trace with fewer than two frames gets "unknown" ones.
     */
    public MCGErrorReporter(String message, Throwable cause, Plugin plu) {
        super(message, cause);
        log = Logger.getLogger("Plugin");
        pl = plu;
        createmessage(cause);
    }

    /**
     * Create a string to store the error as the stacktrace in the file.
     * @param list the stacktrace
     * @return the stacktrace line by line
     */
    private static String makestring(StackTraceElement[] list) {
        String endresult = "";
        for (StackTraceElement line : list) {
                endresult = endresult + line.toString() + System.lineSeparator();
        }
        return endresult;
    }

    /**
     * save the problem to file.
     * @param errortype the type of the error (nullpointer) etc
     * @param pluginname the plugin name
     * @param pluginversion the version
     * @param errorline the line in code
     * @param errorclass the java class
     * @param stacktrace the asci stacktrace
     * @param id the report id, used as file name
     */
    private static void saveproblemdata(String errortype, String pluginname, String pluginversion, String errorline, String errorclass, String stacktrace, String id ){
        // The report is named after the timestamp; a second report within the same second finds
        // the file there and is not written.
        File f = new File("plugins/MCGSecurity/reports/" + id + ".yml");
        if (!(f.exists())) {
            FileConfiguration report = new YamlConfiguration();
            report.set("id", id);
            report.set("plugin", pluginname);
            report.set("version", pluginversion);
            report.set("errorline", errorline);
            report.set("errortype", errortype);
            // The null check comes after a reference comparison with "", so a null value still
            // gets the "unknown" fallback.
            if (errorclass != "" && errorclass != null) {
                report.set("errorfile", errorclass);
            } else {
                report.set("errorfile", "unknown");
            }
            report.set("stacktrace", stacktrace);
            try {
                report.save(f);
            }
            catch (IOException e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Get the stacktrace and create a message.
     * @param t throwable
     */
    private static void createmessage(Throwable t) {
            sendheader();
            // Every branch below reads both frame 0 and frame 1, so a shorter trace, such as one
            // the JVM left out, is filled up with "unknown" frames.
            String problemid = "The found problem: " + t.getClass().getName();
            StackTraceElement[] fullTrace = t.getStackTrace();
            StackTraceElement[] stackTrace = Arrays.copyOf(fullTrace, Math.max(2, fullTrace.length));
            Arrays.fill(stackTrace, fullTrace.length, stackTrace.length, new StackTraceElement("unknown", "unknown", "unknown", -1));
            PluginDescriptionFile description = pl.getDescription();
            if (t instanceof NullPointerException) {
                String showerror = "Nullpointer in: " + stackTrace[0].getFileName() + " on line: " + stackTrace[0].getLineNumber();
                String from1 = "Called from: " + stackTrace[1].getFileName() + " on line: " + stackTrace[1].getLineNumber();
                String[] extra = new String[6];
                extra[0] = "The problem is a NullPointer Exception.";
                extra[1] = "This happens when some value is returning nothing.";
                extra[2] = "this can be a lot so we recommend checking the config files";
                extra[3] = "Especially color,material or item names cause a nullpointer";
                extra[4] = "Check if you made any spelling mistakes in the configuration files";
                extra[5] = "If the problem persist please contact MCG using email or discord";
                sendmessage(problemid, showerror, from1, extra);

            } else if (t instanceof IOException) {
                String showerror = "IOException in: " + stackTrace[0].getFileName() + " on line: " + stackTrace[0].getLineNumber();
                String from1 = "Called from: " + stackTrace[1].getFileName() + " on line: " + stackTrace[1].getLineNumber();
                String[] extra = new String[4];
                extra[0] = "The problem is a IO Exception.";
                extra[1] = "this occuers when a action regarding a file or adress is failing.";
                extra[2] = "Please check if the Disc is not full and if all files are present.";
                extra[3] = "If the problem persist please contact MCG using email or discord";
                sendmessage(problemid, showerror, from1, extra);
            } else if (t instanceof ClassNotFoundException) {
                String showerror = "ClassNotFoundException in: " + stackTrace[0].getFileName() + " on line: " + stackTrace[0].getLineNumber();
                String from1 = "Called from: " + stackTrace[1].getFileName() + " on line: " + stackTrace[1].getLineNumber();
                String[] extra = new String[5];
                extra[0] = "The problem is a ClassNotFoundException.";
                extra[1] = "This is send when a API we are calling does not exist.";
                extra[2] = "Make sure the API that is missing is installed next to this plugin";
                extra[3] = "if the plugin is installed make sure you are using the propper version";
                extra[4] = "If the problem persist please contact MCG using email or discord";
                sendmessage(problemid, showerror, from1, extra);
            } else {
                // Types not matched above land here; the console line names the real type.
                String showerror = t.getClass().getSimpleName() + " in: " + stackTrace[0].getFileName() + " on line: " + stackTrace[0].getLineNumber();
                String from1 = "Called from: " + stackTrace[1].getFileName() + " on line: " + stackTrace[1].getLineNumber();
                String[] extra = new String[3];
                extra[0] = "The problem is a " + t.getClass().getName();
                extra[1] = "This problem is not documented yet or is to advanced to fix yourself";
                extra[2] = "If the problem persist please contact MCG using email or discord";
                sendmessage(problemid, showerror, from1, extra);
            }
            // A time like 14:05:09 on 3 March 2024 gives "2024.03.03.14.05.09", which the log
            // copy, the plugin list and the report file all share as their name.
            String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
            // Relative to the server working directory; when the log is missing, only a warning is
            // logged and the report goes on.
            File latestLog = new File("logs/latest.log");
            if (latestLog.exists()) {
                File copied = new File("plugins/MCGSecurity/reports/"+ timeStamp +"_log.txt");
                try {
                    FileUtils.copyFile(latestLog,copied);
                } catch (IOException e) {
                    log.warning("Warning Failed to copy the latest log for error storage");
                }
            } else {
                log.warning("Cannot find the log to attach to the report (Skipping)");
            }
            // write the plugins list to the report.
            String plugins = "";
            for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                PluginDescriptionFile pdf = plugin.getDescription();
                // One "name:version" line per loaded plugin, for example "Vault:1.7".
                plugins += (pdf.getName() + ":" + pdf.getVersion()+ System.lineSeparator());
            }
            BufferedWriter writer = null;
            File pluginsFile = new File("plugins/MCGSecurity/reports/"+ timeStamp +"_plugins.txt");
        // Failures while writing or closing the plugin list are silently ignored, so the report
        // still gets saved below.
        try
        {
            writer = new BufferedWriter( new FileWriter(pluginsFile));
            writer.write(plugins);
        }
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                if ( writer != null)
                    writer.close( );
            }
            catch ( IOException e)
            {
            }
        }
            // The line number and file come from the top frame; the full trace is stored one frame
            // per line.
            saveproblemdata(t.getClass().getName(),description.getName(),description.getVersion(),"" + stackTrace[0].getLineNumber(),stackTrace[0].getFileName(),makestring(fullTrace),timeStamp);

    }


    /**
     * Print the report header to the console.
     */
    private static void sendheader() {
        log.warning(">>>>          -----MCG Plugin Security-----         <<<<");
        log.info("MCG Plugin Security found a Exception as a result some features may not work as intended.");
        log.info("The MCG Error reporter has been called and has saved the Error to file.");
        log.info("If you want it to be send for investigation be sure to send it using the /MCG menu");

    }

    /**
     * Send the information to the console to the user.
     * @param problem the problem message.
     * @param error the error.
     * @param from the message at witch point it happened.
     * @param extra extra information for the player.
     */
    private static void sendmessage(String problem,String error,String from,String[] extra){
        log.info(">>>>          -----MCG Plugin Security-----         <<<<");
        log.info(problem);
        log.info(error);
        log.info(from);
        log.info(">>>>          -------Extra information-------         <<<<");
        for (String m : extra) {
            log.info(m);
        }
        log.info(">>>>          -------End Error Report-------         <<<<");
    }
}
