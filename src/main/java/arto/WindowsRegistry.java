/*
 * Reads, writes and deletes Windows registry values by running the reg command-line tool and
 * capturing what it prints. Each public operation fills a command template and passes it to
 * runProcess; a null result means the process could not be run or waited on. readRegistry then
 * pulls the value text out of the output with a regex. runProcess drains the child's standard
 * output on a StreamReader thread, waits for exit, joins the reader and returns the collected
 * text.
 */
package arto;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindowsRegistry {
    
    private static final String cmdRead = "reg query \"%1s\" /v \"%2s\"";
    private static final String cmdDeleteKey = "reg delete \"%1s\" /v \"%2s\" /f";
    private static final String cmdDeleteDir = "reg delete \"%1s\" /f";
    private static final String cmdAddStr = "reg add \"%1s\" /v \"%2s\" /t REG_SZ /f /d \"%3s";
    
    /**
     * Group 2 captures the rest of the matched line after the type token, so "    Path    REG_SZ
     * abcdef" yields "abcdef".
     */
    private static final String queryAnswerTemplate = ".*\\s+(%1s)\\s+REG_\\w+\\s+(.*)";
    
    public static String readRegistry(String location, String key) {
        String cmd = String.format(cmdRead, location, key);
        String output = runProcess(cmd);
        if (output == null) return null;
        
        // Quoting makes characters in the key match literally; a null key becomes the text "null".
        Matcher matcher = Pattern.compile(String.format(queryAnswerTemplate, Pattern.quote(String.valueOf(key))))
                .matcher(output);
        if (matcher.find()) {
            return matcher.group(2);
        } else {
            return null;
        }
    }
    
    public static boolean addStringRegistry(String location, String key, String value) {
        String cmd = String.format(cmdAddStr, location, key, value);
        String output = runProcess(cmd);
        // True whenever output was captured, whatever the exit code of reg.
        if (output != null) return true;
        return false;
    }
    
    public static boolean deleteRegistry(String location, String key) {
        String cmd = String.format(cmdDeleteKey, location, key);
        String output = runProcess(cmd);
        if (output != null) return true;
        return false;
    }
    
    public static boolean deleteDirectory(String location) {
        String cmd = String.format(cmdDeleteDir, location);
        String output = runProcess(cmd);
        if (output != null) return true;
        return false;
    }
    
    public static String runProcess(String query) {        
        try {
            Process process = Runtime.getRuntime().exec(query);
            StreamReader reader = new StreamReader(process.getInputStream());
            // Reading starts before waitFor so the child cannot stall on a full output pipe.
            reader.start();
            process.waitFor();
            // Joining guarantees getResult sees all output.
            reader.join();
            // the child's streams are released now, not when the process is collected
            process.getInputStream().close();
            process.getOutputStream().close();
            process.getErrorStream().close();
            return reader.getResult();
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
    
    /**
     * Copies the stream one byte at a time until end of stream; an IOException ends the copy,
     * keeping what was read so far.
     */
    public static class StreamReader extends Thread {
        private InputStream is;
        private StringWriter sw = new StringWriter();

        public StreamReader(InputStream is) {
            this.is = is;
        }

        @Override
        public void run() {
            try {
                int c;
                while ((c = is.read()) != -1)
                    sw.write(c);
            } catch (IOException e) {
                
            }
        }

        public String getResult() {
            return sw.toString();
        }
    }
    
    /**
     * Demonstrates writing one string value and prints whether output came back.
     */
    public static void main(String[] args) {
        String key = "Path";
        String location = "HKLM\\Software\\Sample_Vendor";
        String value = "abcdef";
        System.out.println(WindowsRegistry.addStringRegistry(location, key, value));
    }
}
