// Stand-in for the app's plug-in centre API: a command's streams and the arguments after its
// name, read in order.
package com.tencent.qqlivetv.plugincenter.plugins.stetho;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class CommandContext {
    private final InputStream mReader;
    private final PrintStream mWriter;
    private final List<String> mArgs;
    private int mNext;

    public CommandContext(InputStream reader, PrintStream writer, List<String> args) {
        mReader = reader;
        mWriter = writer;
        mArgs = args;
    }

    public InputStream getReader() {
        return mReader;
    }

    public PrintStream getWriter() {
        return mWriter;
    }

    public String getNextArg() throws DumpException {
        if (mNext >= mArgs.size()) {
            throw new DumpException("Missing argument");
        }
        return mArgs.get(mNext++);
    }

    /** Returns null when no argument is left. */
    public String tryGetNextArg() {
        return mNext < mArgs.size() ? mArgs.get(mNext++) : null;
    }

    public List<String> getNextAllArgs() {
        List<String> rest = new ArrayList<>(mArgs.subList(mNext, mArgs.size()));
        mNext = mArgs.size();
        return rest;
    }

    /** Consumes the next argument only when it equals flag. */
    public boolean checkNextArg(String flag) {
        if (mNext < mArgs.size() && flag.equals(mArgs.get(mNext))) {
            mNext++;
            return true;
        }
        return false;
    }

    public String getNextArgValue() throws DumpException {
        if (mNext >= mArgs.size()) {
            throw new DumpException("Missing value after " + mArgs.get(mNext - 1));
        }
        return mArgs.get(mNext++);
    }

    public <T> T getNextArgValue(Function<String, T> parse, Predicate<T> check, String message) throws DumpException {
        String raw = getNextArgValue();
        T value;
        try {
            value = parse.apply(raw);
        } catch (RuntimeException e) {
            throw new DumpException(message);
        }
        if (!check.test(value)) {
            throw new DumpException(message);
        }
        return value;
    }
}
