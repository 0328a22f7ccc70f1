/*
 * Runs one command in a child shell and collects the shell's standard output, error output and
 * exit code. It uses su when root is asked for and sh otherwise.
 */
package com.example.paicam.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** 执行 shell 命令并取回输出 */
public class ShellUtils {

    /**
     * result stays -1 and each message stays empty for any step that the run never reaches.
     */
    public static class CommandResult {
        public int result = -1;
        public String successMsg = "";
        public String errorMsg = "";
    }

    public static CommandResult execCommand(String command, boolean isRoot) {
        CommandResult cr = new CommandResult();
        try {
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            OutputStream os = process.getOutputStream();
            // Appending exit and then closing stdin end the shell once the command finishes, so
            // both reads below reach end of stream.
            os.write((command + "\nexit\n").getBytes());
            os.close();
            cr.successMsg = readAll(process.getInputStream());
            cr.errorMsg = readAll(process.getErrorStream());
            cr.result = process.waitFor();
        } catch (Exception e) {
            // On an exception, result keeps -1, and String.valueOf turns a null exception message
            // into the text null.
            cr.errorMsg = String.valueOf(e.getMessage());
        }
        return cr;
    }

    private static String readAll(InputStream is) throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
        is.close();
        return baos.toString("UTF-8");
    }
}
