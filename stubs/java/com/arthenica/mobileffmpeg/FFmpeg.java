// Stand-in for mobile-ffmpeg's FFmpeg (a native Android build): hands the same arguments to Debian's ffmpeg program.
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static int lastReturnCode;
    private static String lastCommandOutput = "";

    /**
     * Splits the command on single spaces, runs ffmpeg with those arguments and waits for it. Its
     * exit code is returned and kept, with its merged stdout and stderr, for the getters.
     */
    public static synchronized int execute(String command) {
        List<String> arguments = new ArrayList<String>();
        arguments.add("ffmpeg");
        arguments.addAll(Arrays.asList(command.split(" ")));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // Starts the ffmpeg program found on the PATH as a child process, where mobile-ffmpeg
            // runs its bundled native library inside the app's own process.
            Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
            process.getOutputStream().close();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            lastReturnCode = process.waitFor();
            lastCommandOutput = output.toString();
        } catch (IOException e) {
            lastReturnCode = 1;
            lastCommandOutput = output.toString() + e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            lastReturnCode = 255;
            lastCommandOutput = output.toString() + e;
        }
        return lastReturnCode;
    }

    public static int getLastReturnCode() {
        return lastReturnCode;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }
}
