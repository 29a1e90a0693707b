/*
 * Exposes a plugin named "filesPlus" whose commands upload, delete, list, download, back up and
 * restore files under the app's data directory, which is the parent of its files directory. The
 * constructor registers each command with its argument specs, and each handler takes its arguments
 * and streams from the CommandContext it is given. download and backup share addFiles, which zips
 * files with entry names relative to the data directory's parent, so each name starts with the
 * data directory's own name. restore reverses this in getFile by stripping that leading name,
 * writes every entry under the data directory, then kills the app.
 */
package com.lanvenex.stetho.plugins;

import android.content.Context;

import com.lanvenex.stetho.StethoPerformer;
import com.lanvenex.stetho.utils.FileUtils;
import com.tencent.qmethod.pandoraex.monitor.PMZipOutputStream;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.BaseDumperPlugin;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.CommandContext;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumpException;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.StethoArg;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * FilesPlus 扩展的 StethoDumperPlugin，添加了数据备份和恢复功能
 */
public class FilesPlusDumperPlugin extends BaseDumperPlugin {

    private static final String NAME = "filesPlus";

    private final Context mContext;

    public FilesPlusDumperPlugin(Context context) {
        mContext = context;

        // The "<" and ">" prefixes mark arguments meant to be fed by input or output redirection;
        // the two localFilePath specs and the two backupFilePath specs differ only in that prefix,
        // so each command's usage shows which way its data flows.
        final StethoArg targetPathArg = new StethoArg.Builder("targetFilePath").setDescription("设备存储中的目标文件路径，省略默认前缀/data/user/0/<package_name>/").build();
        final StethoArg localUploadArg = new StethoArg.Builder("localFilePath").setDescription("开发机上本地文件路径, download请使用.zip").setPrefix("<").build();
        final StethoArg localDownloadArg = new StethoArg.Builder("localFilePath").setDescription("开发机上本地文件路径, download请使用.zip").setPrefix(">").build();
        // Optional with a "..." suffix because doDownload consumes every remaining argument as a
        // path; giving none zips the whole data directory.
        final StethoArg pathToDownloadArg = new StethoArg.Builder("path").setDescription("若添加则表示下载具体的目录或文件，不添加此参数时下载全部文件的压缩包").setOptional(true).setSuffix("...").build();
        final StethoArg restoreBackupArg = new StethoArg.Builder("backupFilePath").setDescription("备份文件路径，备份为.zip格式").setPrefix("<").build();
        final StethoArg pathToBackupArg = new StethoArg.Builder("backupFilePath").setDescription("备份文件路径，备份为.zip格式").setPrefix(">").build();

        registerCommand("upload", this::doUpload, List.of(targetPathArg, localUploadArg), "将本地文件上传到设备存储中");
        registerCommand("delete", this::doDelete, List.of(targetPathArg), "删除设备存储中的指定文件");
        registerCommand("ls", this::doList, Collections.emptyList(), "列出设备存储中的文件列表");
        registerCommand("download", this::doDownload, List.of(pathToDownloadArg, localDownloadArg), "将设备存储中的文件或目录下载到开发机上，默认下载为.zip压缩包");
        registerCommand("backup", this::doBackup, List.of(pathToBackupArg), "备份应用的关键数据（databases、shared_prefs、mmkv）");
        registerCommand("restore", this::doRestore, List.of(restoreBackupArg), "从备份文件恢复应用数据，会覆盖现有文件");
        addExtraUsage("< >: 表示重定向输入输出流，强烈建议携带重定向符号进行操作，不然操作作用于标准输入输出流");
    }

    /**
     * Writes the bytes read from the context's input stream to the given path joined to the data
     * directory, creating missing parent directories first.
     */
    void doUpload(CommandContext ctx) throws DumpException {
        InputStream in = ctx.getReader();
        PrintStream out = ctx.getWriter();
        String fullArg = ctx.getNextArg();
        File targetFile = new File(getBaseDir(mContext), fullArg);

        // A directory already at the target can't be replaced by a file, so this fails before any
        // directory is created or data is read.
        if (targetFile.exists() && targetFile.isDirectory()) {
            throw new DumpException("目标路径已存在且是一个目录：" + targetFile.getAbsolutePath());
        }

        // 确保目录存在
        FileUtils.ensureDirectoryExists(targetFile.getParentFile(), out);

        try {
            FileUtils.saveStreamToFile(in, targetFile);
            out.println("File successfully uploaded to: " + targetFile.getAbsolutePath());
        } catch (IOException e) {
            throw new DumpException("Error uploading file: " + e.getMessage());
        }
    }

    /**
     * Deletes one path under the data directory; File.delete returns false when the path is
     * missing or is a non-empty directory, and that is reported as a DumpException.
     */
    void doDelete(CommandContext ctx) throws DumpException {
        PrintStream out = ctx.getWriter();
        String relative = ctx.getNextArg();

        File file = new File(getBaseDir(mContext), relative);
        if (file.delete()) {
            out.println("File successfully deleted: " + file.getAbsolutePath());
        } else {
            throw new DumpException("Failed to delete file: " + file.getAbsolutePath());
        }
    }

    /**
     * Prints every regular file under the data directory, one per line, as a path relative to it,
     * e.g. "databases/a.db"; directories that hold no files print nothing.
     */
    void doList(CommandContext ctx) {
        PrintStream out = ctx.getWriter();
        File baseDir = getBaseDir(mContext);

        if (baseDir.isDirectory()) {
            printDirectoryText(baseDir, "", out);
        }
    }

    /**
     * Streams a zip of the named paths to the context's output stream; paths starting with "/" are
     * used as given, and others are resolved under the data directory.
     */
    void doDownload(CommandContext ctx) throws DumpException {
        PrintStream out = ctx.getWriter();
        final List<String> pathToDownload = ctx.getNextAllArgs();
        final List<File> targetFiles = new ArrayList<>();
        for (String pathToFile : pathToDownload) {
            targetFiles.add(resolvePossibleAppStoragePath(mContext, pathToFile));
        }

        try (ZipOutputStream zipOutputStream = new PMZipOutputStream(new BufferedOutputStream(out))) {
            byte[] buffer = new byte[4096];
            // With no path arguments, the data directory's top-level contents are zipped instead.
            if (!targetFiles.isEmpty()) {
                addFiles(zipOutputStream, buffer, targetFiles.toArray(new File[targetFiles.size()]));
            } else {
                addFiles(zipOutputStream, buffer, getBaseDir(mContext).listFiles());
            }
        } catch (IOException e) {
            throw new DumpException("Error downloading files: " + e.getMessage());
        }
    }

    /**
     * 备份应用的关键数据（databases、shared_prefs、mmkv）
     * 
     * @param ctx 命令上下文，使用 ctx.getWriter() 获取输出流写入备份数据
     * @throws DumpException 如果备份过程中发生错误
     */
    void doBackup(CommandContext ctx) throws DumpException {
        PrintStream out = ctx.getWriter();
        
        try {
            // 收集需要备份的目录（不存在时会先创建）
            List<File> existingDirs = new ArrayList<>();
            // Each directory is created when missing, and it is kept only if ensureDirectoryExists
            // reports success and it is then a directory.
            addBackupDir(existingDirs, "/databases");
            addBackupDir(existingDirs, "/shared_prefs");
            addBackupDir(existingDirs, "/files/mmkv");
            
            // Empty only when none of the three paths could be confirmed as a directory.
            if (existingDirs.isEmpty()) {
                throw new DumpException("No valid directories to backup");
            }
            
            try (ZipOutputStream zipOutputStream = new PMZipOutputStream(new BufferedOutputStream(out))) {
                byte[] buffer = new byte[4096];
                // Entries get names such as "pkg/databases/a.db" for the data directory
                // "/data/user/0/pkg", which doRestore's getFile maps back to the same place.
                for (File dir : existingDirs) {
                    if (dir.exists() && dir.isDirectory()) {
                        addFiles(zipOutputStream, buffer, dir.listFiles());
                    }
                }
            }
        } catch (IOException e) {
            throw new DumpException("Error during backup: " + e.getMessage());
        }
    }

    /**
     * 从备份中恢复应用数据，会覆盖原有的文件
     * 
     * @param ctx 命令上下文，使用 ctx.getReader() 获取输入流读取备份数据，使用 ctx.getWriter() 获取提示信息
     * @throws DumpException 如果恢复过程中发生错误
     */
    void doRestore(CommandContext ctx) throws DumpException {
        final InputStream in = ctx.getReader();
        final PrintStream out = ctx.getWriter();

        File tmpBackupFile = null;
        try {
            // 先将备份数据保存到本地临时文件
            tmpBackupFile = File.createTempFile("stetho_restore_", ".zip", mContext.getCacheDir());
            try {
                FileUtils.saveStreamToFile(in, tmpBackupFile);
            } catch (IOException e) {
                throw new DumpException("Failed to save backup file: " + e.getMessage());
            }
            out.println("Backup file received. Starting restoration...");

            try (ZipFile zipFile = new ZipFile(tmpBackupFile)) {
                File baseDir = getBaseDir(mContext);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File file = getFile(entry, baseDir);
                    // The check runs before directory entries are skipped, so any entry that
                    // resolves outside the data directory stops the restore; entries written
                    // before it stay restored.
                    if (!isPathWithinBaseDirectory(file, baseDir)) {
                        throw new DumpException("Security violation: Attempted path traversal to " + file.getAbsolutePath());
                    }

                    if (entry.isDirectory()) {
                        continue;
                    }

                    // 恢复文件，覆盖现有文件
                    try (InputStream entryStream = zipFile.getInputStream(entry)) {
                        FileUtils.saveStreamToFile(entryStream, file);
                    }
                    out.println("Restored: " + file.getAbsolutePath());
                }
            }

            if (!tmpBackupFile.delete()) {
                out.println("Warning: Failed to delete temporary file: " + tmpBackupFile.getAbsolutePath());
            }
            out.println("Restoration completed successfully.");

            // 重启应用使恢复的数据生效
            StethoPerformer.killApp("已完成备份文件恢复，2s后重启生效");

        } catch (IOException e) {
            throw new DumpException("Error during restoration: " + e.getMessage());
        } finally {
            // A failed restore leaves its temporary file behind unless it is deleted here.
            if (tmpBackupFile != null) {
                // Also reached after success, where the file is already gone and delete just
                // returns false.
                tmpBackupFile.delete();
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Recursive walk in which prefix accumulates the directory path relative to the starting
     * directory, so a file "sub/x" under it prints as "sub/x" when the first call passes an empty
     * prefix.
     */
    private static void printDirectoryText(File dir, String prefix, PrintStream out) {
        File[] allFiles = dir.listFiles();

        if (allFiles != null) {
            for (File file : allFiles) {
                if (file.isDirectory()) {
                    printDirectoryText(file, prefix + file.getName() + "/", out);
                } else {
                    out.println(prefix + file.getName());
                }
            }
        }
    }

    /**
     * For example, "/sdcard/x" stays as given, while "databases" becomes "<data dir>/databases".
     */
    private static File resolvePossibleAppStoragePath(Context context, String pathFromCommand) {
        if (pathFromCommand.startsWith("/")) {
            return new File(pathFromCommand);
        } else {
            return new File(getBaseDir(context), pathFromCommand);
        }
    }

    // 递归地添加多个文件或目录到 ZIP 流
    private void addFiles(ZipOutputStream zipOutputStream, byte[] buffer, File[] files) throws IOException {
        // listFiles gives null for a directory that can't be read, which then adds nothing.
        if (files == null) {
            return;
        }
        // Directories produce no entries of their own; only regular files are written, so empty
        // directories are absent from the zip.
        for (File file : files) {
            if (file.isDirectory()) {
                // 如果是目录，递归调用自身
                addFiles(zipOutputStream, buffer, file.listFiles()); // 递归处理子文件和目录
            } else {
                // 文件处理逻辑
                File baseParentFile = getBaseDir(mContext).getParentFile();
                assert baseParentFile != null;
                // A file outside the data directory's parent keeps its absolute path as its entry
                // name, as relativizePath returns it unchanged.
                String zipEntryName = relativizePath(baseParentFile, file);
                zipOutputStream.putNextEntry(new ZipEntry(zipEntryName));

                // 将文件内容写入 ZIP 流
                try (FileInputStream in = new FileInputStream(file)) {
                    copy(in, zipOutputStream, buffer);
                }
            }
        }
    }

    private void addBackupDir(List<File> allDirs, String pathFile) throws DumpException {
        // pathFile carries its leading slash because it is appended to the base path as text, e.g.
        // base + "/databases".
        File dir = new File(getBaseDir(mContext) + pathFile);
        if (FileUtils.ensureDirectoryExists(dir, null) && dir.isDirectory()) {
            allDirs.add(dir);
        }
    }

    /**
     * Maps a zip entry name to a file under outputDir, stripping a leading "<outputDir name>/" so
     * names written by addFiles land back in place: entry "pkg/shared_prefs/p.xml" with outputDir
     * ".../pkg" becomes ".../pkg/shared_prefs/p.xml". Names without that prefix are taken as
     * relative to outputDir, and missing parent directories are created here.
     */
    private static File getFile(ZipEntry zipEntry, File outputDir) throws DumpException {
        String entryName = zipEntry.getName();
        String outputDirName = outputDir.getName(); // 获取 outputDir 的名字
        if (entryName.startsWith(outputDirName + "/")) {
            // 如果 ZIP 文件条目名称以 outputDir 的名字开头，去掉这部分
            entryName = entryName.substring(outputDirName.length() + 1); // 去掉目录本身的名字和斜杠
        }

        // 构建目标文件（在 outputDir 中）
        File outputFile = new File(outputDir, entryName);
        File parentDir = outputFile.getParentFile();

        // 确保父目录存在
        if (parentDir != null && !parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                throw new DumpException("Failed to create target directory: " + parentDir.getAbsolutePath());
            }
        }
        
        return outputFile;
    }
    
    /**
     * 检查路径是否在基础目录内，防止路径遍历攻击
     */
    private boolean isPathWithinBaseDirectory(File file, File baseDir) {
        // Canonical paths resolve ".." segments and symbolic links before comparing; the separator
        // suffix keeps a sibling such as "/d/pkg2/x" from matching the base "/d/pkg". Any
        // IOException counts as outside.
        try {
            String canonicalPath = file.getCanonicalPath();
            String canonicalBase = baseDir.getCanonicalPath();
            return canonicalPath.equals(canonicalBase)
                    || canonicalPath.startsWith(canonicalBase + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The prefix test is textual: base "/data/user/0" and file "/data/user/0/pkg/a" give "pkg/a",
     * where the +1 drops the separator; a file not under base keeps its absolute path.
     */
    private static String relativizePath(File base, File file) {
        String basePath = base.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        if (filePath.startsWith(basePath)) {
            return filePath.substring(basePath.length() + 1); // +1 去掉前导斜杠
        }
        return filePath;
    }

    // 将输入流的内容复制到输出流
    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int bytesRead;
        // 从输入流读取数据到缓冲区
        while ((bytesRead = in.read(buffer)) >= 0) {
            out.write(buffer, 0, bytesRead); // 将数据写入输出流
        }
    }

    /**
     * Returns the app's data directory, e.g. "/data/user/0/pkg" when the files directory is
     * "/data/user/0/pkg/files"; every relative path in this class is resolved against it.
     */
    private static File getBaseDir(Context context) {
        return context.getFilesDir().getParentFile();
    }

}
