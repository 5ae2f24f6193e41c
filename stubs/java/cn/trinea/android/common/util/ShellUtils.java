// Stand-in for the trinea utility library (not served for the JVM): runs shell commands through Runtime.exec.
package cn.trinea.android.common.util;

import java.io.DataOutputStream;
import java.io.IOException;

public class ShellUtils {

    /** True when `su` runs and exits with 0, that is when the device grants root. */
    public static boolean checkRootPermission() {
        return execCommand("echo root", true) == 0;
    }

    /** Runs command in sh, or in su when isRoot, and returns its exit code (-1 when it could not run). */
    public static int execCommand(String command, boolean isRoot) {
        // Returns only the exit code and never reads the process output, whereas the library's
        // execCommand returns a CommandResult that also holds the output and error text.
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write((command + "\nexit\n").getBytes());
            os.flush();
            return process.waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
