package com.lanvenex.stetho;

import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.Dumper;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stetho's server binds an Android LocalServerSocket, which Robolectric can't create. This shadow
 * keeps the Initializer instead and builds the Dumper from its plugins, as the server's dumpapp
 * handler does when Stetho starts.
 */
@Implements(Stetho.class)
public class ShadowStetho {
    static Stetho.Initializer sInitializer;
    private static Dumper sDumper;

    @Implementation
    @SuppressWarnings("unchecked")
    protected static void initialize(Stetho.Initializer initializer) throws Exception {
        sInitializer = initializer;
        sDumper = new Dumper((Iterable<DumperPlugin>) call("getDumperPlugins"));
    }

    /** Calls one of the Initializer's protected providers. */
    static Object call(String provider) throws Exception {
        Method method = Stetho.Initializer.class.getDeclaredMethod(provider);
        method.setAccessible(true);
        return method.invoke(sInitializer);
    }

    /** Runs one dumpapp command line; returns its exit code. */
    static int dumpapp(InputStream in, PrintStream out, PrintStream err, String... args) {
        return sDumper.dump(in, out, err, args);
    }
}
