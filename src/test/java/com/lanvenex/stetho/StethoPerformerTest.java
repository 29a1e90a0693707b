/*
 * Runs each plugin command through ShadowStetho.dumpapp as a list of arguments and checks its exit
 * code, stdout and stderr. The Before method starts the plug-in the way the app does before every
 * test. run keeps the last call's output in out and err, and ok and error add the check for exit
 * code 0 or 1. write and zipEntries prepare files under the app's data root and read back the zips
 * the commands produce. The last tests cover the network interceptor switch and the inspector
 * modules handed to Stetho.
 */
package com.lanvenex.stetho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.lanvenex.tencent.volley.setting.OKHttpClientRuntimeConfig;
import com.lanvenex.video.util.MmkvUtils;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mmkv.MMKV;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumpException;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumperContext;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.IDumperPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each plugin command started as the app starts the plug-in (DumpappHost.App), run through
 * Stetho's Dumper; then the rules and error paths that the commands rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStetho.class, instrumentedPackages = "com.facebook.stetho")
public class StethoPerformerTest {
    /**
     * root is the parent of the files directory, that is the app's data directory. filesPlus paths
     * such as notes/a/b.txt are resolved against it, and zip entries start with its name.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = context.getFilesDir().getParentFile();
    /**
     * Raw stdout bytes of the last run, so tests can read them as text or as a zip.
     */
    private ByteArrayOutputStream out;
    /**
     * Stderr of the last run, decoded as UTF-8.
     */
    private String err;

    @Before
    public void startApp() {
        // Tests that create a database first call this again after creating it.
        new DumpappHost.App(Collections.emptyList()).start();
    }

    /**
     * Fresh buffers on each call mean that out and err only ever hold this run's output. The
     * return value is the Dumper's exit code.
     */
    private int run(byte[] stdin, String... args) {
        out = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        int code = ShadowStetho.dumpapp(new ByteArrayInputStream(stdin),
                new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(errBytes, true, StandardCharsets.UTF_8), args);
        err = errBytes.toString(StandardCharsets.UTF_8);
        return code;
    }

    private String ok(String... args) {
        // stderr is the assertion message, so a command that fails unexpectedly shows its error.
        assertEquals(err, 0, run(new byte[0], args));
        return out.toString(StandardCharsets.UTF_8);
    }

    private String error(byte[] stdin, String... args) {
        // A failing command must exit with 1. Its stderr is returned so the caller can check the
        // message.
        assertEquals(1, run(stdin, args));
        return err;
    }

    private String error(String... args) {
        return error(new byte[0], args);
    }

    private File write(String path, String content) throws IOException {
        File file = new File(root, path);
        // Creates any missing parent directories. writeString writes UTF-8 and replaces existing
        // content.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * Collects entry names only. A Set ignores the order of the entries.
     */
    private static Set<String> zipEntries(byte[] zip) throws IOException {
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void startListsEveryPluginAndHandsOnTheAppsOwn() {
        // Echoes its argument list and throws when it has none. This checks that app plugins get
        // their arguments and that their errors end in exit code 1.
        IDumperPlugin appPlugin = new IDumperPlugin() {
            @Override
            public String getName() {
                return "appPlugin";
            }

            @Override
            public void dump(DumperContext context) throws DumpException {
                if (context.getArgs().isEmpty()) {
                    throw new DumpException("no args");
                }
                context.getStdout().println(context.getArgs());
            }
        };
        // The null next to appPlugin must not stop start from registering the other plugins. "-l"
        // makes the Dumper print one plugin name per line.
        new DumpappHost.App(Arrays.asList(appPlugin, null)).start();
        assertTrue(Arrays.asList(ok("-l").split("\n")).containsAll(List.of("mmkv", "filesPlus", "database",
                "data", "diskSpace", "crash", "files", "hprof", "prefs", "appPlugin")));
        assertEquals("[x]\n", ok("appPlugin", "x"));
        assertTrue(error("appPlugin").contains("no args"));

        // After restarting with a null list, appPlugin is gone, so each start replaces the earlier
        // plugin set.
        new DumpappHost.App(null).start();
        assertFalse(ok("-l").contains("appPlugin"));
    }

    @Test
    public void usageShowsCommandsArgumentsAndExtraLines() {
        String mmkv = ok("mmkv");
        // Each command's line shows its arguments, and its description follows on the next line,
        // indented six spaces.
        assertTrue(mmkv.contains("list [--id <mmkvId>] [keyPrefix]\n      列出MMKV中的所有键值对"));
        assertTrue(ok("filesPlus").contains("upload <targetFilePath> < <localFilePath>\n"));
        String data = ok("data");
        assertTrue(data.contains("get [reservedArg...]\n"));
        assertTrue(data.contains("文件路径为～/stetho_logs/\n"));
        // An unknown command fails, and the message names it.
        assertTrue(error("mmkv", "nope").contains("nope"));
    }

    @Test
    public void mmkvListAndGetReadEveryType() {
        MMKV store = MmkvUtils.getSingleMmkv("read");
        store.putBoolean("pBool", true);
        store.putInt("pInt", 7);
        store.putLong("pLong", 8L);
        store.putFloat("pFloat", 1.5f);
        store.putString("pString", "s");
        store.putStringSet("pSet", Set.of("a"));
        // byte values {10, -1} are listed as uppercase hex pairs, giving "0A FF".
        store.putBytes("pBytes", new byte[] {10, -1});
        store.putInt("other", 1);
        String list = ok("mmkv", "list", "--id", "read", "p");
        for (String line : List.of("pBool = true", "pInt = 7", "pLong = 8", "pFloat = 1.5", "pString = s",
                "pSet = [a]", "pBytes = 0A FF")) {
            assertTrue(line, list.contains("  " + line + "\n"));
        }
        // "other" lacks the "p" prefix, so the keyPrefix argument filters it out.
        assertFalse(list.contains("other"));

        // Without --id, get reads the default instance.
        MmkvUtils.getDefaultMmkv().putInt("defaultKey", 3);
        assertEquals("  defaultKey = 3\n", ok("mmkv", "get", "defaultKey", "int"));
        assertTrue(error("mmkv", "get", "--id", "read", "missing", "int").contains("missing"));
        // An unknown type name fails, and the message lists the accepted names.
        assertTrue(error("mmkv", "get", "--id", "read", "pInt", "short").contains("boolean|int|long|float|string|set|byte"));
    }

    @Test
    public void mmkvWriteReadsBackAndRemoveAndClearTakeEffect() {
        // Each key is named after its type, and get must print the written text unchanged. For
        // example, 9000000000 is too big for int and has to go through long.
        String[][] writes = {{"boolean", "true"}, {"int", "-3"}, {"long", "9000000000"}, {"float", "2.5"},
                {"string", "hi"}, {"byte", "0A FF"}};
        for (String[] write : writes) {
            assertEquals("写入成功\n", ok("mmkv", "write", "--id", "edit", write[0], write[0], write[1]));
            assertEquals("  " + write[0] + " = " + write[1] + "\n", ok("mmkv", "get", "--id", "edit", write[0], write[0]));
        }
        // Duplicates in the set collapse: a b a reads back as [a, b].
        ok("mmkv", "write", "--id", "edit", "set", "set", "a", "b", "a");
        assertEquals("  set = [a, b]\n", ok("mmkv", "get", "--id", "edit", "set", "set"));
        // Text that is not a number can't be written as an int.
        assertTrue(error("mmkv", "write", "--id", "edit", "int", "int", "abc").contains("参数格式错误"));

        ok("mmkv", "remove", "--id", "edit", "int");
        assertFalse(ok("mmkv", "list", "--id", "edit").contains("int ="));
        // After clear, list prints its message for an empty store instead of any lines.
        ok("mmkv", "clear", "--id", "edit");
        assertEquals("MMKV中没有数据\n", ok("mmkv", "list", "--id", "edit"));
    }

    @Test
    public void mmkvWriteParsesByType() {
        // "yes" is not read as true, so the flag stores false.
        ok("mmkv", "write", "--id", "parse", "flag", "boolean", "yes");
        assertEquals("  flag = false\n", ok("mmkv", "get", "--id", "parse", "flag", "boolean"));
        ok("mmkv", "write", "--id", "parse", "bytes", "byte", "0A");
        assertTrue(error("mmkv", "write", "--id", "parse", "bytes", "byte", "zz").contains("参数格式错误"));
        // The failed "zz" write left the earlier 0A value in place.
        assertEquals("  bytes = 0A\n", ok("mmkv", "get", "--id", "parse", "bytes", "byte"));
        // With the value missing, the command reports a write failure, not a format error.
        assertTrue(error("mmkv", "write", "--id", "parse", "n", "int").contains("写入MMKV失败"));
    }

    @Test
    public void filesUploadListAndDelete() throws IOException {
        // upload copies stdin into the target and creates the missing directories notes and a.
        assertEquals(0, run("hello".getBytes(), "filesPlus", "upload", "notes/a/b.txt"));
        File uploaded = new File(root, "notes/a/b.txt");
        assertEquals("hello", Files.readString(uploaded.toPath()));
        assertTrue(ok("filesPlus", "ls").contains("notes/a/b.txt\n"));
        // Uploading onto an existing directory is refused.
        assertTrue(error("x".getBytes(), "filesPlus", "upload", "notes").contains("目标路径已存在且是一个目录"));

        ok("filesPlus", "delete", "notes/a/b.txt");
        assertFalse(uploaded.exists());
        // A second delete fails because the file is already gone.
        assertTrue(error("filesPlus", "delete", "notes/a/b.txt").contains("Failed to delete file"));
    }

    @Test
    public void downloadZipsTheNamedPathsOrTheWholeRoot() throws IOException {
        write("files/dl/one.txt", "1");
        write("shared_prefs/p.xml", "2");
        // With a path, only that subtree is zipped, for example <root name>/files/dl/one.txt.
        ok("filesPlus", "download", "files/dl");
        assertEquals(Set.of(root.getName() + "/files/dl/one.txt"), zipEntries(out.toByteArray()));
        // With no arguments, the whole data root is zipped, so both files appear.
        ok("filesPlus", "download");
        assertTrue(zipEntries(out.toByteArray()).containsAll(Set.of(root.getName() + "/files/dl/one.txt",
                root.getName() + "/shared_prefs/p.xml")));
    }

    @Test
    public void backupAndRestoreBringTheAppDataBackAndRestartTheApp() throws IOException {
        write("databases/app.db", "db");
        File prefs = write("shared_prefs/p.xml", "prefs");
        write("files/mmkv/m", "mmkv");
        write("files/other.txt", "other");
        ok("filesPlus", "backup");
        byte[] backup = out.toByteArray();
        String name = root.getName();
        assertEquals(Set.of(name + "/databases/app.db", name + "/shared_prefs/p.xml", name + "/files/mmkv/m"),
                zipEntries(backup));

        // The prefs file changes after the backup, so the restore below must write the old content
        // back.
        Files.writeString(prefs.toPath(), "changed");
        Object before = ShadowStetho.sInitializer;
        assertEquals(0, run(backup, "filesPlus", "restore"));
        assertEquals("prefs", Files.readString(prefs.toPath()));
        // A new Initializer shows that restore called killApp, which ran initialize again.
        assertNotSame(before, ShadowStetho.sInitializer);
    }

    @Test
    public void restoreRefusesAnEntryOutsideTheDataRoot() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream entries = new ZipOutputStream(zip)) {
            // This entry would land next to the data root. restore must refuse it and write
            // nothing there.
            entries.putNextEntry(new ZipEntry("../escaped.txt"));
            entries.write('x');
        }
        assertTrue(error(zip.toByteArray(), "filesPlus", "restore").contains("Security violation"));
        assertFalse(new File(root.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void databasesListTablesAndQuery() {
        SQLiteDatabase db = context.openOrCreateDatabase("app.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE t(id INTEGER PRIMARY KEY, name TEXT)");
        // The three rows get ids 1, 2 and 3; the third has a NULL name.
        db.execSQL("INSERT INTO t(name) VALUES ('a'), ('b'), (NULL)");
        db.close();
        startApp();

        assertTrue(ok("database", "list").contains("\napp.db\n"));
        assertTrue(ok("database", "tables", "app.db").contains("\nt\n"));
        // --limit 2 keeps only the first two rows. The table is drawn with | and + borders, and
        // the column is padded to the width of "name".
        String rows = ok("database", "query", "app.db", "SELECT name FROM t ORDER BY id", "--limit", "2");
        assertTrue(rows.contains("| name |\n+------+\n| a    |\n| b    |\n+------+\n共 2 条记录"));
        assertTrue(ok("database", "query", "app.db", "SELECT name FROM t WHERE id = 3").contains("| NULL |"));
        // After ids 1 to 3, the inserted row gets id 4, and the UPDATE below changes all 4 rows.
        // Each result prints a cell that starts with 4.
        assertTrue(ok("database", "query", "app.db", "INSERT INTO t(name) VALUES ('d')").contains("| 4 "));
        assertTrue(ok("database", "query", "app.db", "UPDATE t SET name = 'e'").contains("| 4 "));
        // A statement that returns no rows prints a success line.
        assertTrue(ok("database", "query", "app.db", "CREATE TABLE u(x)").contains("执行成功"));
    }

    @Test
    public void unknownDatabaseAndBadSqlFail() {
        assertTrue(error("database", "tables", "nope.db").contains("找不到名为 'nope.db' 的数据库"));
        assertTrue(error("database", "query", "nope.db", "SELECT 1").contains("找不到名为 'nope.db' 的数据库"));
        // Creates an empty app.db, then restarts so the database command can find it.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("app.db"), null).close();
        startApp();
        // SQLite's own error text reaches stderr.
        assertTrue(error("database", "query", "app.db", "SELEC").contains("syntax error"));
    }

    @Test
    public void optionsAreReadInOrderAndValidated() {
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("app.db"), null).close();
        startApp();
        for (String limit : List.of("0", "x")) {
            // Both 0 and a non-number are rejected for --limit.
            assertTrue(error("database", "query", "app.db", "SELECT 1", "--limit", limit).contains("行数限制必须是大于0的整数"));
        }
        // The depth must be between 1 and 10, so 11 fails.
        assertTrue(error("diskSpace", "analyze", "--depth", "11").contains("扫描深度必须在1-10之间"));
        assertTrue(error("diskSpace", "analyze", "--min-size", "-1").contains("最小大小不能为负数"));
        assertTrue(error("diskSpace", "analyze", "--sort", "up").contains("只支持 asc 或 desc"));
        // The sort value is matched ignoring case, so "ASC" is accepted.
        assertTrue(ok("diskSpace", "analyze", "--sort", "ASC").contains("升序"));
        assertTrue(ok("diskSpace", "analyze", "--min-size", "0", "--depth", "1").contains("扫描深度: 3 层"));
        // --id with no value after it fails.
        error("mmkv", "list", "--id");
    }

    @Test
    public void dataSetHandsTheFileToThePageAndGetPrintsIt() throws IOException {
        File page = write("files/page.json", "{\"a\":{\"b\":1}}");
        // data set hands the file path to App.setData. data get then prints that JSON indented
        // four spaces.
        assertEquals("替换成功\n", ok("data", "set", page.getPath()));
        assertEquals("{\n    \"a\": {\n        \"b\": 1\n    }\n}\n", ok("data", "get"));
    }

    @Test
    public void dataFailsWithoutDataAndBeforeInitialize() throws Exception {
        // A freshly started App has no page data yet.
        assertTrue(error("data", "get").contains("data is null or empty"));
        assertTrue(error("data", "set", new File(root, "missing.json").getPath()).contains("替换失败"));
        Field proxy = StethoPerformer.class.getDeclaredField("sStethoProxy");
        proxy.setAccessible(true);
        // Clears StethoPerformer's static proxy by reflection, as before any initialize. The next
        // test's Before sets it again.
        proxy.set(null, null);
        assertTrue(error("data", "get").contains(StethoPerformer.GET_DUMPER_DATA_PROVIDER_ERROR));
    }

    @Test
    public void diskSpaceSummaryAndAnalyze() throws IOException {
        write("files/big/a.bin", "x".repeat(3000));
        write("files/small/b.bin", "x".repeat(10));
        String summary = ok("diskSpace", "summary");
        assertTrue(summary.contains(root.getAbsolutePath()));
        // 3000 + 10 = 3010 bytes, and 3010 / 1024 ≈ 2.94 KB.
        assertTrue(summary.contains("总计: 2 个根目录，2.94 KB，2 个文件"));

        String analyze = ok("diskSpace", "analyze", "--depth", "2", "--min-size", "1", "--sort", "asc");
        int big = analyze.indexOf("/files/big ");
        // In ascending order, files/big (3000 bytes) comes before files, which holds both files.
        assertTrue(big > 0 && big < analyze.indexOf("/files "));
        // With --min-size 1, the 10-byte directory is left out while the 3000-byte one stays.
        assertFalse(analyze.contains("/files/small "));
        assertTrue(analyze.contains("总计: 2 个目录，5.87 KB，3 个文件"));
    }

    @Test
    public void networkInterceptPassesResponsesThroughAndDisableClearsIt() throws IOException {
        // Port 0 lets the system pick a free port. The server answers "pong" on every path.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "pong".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // After start, the factory that enableStethoNetworkIntercept installed must give a
            // StethoInterceptor, and the request must pass through it unchanged.
            Interceptor interceptor = OKHttpClientRuntimeConfig.getInterceptorFactory().createInterceptor();
            assertTrue(interceptor instanceof StethoInterceptor);
            OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(interceptor).build();
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/";
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                assertEquals("pong", response.body().string());
            }
        } finally {
            server.stop(0);
        }
        new StethoPerformer().disableStethoNetworkIntercept();
        // Disabling puts null back as the factory.
        assertNull(OKHttpClientRuntimeConfig.getInterceptorFactory());
    }

    @Test
    public void stethoIsGivenTheDefaultInspectorModules() throws Exception {
        Set<String> modules = new HashSet<>();
        // Calls the Initializer's protected getInspectorModules by reflection and compares module
        // class names.
        for (Object module : (Iterable<?>) ShadowStetho.call("getInspectorModules")) {
            modules.add(module.getClass().getSimpleName());
        }
        assertTrue(modules.toString(), modules.containsAll(Set.of("Database", "Network", "Runtime", "Page", "DOM")));
    }
}
