/*
 * Runs a shell command as a child process and records its exit code, stdout and stderr on the
 * instance so the getters can read them after an execute call returns. The command goes to cmd.exe
 * on Windows and /bin/sh elsewhere. A TimeoutWatchdog thread polls the process and destroys it
 * once the timeout passes. Two StreamGobbler threads drain stderr and stdout at the same time, so
 * the child cannot block on a full pipe while the caller waits. The getters assume an execute call
 * has already filled stdout and stderr.
 */
package com.draritra.sw.context.support.proc;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.sw.log.DiscoLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 *
 * A support class for running a local command via a system call.
 *
 */
public class LocalCommandRunner {
    private static DiscoLog log = DiscoLog.getLogger(LocalCommandRunner.class);

    /**
     * Set by executeCommandWithTimeout: the process exit value, or -1 when launching or waiting
     * throws; when a timed wait ends before the process exits, it keeps its previous value (0 on a
     * new instance).
     */
    private int exitCode;
    private StringBuilder stdout;
    private StringBuilder stderr;

    /**
     * When false, executeCommandWithTimeout starts the process (and watchdog) and returns 0 right
     * away, without reading output or assigning exitCode, stdout or stderr.
     */
    private boolean waitForExit = true;

    /**
     * Designates whether the stream read is of type stderr or stdout
     */
    enum StreamType {
        STDERR, STDOUT
    }

    /**
     * A helper class to kill processes with commands that show wrong behavior and hang
     */
    static class TimeoutWatchdog extends Thread {
        private Long timeout;
        private Long startTime;
        Process proc;

        TimeoutWatchdog(Long timeout, Process proc){
            this.timeout = timeout;
            this.startTime = System.currentTimeMillis();
            this.proc = proc;
        }

        /**
         * Polls every 200 ms: exitValue() throws IllegalThreadStateException while the process
         * runs, so a normal return means it exited and polling stops; any other exception also
         * ends polling.
         */
        public void run() {
            Long now = System.currentTimeMillis();
            while(now - this.startTime < this.timeout)
            {
                try {
                    sleep(200);
                    now = System.currentTimeMillis();
                    proc.exitValue();
                    break;
                } catch (IllegalThreadStateException e){
                    // process is still running
                } catch (Exception e){
                    break;
                }
            }

            // Reached both on exit and on expiry, so the elapsed time is checked again; with
            // timeout 5000 a process still running at the last poll after 5000 ms is destroyed.
            if( now - this.startTime >= this.timeout )
            {
                LocalCommandRunner.log.debug("Timeout expired on local command. Trying to kill process");
                try {
                    proc.destroy();
                } catch( Throwable t ){
                    LocalCommandRunner.log.debug("After timeout expired on local command failed to kill process. " + t.getMessage());
                    return;
                }
                LocalCommandRunner.log.debug("After timeout expired on local command process is killed");
            }
        }
    }

    /**
     * A helper class to read the stdout or stderr streams of a process.
     */
    static class StreamGobbler extends Thread {
        private InputStream is;
        private StreamType type;
        private StringBuilder buf;

        StreamGobbler(InputStream is, StreamType type) {
            this.is = is;
            this.type = type;
            this.buf = new StringBuilder( );
        }

        private StringBuilder copyOfBuf() {
            synchronized (buf) {
                return new StringBuilder(buf);
            }
        }

        /**
         * Reads line by line until end of stream, which comes when the process closes that pipe;
         * line terminators are normalised to "\n", including after the last line.
         */
        public void run() {
            try (InputStreamReader isr = new InputStreamReader(is);
                 BufferedReader br = new BufferedReader(isr)) {

                // buf is created in the constructor, so it is never null.
                String line;
                while ((line = br.readLine()) != null) {
                    synchronized (buf) {
                        buf.append( line ).append("\n");
                    }
                }
            } catch (IOException e) {
                log.error(type + "> Error gobbling stream. " + e.getMessage());
            }
        }
    }

    /**
     * Run the specified shell command through the actual OS, blocking until it completes. A
     * timeout is specified.
     * The class variables stdout and stderr are filled, and can be pulled via accessor methods
     * once this method completes.
     * @param command The (shell) command to run
     * @param timeout if 0 - wait until command completes, otherwise wait for timeout duration
     * @return the integer error / exit code from the OS once the process exits
     */
    public int executeCommandWithTimeout(String command, Long timeout) {
        log.debugex("Running local command: " + command);
        try {
            Runtime rt = Runtime.getRuntime();

            // On Windows the whole command is wrapped in double quotes after /C; elsewhere sh -c
            // receives it unchanged as one argument.
            String[] cmdarray = isWindows() ? new String[]{"cmd.exe", "/C", "\"" + command + "\""}: new String[]{"/bin/sh", "-c", command};
            Process proc = rt.exec( cmdarray);
            proc.getOutputStream().close();

            // A null or 0 timeout means no watchdog, so the process may run indefinitely.
            if (timeout != null && timeout != 0){
                TimeoutWatchdog timeoutWatchdog = new TimeoutWatchdog(timeout, proc);
                timeoutWatchdog.start();
            }

            if (!waitForExit){
                return 0;
            }

            // Both readers must start before waiting, since a child that fills an unread pipe
            // would stall and waitFor would never return.
            StreamGobbler errorGobbler = new StreamGobbler( proc.getErrorStream(), StreamType.STDERR );
            StreamGobbler outputGobbler = new StreamGobbler( proc.getInputStream(), StreamType.STDOUT );

            errorGobbler.start();
            outputGobbler.start();

            boolean subProcessEnded;
            if (timeout == null || timeout == 0) {
                proc.waitFor();
                subProcessEnded = true;
            } else {
                // Waits 2000 ms past the watchdog's deadline so it can destroy the process first;
                // timeout 60000 gives a wait of at most 62000 ms.
                subProcessEnded = proc.waitFor(timeout + 2000, TimeUnit.MILLISECONDS);
            }

            // If the timed wait ran out, exitValue() would throw, so it is read only when the
            // process has ended.
            if( subProcessEnded ){
                exitCode = proc.exitValue();
            }

            // wait for the streams to complete. if we don't, we risk of not getting all the stdout / stderr
            errorGobbler.join(10000);
            outputGobbler.join(10000);

            stderr = errorGobbler.copyOfBuf();
            stdout = outputGobbler.copyOfBuf();
        } catch (Exception e) {
            log.error("Error excuting command : " + command, e);
            exitCode = -1;
            stderr = new StringBuilder();
            stdout = new StringBuilder();
        }

        return exitCode;
    }

    /**
     * Detects whether the current OS is Windows
     * @return true if Windows, false otherwise
     */
    private boolean isWindows(){
        String os = System.getProperty("os.name");
        return os.toLowerCase().contains("win");
    }

    /**
     * Run the specified shell command through the actual OS, blocking until it completes.
     * The timeout period is taken from Config.get() and set via MID parameter sa.local_command_timeout_ms.
     * The class variables stdout and stderr are filled, and can be pulled via accessor methods
     * once this method completes.
     * @param command The (shell) command to run
     * @return the integer error / exit code from the OS once the process exits
     */
    public int executeCommand(String command) {
        // Default 60000 ms, replaced by the sa.local_command_timeout_ms property when it parses as
        // a long; "0" means wait without limit, and an unparsable value keeps the default.
        Long timeout = 60000l;
        String timeoutStr = Config.get().getProperty("sa.local_command_timeout_ms");
        if (StringUtil.notNil(timeoutStr)){
            try {
                timeout = Long.parseLong(timeoutStr);
            }  catch (Exception e){
                log.debug("Failed to parse the timeout MID parameter " + timeoutStr);
            }
        }

        return this.executeCommandWithTimeout(command, timeout);
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getStdout() {
        log.debugex("Command response: " + stdout.toString());
        return stdout.toString();
    }

    public String getStderr() {
        if (StringUtil.notNil(stderr.toString())){
            log.debugex("Command stderr: " + stderr.toString());
        }
        log.debug("Command response: " + stdout.toString());
        return stderr.toString();
    }

    @Override
    public String toString() {
        return "LocalCommandRunner{" +
                "exitCode=" + exitCode +
                ", stdout=" + stdout +
                ", stderr=" + stderr +
                '}';
    }

    public void setWaitForExit(boolean waitForExit) {
        this.waitForExit = waitForExit;
    }

    public boolean isWaitForExit() {
        return waitForExit;
    }
}
