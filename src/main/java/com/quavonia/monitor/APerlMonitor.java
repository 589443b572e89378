/*
 * Runs a monitor's Perl script on each timer cycle. The text of the script parameter is written to
 * a file in the monitor's temp directory. perl is then launched with the Perl modules path on its
 * include list and with the subclass arguments after the script. Its standard output becomes an
 * ECC event, and anything on standard error is reported as an error. A perl -v probe in the
 * constructor and a static flag stop every Perl monitor from running once the executable is found
 * missing.
 */
package com.quavonia.monitor;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.FileSystem;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Base monitor class for running perl scripts.
 */
public abstract class APerlMonitor extends AMonitor
{
    private static final Logger fLogger = LoggerFactory.getLogger(APerlMonitor.class);
    private static final String SCRIPT_PL = "script.pl";
    protected static final String PERL = "perl";

    /**
     * Static, so one failed launch disables every Perl monitor in the process. Nothing here resets
     * it.
     */
    private static boolean fNoPerl;

    protected abstract String[] getArguments();
    protected abstract String getECCName();

    public APerlMonitor(String sysid, Hashtable props, int intervalSeconds)
    {
        super(sysid, props, intervalSeconds);
        try
        {
            // Only an IOException whose message starts with CreateProcess counts as a missing
            // executable. Other failures are ignored.
            Runtime.getRuntime().exec(PERL + " -v");
        }
        catch (IOException e)
        {
            if (e.getMessage().startsWith("CreateProcess"))
            {
                showError("Perl executable not found.");
                fNoPerl = true;
            }
        }
    }

    @Override
    protected void run()
    {
        // Skips the cycle when Perl is missing or the monitor was stopped. Otherwise the script
        // file is rewritten before every launch.
        if (fNoPerl || fShutdown)
            return;

        String[] args = getArguments();
        String scriptPath = createPerlScript();
        runPerlScript(scriptPath, args);
    }

    protected Process runPerlScript(String scriptPath, String[] args)
    {
        Process child = null;
        Runtime rt = Runtime.getRuntime();
        // Four fixed slots come before the arguments. For example, two arguments a and b give perl
        // -I <modules> <script> a b, a six-element array.
        String cmdarray[] = new String[args.length + 4];
        cmdarray[0] = PERL;
        cmdarray[1] = "-I";
        cmdarray[2] = FileSystem.get().getPerlModulesPath();
        cmdarray[3] = scriptPath;

        for (int i = 0; i < args.length; ++i)
            cmdarray[i + 4] = args[i];      // script arguments follow the script path

        try
        {
            child = rt.exec(cmdarray);
            processOutput(child);
        }
        catch(IOException e)
        {
            if (e.getMessage().startsWith("CreateProcess"))
            {
                showError("Perl executable not found.");
                fNoPerl = true;
            }
            else
                showError(e);
        }

        return child;
    }

    /**
     * Reads stdout to its end while a second thread reads stderr, turning each byte into one char,
     * so the method returns only after the child closes both streams. Non-empty stdout is sent as
     * an ECC event with the monitor name as agent and getECCName as name.
     */
    protected void processOutput(Process child) throws IOException
    {
        int c;
        String result = "";
        InputStream err = child.getErrorStream();
        StringBuffer errorBuf = new StringBuffer();
        // stderr is drained at the same time, so a child that fills its pipe is not left blocked
        Thread errReader = new Thread(() -> {
            int e;
            try {
                while ((e = err.read()) != -1)
                    errorBuf.append((char) e);
                err.close();
            } catch (IOException ex) {
                // the stream ends with the child
            }
        });
        errReader.start();
        InputStream in = child.getInputStream();
        while ((c = in.read()) != -1)
            result += (char) c;

        in.close();
        try {
            errReader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String errorStr = errorBuf.toString();

        if (! StringUtil.nil(errorStr))
            showError(errorStr);

        if (! StringUtil.nil(result))
            generateEvent(getMonitorName(), getECCName(), result);
    }

    protected String getPerlScript()
    {
        return (String) fParameters.get("script");
    }

    protected String getOutputFileName()
    {
        return SCRIPT_PL;
    }

    protected String createPerlScript()
    {
        String script = getPerlScript();
        String outFileName = getOutputFileName();
        return getScriptPath(script, outFileName);
    }

    /**
     * Overwrites the file on each call. A write failure is only logged, and the path is still
     * returned.
     */
    protected String getScriptPath(String script, String outFileName)
    {
        File tempDir = getTempDir();
        File scriptFile = new File(tempDir, outFileName);
        try
        {
            FileWriter fw = new FileWriter(scriptFile);
            fw.write(script);
            fw.close();
        }
        catch(IOException e)
        {
            fLogger.error(e);
        }

        return scriptFile.getAbsolutePath();
    }
}
