/*
 * Reads command lines from stdin and runs each one through ShadowStetho's Dumper. The run test
 * first starts the plug-in through App. It then splits every line into words with WORD, turns "<"
 * and ">" pairs into the command's streams, and passes the remaining words as arguments. App is
 * both the proxy and the page data provider, so data set and data get meet in its one mPageData
 * field. killApp restarts the plug-in in place instead of ending the process. main runs the test
 * with JUnitCore and exits 0 only when it passed.
 */
package com.lanvenex.stetho;

import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumpException;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.IDumperPlugin;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.IStethoDumperDataProvider;
import com.tencent.qqlivetv.plugincenter.proxy.IStethoProxy;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Stand-in for the TV app that loads this plug-in, run under Robolectric: it starts the plug-in as
 * the app does, then runs the dumpapp command lines read from stdin, one a line, through Stetho's
 * own Dumper. Quotes keep words together; "< file" and "> file" redirect the command's streams.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStetho.class, instrumentedPackages = "com.facebook.stetho")
public class DumpappHost {
    /**
     * There are three alternatives: a double-quoted word (group 1), a single-quoted word (group 2)
     * or a run of non-blanks (group 3). For cat 'a b' > "o.txt", find() yields cat, a b, > and
     * o.txt. Only group 3 is tested for < and >, so a quoted ">" stays an ordinary argument.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)");

    /** The app's side: its current page's data and its restart. */
    static class App implements IStethoProxy, IStethoDumperDataProvider {
        /**
         * These are the app's own plugins, handed to initialize on every start. Tests pass null,
         * an empty list, and a list that holds a null.
         */
        private final List<IDumperPlugin> mPlugins;
        private JSONObject mPageData;

        App(List<IDumperPlugin> plugins) {
            mPlugins = plugins;
        }

        /**
         * A new StethoPerformer is built on each call, so a restart runs initialize again with the
         * same proxy and plugins. Network interception is switched on only after initialize.
         */
        void start() {
            StethoPerformer performer = new StethoPerformer();
            performer.initialize(RuntimeEnvironment.getApplication(), this, mPlugins);
            performer.enableStethoNetworkIntercept();
        }

        @Override
        public IStethoDumperDataProvider getCurrentTopDataProvider() {
            // The proxy answers with itself, so page data is always read from and written to this
            // object.
            return this;
        }

        @Override
        public void killApp(String reason) {
            // Prints the reason and starts again instead of exiting, so the read loop in run keeps
            // going after a restore.
            System.out.println(reason);
            start();
        }

        @Override
        public JSONObject getData(List<String> args) {
            // The arguments are ignored. The result is null until a setData call has succeeded.
            return mPageData;
        }

        @Override
        public void setData(String path, List<String> args) throws DumpException {
            try {
                // Reads the whole file as UTF-8 and parses it as one JSON object. If reading or
                // parsing fails, mPageData keeps its old value and the exception's text becomes
                // the DumpException message.
                mPageData = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new DumpException(e.toString());
            }
        }
    }

    @Test
    public void run() throws Exception {
        // An empty list means that only the plug-in's built-in commands are registered.
        new App(Collections.emptyList()).start();
        // Download and backup close their output: that must not close this program's stdout.
        OutputStream console = new FileOutputStream(FileDescriptor.out) {
            @Override
            public void close() {
            }
        };
        System.setOut(new PrintStream(console, true, "UTF-8"));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8"));
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = lines.readLine()) != null; ) {
            List<String> args = new ArrayList<>();
            // Without "< file", a command that reads stdin meets end of input at once.
            InputStream in = InputStream.nullInputStream();
            OutputStream out = console;
            Matcher word = WORD.matcher(line);
            try {
                while (word.find()) {
                    String plain = word.group(3);
                    // This find() consumes the word after the operator, so text(word) below gives
                    // the file name. A line ending in ">" reports "no file after >" and is
                    // skipped.
                    if (("<".equals(plain) || ">".equals(plain)) && !word.find()) {
                        throw new IOException("no file after " + plain);
                    }
                    if ("<".equals(plain)) {
                        in = new FileInputStream(text(word));
                    } else if (">".equals(plain)) {
                        out = new FileOutputStream(text(word));
                    } else {
                        args.add(text(word));
                    }
                }
            } catch (IOException e) {
                // A missing file name or a file that can't be opened skips the whole line, and no
                // command runs.
                System.err.println(e);
                continue;
            }
            // A leading "dumpapp" is dropped, so lines may be written the way the dumpapp command
            // line takes them.
            if (!args.isEmpty() && args.get(0).equals("dumpapp")) {
                args.remove(0);
            }
            // Closing stdout also closes out. That ends a redirect file, while the console's close
            // does nothing and the process's stdout stays open.
            try (InputStream stdin = in; PrintStream stdout = new PrintStream(out, true, "UTF-8")) {
                // The exit code is not used here; errors reach stderr directly.
                ShadowStetho.dumpapp(stdin, stdout, System.err, args.toArray(new String[0]));
            }
        }
    }

    private static String text(Matcher word) {
        // Returns whichever group matched, with the surrounding quotes already left out.
        return word.group(1) != null ? word.group(1) : word.group(2) != null ? word.group(2) : word.group(3);
    }

    /**
     * Lets the host run as a plain program: every failure's trace goes to stderr, and the exit
     * code is 0 only on success.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DumpappHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
