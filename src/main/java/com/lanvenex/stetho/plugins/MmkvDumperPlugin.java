/*
 * Registers five dump commands (list, get, write, remove and clear) that read and change an MMKV
 * store. Each handler first calls preprocessMmkv, which consumes an optional leading --id argument
 * and stores the resolved instance in mMmkv. The handler then reads its remaining positional
 * arguments in order. Type words are parsed by the Type enum, values are printed through
 * outputKeyValue, and byte arrays are converted to and from hex text by MmkvUtilsHelper. Every
 * failure reaches the caller as a DumpException with a message.
 */
package com.lanvenex.stetho.plugins;

import com.lanvenex.stetho.utils.MmkvUtilsHelper;
import com.lanvenex.video.util.MmkvUtils;
import com.tencent.mmkv.MMKV;
import com.tencent.qmethod.pandoraex.monitor.ReflectMonitor;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.BaseDumperPlugin;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.CommandContext;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumpException;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.StethoArg;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

public class MmkvDumperPlugin extends BaseDumperPlugin {
    private static final String TAG = "MmkvDumperPlugin";
    private static final String NAME = "mmkv";

    /**
     * Instance resolved by the latest preprocessMmkv call and shared by all handlers; it is
     * replaced on every command, so a handler must not touch it before that call.
     */
    private MMKV mMmkv = null;

    /**
     * Maps the type words accepted on the command line to MMKV accessors; the declaration order
     * fixes the order of names in the usage text.
     */
    private enum Type {
        BOOLEAN("boolean"),
        INT("int"),
        LONG("long"),
        FLOAT("float"),
        STRING("string"),
        SET("set"),
        BYTE_ARRAY("byte");

        private final String name;

        Type(final String name) {
            this.name = name;
        }

        /**
         * Linear scan for an exact, case-sensitive match; an unknown name or null gives null, so
         * "Int" finds nothing.
         */
        public static Type of(final String name) {
            for (Type type : Type.values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Puts the separator only between names and appends to the given builder, so callers can
         * add text before it; with "|" it yields boolean|int|long|float|string|set|byte.
         */
        public static StringBuilder appendNamesList(final StringBuilder builder, final String separator) {
            boolean isFirst = true;
            for (Type type : Type.values()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    builder.append(separator);
                }
                builder.append(type.name);
            }
            return builder;
        }

        /**
         * Turns an unknown name into an exception whose whole message is the list of valid names,
         * so callers can switch on the result without a null check.
         */
        public static Type getTypeFromString(final String name) throws DumpException {
            Type type = of(name);
            if (type == null) {
                StringBuilder builder = new StringBuilder();
                String usage = appendNamesList(builder, "|").toString();
                throw new DumpException(usage);
            }
            return type;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Each command's argument list follows the order in which its handler reads arguments, with id
     * first because preprocessMmkv consumes it before any positional argument.
     */
    public MmkvDumperPlugin() {
        StethoArg argId = new StethoArg.Builder("id").setDescription("MMKV ID，若不指定则使用默认MMKV").setOptional(true).setValue("mmkvId").build();
        StethoArg argKeyPrefix = new StethoArg.Builder("keyPrefix").setDescription("键名前缀，用于过滤输出的键").setOptional(true).build();
        StethoArg argKey = new StethoArg.Builder("key").setDescription("MMKV中的键名").build();
        StethoArg argType = new StethoArg.Builder("type").setDescription("MMKV中值的类型，支持：" + Type.appendNamesList(new StringBuilder(), "|")).build();
        StethoArg argValue = new StethoArg.Builder("value").setDescription("要写入的值，Set类型可指定多个值，ByteArray类型需要十六进制字符串").build();

        registerCommand("list", this::doList, List.of(argId, argKeyPrefix), "列出MMKV中的所有键值对，支持键名前缀过滤");
        registerCommand("get", this::doGet, List.of(argId, argKey, argType), "获取MMKV中特定键的值");
        registerCommand("write", this::doWrite, List.of(argId, argKey, argType, argValue), "写入数据到MMKV");
        registerCommand("remove", this::doRemove, List.of(argId, argKey), "删除MMKV中的特定键");
        registerCommand("clear", this::doClear, List.of(argId), "清空MMKV中的所有数据");
    }

    private void doList(CommandContext context) throws DumpException {
        preprocessMmkv(context);

        final PrintStream printer = context.getWriter();

        // This is read after preprocessMmkv has already consumed any --id argument. Without it
        // the read gives null and every key is listed.
        String keyPrefix = context.tryGetNextArg();
        String[] allKeys = mMmkv.allKeys();
        // Null and empty key arrays are treated alike: the message is printed once and no header
        // appears.
        if (allKeys == null || allKeys.length == 0) {
            printer.println("MMKV中没有数据");
            return;
        }

        printer.println("MMKV数据:");
        for (String key : allKeys) {
            if (keyPrefix == null || key.startsWith(keyPrefix)) {
                // The stored type is unknown here, so the helper probes types in turn; a key it
                // cannot classify is printed with the value null.
                Object value = MmkvUtilsHelper.getValue(mMmkv, key, null);
                outputKeyValue(printer, key, value);
            }
        }
    }

    private void doGet(CommandContext context) throws DumpException {
        preprocessMmkv(context);

        final PrintStream printer = context.getWriter();

        final String key = context.getNextArg();
        // Existence is checked before the type is parsed, so a missing key reports that error even
        // when the type word is also wrong.
        if (!mMmkv.contains(key)) {
            throw new DumpException(String.format("MMKV中不存在键: %s", key));
        }
        final String typeName = context.getNextArg();
        final Type type = Type.getTypeFromString(typeName);
        switch (type) {
            case BOOLEAN -> outputKeyValue(printer, key, mMmkv.getBoolean(key, false));
            case INT -> outputKeyValue(printer, key, mMmkv.getInt(key, Integer.MIN_VALUE));
            case LONG-> outputKeyValue(printer, key, mMmkv.getLong(key, Long.MIN_VALUE));
            case FLOAT ->  outputKeyValue(printer, key, mMmkv.getFloat(key, Float.MIN_VALUE));
            case STRING -> outputKeyValue(printer, key, mMmkv.getString(key, null));
            case SET -> outputKeyValue(printer, key, mMmkv.getStringSet(key, null));
            case BYTE_ARRAY -> outputKeyValue(printer, key, mMmkv.getBytes(key, null));
            default -> throw new DumpException("不支持的类型: " + typeName);
        }
    }

    private void doWrite(CommandContext context) throws DumpException {
        preprocessMmkv(context);

        final PrintStream printer = context.getWriter();

        final String key = context.getNextArg();
        final String typeName = context.getNextArg();
        final Type type = Type.getTypeFromString(typeName);

        // NumberFormatException is caught first, so parse failures, including a rejected hex
        // string, get the format-error message; any other failure is wrapped as a write failure,
        // and in both cases the success line is skipped.
        try {
            switch (type) {
                // parseBoolean never throws: only "true" in any letter case stores true, so "yes"
                // or "1" stores false.
                case BOOLEAN -> mMmkv.putBoolean(key, Boolean.parseBoolean(context.getNextArg()));
                case INT -> mMmkv.putInt(key, Integer.parseInt(context.getNextArg()));
                case LONG-> mMmkv.putLong(key, Long.parseLong(context.getNextArg()));
                case FLOAT ->  mMmkv.putFloat(key, Float.parseFloat(context.getNextArg()));
                case STRING -> mMmkv.putString(key, context.getNextArg());
                case SET -> {
                    // Every remaining argument is taken; nulls are dropped and duplicates
                    // collapse, so "a b a" stores {a, b}.
                    final List<String> values = context.getNextAllArgs();
                    final HashSet<String> set = new HashSet<>();
                    for (String value : values) {
                        if (value != null) {
                            set.add(value);
                        }
                    }
                    mMmkv.putStringSet(key, set);
                }
                case BYTE_ARRAY -> {
                    String hexString = context.getNextArg();
                    // Expects space-separated bytes such as "0A FF". Empty, "null" or malformed
                    // input becomes null and is refused as a format error, so nothing is stored.
                    byte[] bytes = MmkvUtilsHelper.hexToBytes(hexString);
                    if (bytes == null) {
                        throw new NumberFormatException("Invalid hex string: " + hexString);
                    }
                    mMmkv.putBytes(key, bytes);
                }
                default -> throw new DumpException("不支持的类型: " + typeName);
            }
        } catch (NumberFormatException e) {
            throw new DumpException("参数格式错误: " + e.getMessage());
        } catch (Exception e) {
            throw new DumpException("写入MMKV失败: " + e.getMessage());
        }

        // Reached only when the switch finished without an exception.
        printer.println("写入成功");
    }

    private void doRemove(CommandContext context) throws DumpException {
        preprocessMmkv(context);

        final PrintStream printer = context.getWriter();

        final String key = context.getNextArg();
        // No existence check is made, so the success line prints even when the key was absent.
        mMmkv.remove(key);
        printer.println("删除成功");
    }

    private void doClear(CommandContext context) throws DumpException {
        preprocessMmkv(context);

        final PrintStream printer = context.getWriter();

        mMmkv.clear();
        printer.println("已清空所有数据");
    }

    /**
     * Must run before a handler reads its own arguments, because it consumes the optional --id; a
     * null instance stops the command here instead of failing on first use.
     */
    private void preprocessMmkv(CommandContext context) throws DumpException {
        mMmkv = getMmkvFromParams(context);
        if (mMmkv == null) {
            throw new DumpException("无法获取 MMKV 实例，请检查 mmkvId 和进程模式");
        }
    }

    /**
     * Byte arrays go through bytesToHex, for example "0A FF"; anything else uses its string form,
     * so null prints as null and a set prints as its toString.
     */
    private void outputKeyValue(PrintStream printer, String key, Object value) {
        if (value instanceof byte[]) {
            printer.printf("  %s = %s\n", key, MmkvUtilsHelper.bytesToHex((byte[])value));
        } else {
            printer.printf("  %s = %s\n", key, value);
        }
    }

    /**
     * The --id option is recognized only as the first remaining argument; without it the id stays
     * empty and the default instance is used.
     */
    private MMKV getMmkvFromParams(CommandContext context) throws DumpException {
        boolean isDefault = true;
        String mmkvId = "";
        if (context.checkNextArg("--id")) {
            mmkvId = context.getNextArgValue();
            isDefault = false;
        }
        return getMmkvByMmkvId(mmkvId, isDefault);
    }

    private MMKV getMmkvByMmkvId(String mmkvId, boolean isDefault) throws DumpException {
        if (!isDefault) {
            // A null result is not handled here; preprocessMmkv turns it into an error.
            return MmkvUtils.getSingleMmkv(mmkvId);
        }

        // 使用反射调用 getDefaultMmkv()
        try {
            // getDefaultMmkv is looked up by name and made accessible, so it need not be public;
            // it is invoked as a static method with no arguments.
            Class<?> clazz = Class.forName("com.lanvenex.video.util.MmkvUtils");
            Method method = clazz.getDeclaredMethod("getDefaultMmkv");
            method.setAccessible(true);
            return (MMKV) ReflectMonitor.invoke(method, null, new Object[0]);
        } catch (Exception e) {
            // Any lookup, access, invocation or cast failure becomes a DumpException that carries
            // the original message.
            throw new DumpException("获取默认MMKV实例失败: " + e.getMessage());
        }
    }
}
