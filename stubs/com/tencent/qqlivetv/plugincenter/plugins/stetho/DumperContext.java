// Stand-in for the app's plug-in centre API: a command's stdin, stdout and arguments.
package com.tencent.qqlivetv.plugincenter.plugins.stetho;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

public class DumperContext {
    private final InputStream mStdin;
    private final PrintStream mStdout;
    private final List<String> mArgs;

    public DumperContext(InputStream stdin, PrintStream stdout, List<String> args) {
        mStdin = stdin;
        mStdout = stdout;
        mArgs = args;
    }

    public InputStream getStdin() {
        return mStdin;
    }

    public PrintStream getStdout() {
        return mStdout;
    }

    public List<String> getArgs() {
        return mArgs;
    }
}
