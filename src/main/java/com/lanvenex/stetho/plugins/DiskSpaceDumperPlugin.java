/*
 * Reports how much disk space the app's internal and external storage roots take, as a dumpapp
 * plugin with two commands. The constructor registers summary and analyze with the base class, and
 * each handler writes fixed-width rows to the command's writer. Both handlers start from the same
 * root list. Summary measures each whole root once. Analyze walks subdirectories down to a depth
 * limit, keeps those at or above a byte threshold, sorts them by size and prints them with totals.
 * Sizes are turned into text by formatSize through one DecimalFormat held per instance.
 */
package com.lanvenex.stetho.plugins;

import android.content.Context;

import com.tencent.qqlivetv.plugincenter.plugins.stetho.BaseDumperPlugin;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.CommandContext;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumpException;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.StethoArg;

import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用磁盘空间占用分析调试插件
 * <p>
 * 使用方式: dumpapp diskSpace
 * 可用指令:
 * - summary: 显示应用磁盘空间占用概览
 * - analyze: 分析应用磁盘空间占用，按文件夹大小排序显示
 */
public class DiskSpaceDumperPlugin extends BaseDumperPlugin {

    /**
     * Command name returned by getName and typed after dumpapp.
     */
    private static final String NAME = "diskSpace";
    private static final String TAG = "DiskSpaceDumperPlugin";

    // 默认配置
    private static final int DEFAULT_MAX_DEPTH = 3;
    /**
     * Kept in KB; doAnalyze multiplies it by 1024 before comparing, so 100 becomes 102,400 bytes.
     */
    private static final long DEFAULT_MIN_SIZE_KB = 100; // 默认最小显示100KB
    private static final boolean DEFAULT_SORT_DESC = true;

    private final Context mContext;
    /**
     * Two fixed decimals with thousands grouping, so 1536 bytes prints as "1.50 KB".
     */
    private final DecimalFormat mSizeFormatter = new DecimalFormat("#,##0.00");

    // 输出格式常量
    private static final int MAX_PATH_DISPLAY_LENGTH = 70;
    /**
     * The path column is left-aligned and padded to 70 characters, the same width truncatePath
     * cuts to, so the size, file and depth columns line up.
     */
    private static final String ANALYZE_OUT_FORMAT = "%-" + MAX_PATH_DISPLAY_LENGTH + "s %15s %10s %10s%n";
    /**
     * Built once from the same pattern so the header columns match the data rows.
     */
    private static final String ANALYZE_OUT_HEAD = String.format(ANALYZE_OUT_FORMAT, "path", "size", "files", "deep");
    private static final String ANALYZE_OUTPUT_LINE = "─".repeat(MAX_PATH_DISPLAY_LENGTH + 55); // 70 + 55 = 125
    private static final String ANALYZE_SUM_FORMAT = "总计: %d 个目录，%s，%d 个文件%n";
    private static final String SUMMARY_OUT_FORMAT = "%-50s: %15s (%d 文件)%n";
    private static final String SUMMARY_OUT_NOFILE_FORMAT = "%-50s: %15s (无文件)%n";
    private static final String SUMMARY_TOTAL_FORMAT = "总计: %d 个根目录，%s，%d 个文件%n";
    private static final String SUMMARY_OUTPUT_LINE = "─".repeat(90);

    /**
     * Registers both commands and describes their flags; doAnalyze reads the flag values itself
     * through the command context.
     */
    public DiskSpaceDumperPlugin(Context context) {
        mContext = context;

        // analyze 命令参数
        final StethoArg maxDepthArg = new StethoArg.Builder("depth")
                .setDescription("扫描深度，默认为3层，最多10层")
                .setValue("maxDepth")
                .setOptional(true)
                .build();

        final StethoArg minSizeArg = new StethoArg.Builder("min-size")
                .setDescription("最小显示大小(KB)，默认为100KB，只显示大于此大小的目录")
                .setValue("minSizeKB")
                .setOptional(true)
                .build();

        final StethoArg sortOrderArg = new StethoArg.Builder("sort")
                .setDescription("排序方式：desc(降序，默认) 或 asc(升序)")
                .setValue("sortOrder")
                .setOptional(true)
                .build();

        // summary takes no flags; analyze lists its three optional flags in the order doAnalyze
        // checks them.
        registerCommand("summary", this::doSummary, Collections.emptyList(), "显示应用磁盘空间占用概览");
        registerCommand("analyze", this::doAnalyze,
                List.of(maxDepthArg, minSizeArg, sortOrderArg),
                "分析应用磁盘空间占用，按文件夹大小排序显示");

        // 添加额外使用说明
        addExtraUsage("--depth: 控制扫描深度，避免过深扫描影响性能");
        addExtraUsage("--min-size: 过滤小文件夹，专注于占用空间较大的目录");
        addExtraUsage("示例: dumpapp diskSpace analyze --depth 4 --min-size 1024 --sort desc");
    }

    /**
     * 详细分析命令
     */
    void doAnalyze(CommandContext ctx) throws DumpException {
        // 解析参数
        int maxDepth = DEFAULT_MAX_DEPTH;
        // Flags are checked in the order --depth, --min-size, --sort, each read with a parser, a
        // predicate and the message used when the predicate fails.
        if (ctx.checkNextArg("--depth")) {
            // Depth 1 to 10 bounds how many directory levels below each root can appear as rows.
            maxDepth = ctx.getNextArgValue(Integer::parseInt, depth -> depth >= 1 && depth <= 10,
                    "扫描深度必须在1-10之间");
        }

        long minSizeKB = DEFAULT_MIN_SIZE_KB;
        if (ctx.checkNextArg("--min-size")) {
            // Zero is accepted and keeps every scanned directory, since sizes are never negative.
            minSizeKB = ctx.getNextArgValue(Long::parseLong, size -> size >= 0,
                    "最小大小不能为负数");
        }

        boolean sortDesc = DEFAULT_SORT_DESC;
        if (ctx.checkNextArg("--sort")) {
            // Lowercased before the check, so ASC or Desc pass; after validation anything other
            // than desc means ascending.
            String sortOrder = ctx.getNextArgValue(String::toLowerCase,
                    order -> "asc".equals(order) || "desc".equals(order),
                    "无效的排序参数，只支持 asc 或 desc");
            sortDesc = "desc".equals(sortOrder);
        }

        PrintStream out = ctx.getWriter();
        out.println("=== 磁盘空间分析 ===");
        out.println("扫描深度: " + maxDepth + " 层");
        // Shown in bytes-based units, e.g. --min-size 1024 prints 1.00 MB.
        out.println("最小显示大小: " + formatSize(minSizeKB * 1024));
        out.println("排序方式: " + (sortDesc ? "降序(大到小)" : "升序(小到大)"));
        out.println();

        // 分析目录
        List<File> rootDirs = getAnalysisRootDirs();
        List<DirectoryInfo> analysisResults = new ArrayList<>();

        // Missing roots or roots that are not directories are skipped without a row here, unlike
        // summary.
        for (File rootDir : rootDirs) {
            if (rootDir.exists() && rootDir.isDirectory()) {
                out.println("正在分析: " + rootDir.getAbsolutePath());
                analysisResults.addAll(analyzeDirectory(rootDir, maxDepth, minSizeKB * 1024));
            }
        }

        // Empty when no root exists or no subdirectory within the depth reaches the threshold.
        if (analysisResults.isEmpty()) {
            out.println("未找到符合条件的目录");
            return;
        }

        // 排序
        final boolean descending = sortDesc;
        // Descending swaps the compare arguments; Collections.sort is stable, so equal sizes keep
        // their scan order.
        Collections.sort(analysisResults, (info1, info2) -> {
            if (descending) {
                return Long.compare(info2.size, info1.size);
            } else {
                return Long.compare(info1.size, info2.size);
            }
        });

        // 显示结果
        out.println();
        out.println("=== 分析结果 ===");
        out.printf(ANALYZE_OUT_HEAD);
        out.println(ANALYZE_OUTPUT_LINE);

        long totalSize = 0;
        int totalFiles = 0;

        // Rows are summed as listed, so a directory and any subdirectory of it that also passed
        // the filter both add to the totals.
        for (DirectoryInfo info : analysisResults) {
            out.printf(ANALYZE_OUT_FORMAT,
                    truncatePath(info.path),
                    formatSize(info.size),
                    info.fileCount,
                    info.depth);
            totalSize += info.size;
            totalFiles += info.fileCount;
        }

        out.println(ANALYZE_OUTPUT_LINE);
        out.printf(ANALYZE_SUM_FORMAT, analysisResults.size(), formatSize(totalSize), totalFiles);
    }

    /**
     * 概览命令
     */
    void doSummary(CommandContext ctx) {
        PrintStream out = ctx.getWriter();
        out.println("=== 应用磁盘空间概览 ===");

        long totalSize = 0;
        int totalFiles = 0;
        int totalDirs = 0;

        List<File> rootDirs = getAnalysisRootDirs();
        for (File rootDir : rootDirs) {
            // Each existing root is measured in full with no depth limit; a missing root prints a
            // 0 B row and is left out of the directory count.
            if (rootDir.exists()) {
                DirectoryInfo info = calculateDirectorySize(rootDir, 0);
                out.printf(SUMMARY_OUT_FORMAT,
                        rootDir.getAbsolutePath(),
                        formatSize(info.size),
                        info.fileCount);
                totalSize += info.size;
                totalFiles += info.fileCount;
                totalDirs++;
            } else {
                out.printf(SUMMARY_OUT_NOFILE_FORMAT,
                        rootDir.getAbsolutePath(),
                        "0 B");
            }
        }

        out.println(SUMMARY_OUTPUT_LINE);
        out.printf(SUMMARY_TOTAL_FORMAT, totalDirs, formatSize(totalSize), totalFiles);
    }

    /**
     * 获取分析根目录列表
     */
    private List<File> getAnalysisRootDirs() {
        List<File> dirs = new ArrayList<>();

        // 应用内部存储目录
        // filesDir 的父目录是应用的内部存储根目录，包含所有内部存储子目录
        File appInternalRoot = mContext.getFilesDir().getParentFile();
        if (appInternalRoot != null) {
            dirs.add(appInternalRoot);
        }

        // 应用外部存储目录（如果有）
        File externalFilesDir = mContext.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            // 添加外部存储的应用根目录
            File appExternalRoot = externalFilesDir.getParentFile();
            // One level above the external files directory, so that directory's sibling folders
            // are measured too.
            dirs.add(appExternalRoot);
        }

        return dirs;
    }

    /**
     * 递归分析目录，收集满足条件的目录信息
     */
    private List<DirectoryInfo> analyzeDirectory(File directory, int maxDepth, long minSize) {
        List<DirectoryInfo> results = new ArrayList<>();

        // 递归分析
        analyzeDirectoryRecursive(directory, 0, maxDepth, minSize, results);

        return results;
    }

    /**
     * 递归分析目录
     */
    private void analyzeDirectoryRecursive(File directory, int currentDepth, int maxDepth, long minSize,
            List<DirectoryInfo> results) {
        // With maxDepth 3 the root (0) yields depth-1 rows, depth 1 yields depth 2, depth 2 yields
        // depth 3, and the depth-3 call returns here.
        if (currentDepth >= maxDepth || !directory.isDirectory()) {
            return;
        }

        // listFiles returns null on an I/O error, and such a directory then contributes nothing.
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }

        for (File child : children) {
            if (child.isDirectory()) {
                // Measures the child's whole subtree regardless of maxDepth, so deeper levels are
                // walked again for each reported ancestor.
                DirectoryInfo info = calculateDirectorySize(child, currentDepth + 1);
                // The threshold only decides inclusion; recursion below still runs for directories
                // that were filtered out.
                if (info.size >= minSize) {
                    results.add(info);
                }

                // 继续递归
                analyzeDirectoryRecursive(child, currentDepth + 1, maxDepth, minSize, results);
            }
        }
    }

    /**
     * 计算目录大小信息
     */
    private DirectoryInfo calculateDirectorySize(File directory, int depth) {
        DirectoryInfo info = new DirectoryInfo();
        info.path = directory.getAbsolutePath();
        info.depth = depth;
        info.size = 0;
        info.fileCount = 0;

        // A path that is not a directory or cannot be listed keeps the zeroed size and file count.
        if (!directory.isDirectory()) {
            return info;
        }

        File[] children = directory.listFiles();
        if (children == null) {
            return info;
        }

        for (File child : children) {
            if (child.isFile()) {
                // Only regular files add size and count; subdirectories add only what they
                // contain.
                info.size += child.length();
                info.fileCount++;
            } else if (child.isDirectory()) {
                // The depth passed down is stored only on this sub-record, which is discarded
                // after its sums are added.
                DirectoryInfo subInfo = calculateDirectorySize(child, depth + 1);
                info.size += subInfo.size;
                info.fileCount += subInfo.fileCount;
            }
        }

        return info;
    }

    /**
     * 格式化文件大小
     */
    private String formatSize(long size) {
        // Thresholds are powers of 1024: 1023 gives "1023 B", 1536 gives "1.50 KB", 5,242,880
        // gives "5.00 MB"; from 1 GiB up the value stays in GB.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return mSizeFormatter.format(size / 1024.0) + " KB";
        } else if (size < 1024 * 1024 * 1024) {
            return mSizeFormatter.format(size / (1024.0 * 1024)) + " MB";
        } else {
            return mSizeFormatter.format(size / (1024.0 * 1024 * 1024)) + " GB";
        }
    }

    /**
     * 截断过长的路径
     */
    private String truncatePath(String path) {
        // Longer paths keep their last 67 characters after a "..." prefix, exactly 70 in all; a
        // 100-character path keeps characters from index 33 on.
        if (path.length() <= MAX_PATH_DISPLAY_LENGTH) {
            return path;
        }
        return "..." + path.substring(path.length() - MAX_PATH_DISPLAY_LENGTH + 3);
    }

    /**
     * Returns diskSpace, the name used on the dumpapp command line.
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * 目录信息数据类
     */
    private static class DirectoryInfo {
        /**
         * Absolute path of the measured directory, as printed in the output.
         */
        String path;
        /**
         * Total bytes of all regular files in the subtree.
         */
        long size;
        int fileCount;
        /**
         * Levels below the scanned root, with 0 for the root itself.
         */
        int depth;
    }
}
