/*
 * Provides the "database" dumper plugin with list, tables and query commands over SQLite
 * databases, all going through Stetho's SqliteDatabaseDriver. The constructor builds the driver
 * and caches descriptors by name once, so later commands see only the databases found at that
 * moment. The tables and query commands first resolve a descriptor by name. tables then asks the
 * driver for table names. query runs one SQL statement, turns each kind of result into an
 * ExecuteSQLResponse whose values are a flat row-major string list, and renders that response as a
 * bordered text table. Failures surface as DumpException.
 */
package com.lanvenex.stetho.plugins;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.facebook.stetho.inspector.database.DefaultDatabaseConnectionProvider;
import com.facebook.stetho.inspector.database.DefaultDatabaseFilesProvider;
import com.facebook.stetho.inspector.database.SqliteDatabaseDriver;
import com.facebook.stetho.inspector.helper.ObjectIdMapper;
import com.facebook.stetho.inspector.protocol.module.BaseDatabaseDriver;
import com.facebook.stetho.inspector.protocol.module.Database;
import com.facebook.stetho.inspector.protocol.module.Database.ExecuteSQLResponse;
import com.facebook.stetho.inspector.protocol.module.DatabaseDescriptor;
import com.facebook.stetho.inspector.protocol.module.DatabaseDriver2;
import com.lanvenex.utils.log.TVCommonLog;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.BaseDumperPlugin;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.CommandContext;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumpException;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.StethoArg;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseDumperPlugin extends BaseDumperPlugin {
  private static final String TAG = "DatabaseDumperPlugin";
  private static final String NAME = "database";
  /**
   * Row cap used by query when no --limit value is given.
   */
  private static final int DEFAULT_MAX_ROWS = 20; // 默认最大行数
  /**
   * Caps both string cell text in flattenRows and column width in printTable.
   */
  private static final int MAX_ROW_LENGTH = 200;

  /**
   * Filled only during construction and read by every command; when two descriptors share a name,
   * the later one replaces the earlier. Iteration order is the map's own, not the driver's.
   */
  private final Map<String, DatabaseDescriptor> mDatabaseDescriptors = new ConcurrentHashMap<>();
  /**
   * Assigned once in initDatabaseConfig before any command is registered.
   */
  private DatabaseDriver2 mDatabaseDriver;


  public DatabaseDumperPlugin(Context context) {
    // Runs first so the descriptor map is populated before commands can use it.
    initDatabaseConfig(context);

    StethoArg databaseNameArg = new StethoArg.Builder("databaseName")
        .setDescription("数据库名称，可以通过 'list' 命令获取")
        .build();

    StethoArg sqlArg = new StethoArg.Builder("SQL")
        .setDescription("要执行的 SQL 语句")
        .build();

    StethoArg rowLimitArg = new StethoArg.Builder("limit")
        .setDescription("展示查询结果的最大行数，默认为 " + DEFAULT_MAX_ROWS)
        .setOptional(true)
        .setValue("maxRows")
        .build();

    // 列出所有数据库
    registerCommand("list", this::doList, Collections.emptyList(), "列出所有数据库");

    // 查看数据库中的表
    registerCommand("tables", this::doTables, List.of(databaseNameArg), "列出指定数据库中的表");

    // 执行任意 SQL 语句
    registerCommand("query", this::doQuery, List.of(databaseNameArg, sqlArg, rowLimitArg),
        "执行任意 SQL 语句，支持 --limit 参数指定展示查询结果最大行数");
  }

  private void initDatabaseConfig(Context context) {
    mDatabaseDriver = new SqliteDatabaseDriver(
        context,
        new DefaultDatabaseFilesProvider(context),
        new DefaultDatabaseConnectionProvider());
    ObjectIdMapper objectIdMapper = new ObjectIdMapper();

    for (Object databaseObject : mDatabaseDriver.getDatabaseNames()) {
      Integer objectId = objectIdMapper.getIdForObject(databaseObject);
      if (objectId != null) {
        continue;
      }
      // Entries that are not DatabaseDescriptor are logged and skipped, so they cannot be
      // addressed by name later.
      if (databaseObject instanceof DatabaseDescriptor) {
        DatabaseDescriptor databaseDescriptor = (DatabaseDescriptor) databaseObject;
        mDatabaseDescriptors.put(databaseDescriptor.name(), databaseDescriptor);
      } else {
        TVCommonLog.e(TAG, "Except DatabaseDescriptor But got: " + databaseObject.getClass().getName());
      }
    }
  }

  // 列出所有数据库
  void doList(CommandContext ctx) {
    PrintStream writer = ctx.getWriter();
    writer.println("可用数据库列表:");
    writer.println("------------------------");

    // With no cached descriptors only the two header lines are printed.
    for (Map.Entry<String, DatabaseDescriptor> entry : mDatabaseDescriptors.entrySet()) {
      writer.println(entry.getValue().name());
    }
  }

  // 列出指定数据库中的表
  void doTables(CommandContext ctx) throws DumpException {
    PrintStream writer = ctx.getWriter();
    try {
      // A missing or unknown name throws DumpException directly, since only SQLiteException is
      // caught here.
      DatabaseDescriptor descriptor = getDatabaseDescriptorByName(ctx.getNextArg());
      List<String> tableNames = mDatabaseDriver.getTableNames(descriptor);
      writer.println("数据库 '" + descriptor.name() + "' 中的表:");
      writer.println("------------------------");
      for (String tableName : tableNames) {
        writer.println(tableName);
      }
    } catch (SQLiteException e) {
      throw new DumpException("无法获取表信息: " + e.getMessage());
    }
  }

  // 执行任意 SQL 语句
  void doQuery(CommandContext ctx) throws DumpException {
    PrintStream writer = ctx.getWriter();
    try {
      // Arguments are consumed in order: database name, SQL text, then the optional --limit flag
      // with its value.
      DatabaseDescriptor databaseDescriptor = getDatabaseDescriptorByName(ctx.getNextArg());
      String sql = ctx.getNextArg();
      int maxRows = DEFAULT_MAX_ROWS;
      if (ctx.checkNextArg("--limit")) {
        // The value must parse as an int and be positive; for example "--limit 5" gives maxRows 5,
        // while "--limit 0" is rejected with the given message.
        maxRows = ctx.getNextArgValue(Integer::parseInt, rows -> rows > 0, "行数限制必须是大于0的整数");
      }
      // 执行sql
      writer.println("在数据库 '" + databaseDescriptor.name() + "' 执行SQL:" + sql);
      ExecuteSQLResponse response = executeSingleSQL(databaseDescriptor, sql, maxRows);
      printTable(writer, response);
    } catch (Exception e) {
      throw new DumpException("执行失败: " + e.getMessage());
    }
  }

  private DatabaseDescriptor getDatabaseDescriptorByName(String databaseName) throws DumpException {
    // Blank names are rejected, but the lookup uses the untrimmed name, so " db" passes this check
    // and then fails as not found.
    if (databaseName == null || databaseName.trim().isEmpty()) {
      throw new DumpException("请提供数据库名称");
    }

    if (!mDatabaseDescriptors.containsKey(databaseName)) {
      throw new DumpException("找不到名为 '" + databaseName + "' 的数据库");
    }

    return mDatabaseDescriptors.get(databaseName);
  }

  // 在指定数据库上执行单条 SQL 语句，结果统一转换为 ExecuteSQLResponse
  private ExecuteSQLResponse executeSingleSQL(DatabaseDescriptor databaseDescriptor, String sql, int maxRows) {
    // The driver picks one handler per statement kind. Non-select results are shaped as a
    // one-column, one-value table, so printTable renders every kind the same way.
    return (ExecuteSQLResponse) mDatabaseDriver.executeSQL(databaseDescriptor, sql,
        new BaseDatabaseDriver.ExecuteResultHandler<ExecuteSQLResponse>() {
      @Override
      public ExecuteSQLResponse handleRawQuery() {
        ExecuteSQLResponse response = new ExecuteSQLResponse();
        response.columnNames = Collections.singletonList("结果");
        response.values = Collections.singletonList("执行成功");
        return response;
      }

      @Override
      public ExecuteSQLResponse handleSelect(Cursor result) {
        ExecuteSQLResponse response = new ExecuteSQLResponse();
        response.columnNames = Arrays.asList(result.getColumnNames());
        // Values are flattened row-major; the column count needed to regroup them comes from
        // columnNames.
        response.values = flattenRows(result, maxRows);
        return response;
      }

      @Override
      public ExecuteSQLResponse handleInsert(long insertedRowId) {
        ExecuteSQLResponse response = new ExecuteSQLResponse();
        response.columnNames = Collections.singletonList("新插入行ID");
        // For example, an insert that returns row id 42 yields the single cell "42".
        response.values = Collections.singletonList(String.valueOf(insertedRowId));
        return response;
      }

      @Override
      public ExecuteSQLResponse handleUpdateDelete(int updatedCount) {
        ExecuteSQLResponse response = new ExecuteSQLResponse();
        response.columnNames = Collections.singletonList("受影响行数");
        response.values = Collections.singletonList(String.valueOf(updatedCount));
        return response;
      }
    });
  }

  private void printTable(PrintStream writer, Database.ExecuteSQLResponse response) throws DumpException {
    // A reported SQL error takes precedence over any columns or values.
    if (response.sqlError != null) {
      throw new DumpException("SQL执行错误: " + response.sqlError.message);
    }

    if (response.columnNames == null || response.values == null) {
      throw new DumpException("SQL执行结果无效");
    }

    int columnCount = response.columnNames.size();
    if (columnCount == 0) {
      writer.println("无结果");
      return;
    }

    // 计算每列的最大宽度
    int[] colWidths = new int[columnCount];
    // Each width starts at its header's length and only grows. For example, header "id" with
    // values "7" and "12345" gives width 5.
    for (int i = 0; i < columnCount; i++) {
      colWidths[i] = response.columnNames.get(i).length();
    }

    // Integer division; flattenRows adds exactly columnCount values per row, so the list divides
    // evenly.
    int rowCount = response.values.size() / columnCount;
    for (int row = 0; row < rowCount; row++) {
      for (int col = 0; col < columnCount; col++) {
        String value = response.values.get(row * columnCount + col);
        // Null cells never widen a column, yet print as "NULL"; under a two-character header like
        // "id" with only nulls, padRight cuts this to "NU".
        if (value != null && value.length() > colWidths[col]) {
          // A string cell truncated by flattenRows is 203 characters long, including "...", and
          // gets width 200, so padRight drops its trailing "...". A header longer than 200 keeps
          // its full width.
          colWidths[col] = Math.min(value.length(), MAX_ROW_LENGTH);
        }
      }
    }

    // 打印表头
    printRowSeparator(writer, colWidths);
    for (int i = 0; i < columnCount; i++) {
      writer.print("| " + padRight(response.columnNames.get(i), colWidths[i]) + " ");
    }
    writer.println("|");
    printRowSeparator(writer, colWidths);

    // 打印数据行
    for (int row = 0; row < rowCount; row++) {
      for (int col = 0; col < columnCount; col++) {
        String value = response.values.get(row * columnCount + col);
        if (value == null) {
          value = "NULL";
        }
        writer.print("| " + padRight(value, colWidths[col]) + " ");
      }
      writer.println("|");
    }

    printRowSeparator(writer, colWidths);
    writer.println("共 " + rowCount + " 条记录");
  }

  private void printRowSeparator(PrintStream writer, int[] colWidths) {
    writer.print("+");
    for (int width : colWidths) {
      // The char array starts as NUL characters; replacing them yields width + 2 dashes, which
      // spans the "| " prefix and " " suffix of each cell. For example, width 5 gives "-------+".
      writer.print(new String(new char[width + 2]).replace('\0', '-') + "+");
    }
    writer.println();
  }

  private String padRight(String s, int n) {
    String format = "%-" + n + "s";
    // Truncating before formatting keeps each cell exactly n characters wide, since %-ns only pads
    // and never cuts.
    if (s.length() > n) {
      s = s.substring(0, n);
    }
    return String.format(format, s);
  }

  /**
   * Returns an {@link ArrayList} of strings that is a single flat array of all column values in all
   * rows.  The caller is expected to know the # of columns to do any processing of this, e.g. to
   * group the columns into rows.
   *
   * @param result    The {@link Cursor} we're extracting results from.
   * @param maxRowCount The maximum number of rows we will extract.
   */
  private ArrayList<String> flattenRows(Cursor result, int maxRowCount) {
    final ArrayList<String> rows = new ArrayList<>();

    int columnCount = result.getColumnCount();
    // The count is tested before moveToNext, so the cursor is never advanced past the limit; rows
    // beyond maxRowCount are left unread.
    for (int i = 0; i < maxRowCount && result.moveToNext(); i++) {
      for (int j = 0; j < columnCount; j++) {
        int type = result.getType(j);
        switch (type) {
          case Cursor.FIELD_TYPE_NULL:
            // Null is kept as null rather than a string, so printTable can show it as "NULL".
            rows.add(null);
            break;
          case Cursor.FIELD_TYPE_INTEGER:
            rows.add(String.valueOf(result.getLong(j)));
            break;
          case Cursor.FIELD_TYPE_BLOB:
            // Blob bytes are never read; a fixed placeholder stands in for them.
            rows.add("{blob}");
            break;
          case Cursor.FIELD_TYPE_FLOAT:
            rows.add(String.valueOf(result.getDouble(j)));
            break;
          case Cursor.FIELD_TYPE_STRING:
          // Strings and any unlisted type both fall through to getString.
          default:
            String value = result.getString(j);
            // For example, a 250-character string becomes its first 200 characters plus "...", 203
            // in total.
            if (value != null && value.length() > MAX_ROW_LENGTH) {
              value = value.substring(0, MAX_ROW_LENGTH) + "...";
            }
            rows.add(value);
            break;
        }
      }
    }

    return rows;
  }


  @Override
  public String getName() {
    return NAME;
  }
}
