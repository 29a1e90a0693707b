/*
 * Provides the "data" dumper plugin with two commands, get and set, which hand the trailing
 * reserved arguments to StethoPerformer. get fetches a JSONObject and prints it indented by four
 * spaces. set reads a file path, passes it with the remaining arguments to
 * StethoPerformer.setData, and prints a confirmation. Both commands report failure only by
 * throwing DumpException, carrying the underlying message where there is one.
 */
package com.lanvenex.stetho.plugins;

import com.lanvenex.stetho.StethoPerformer;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.BaseDumperPlugin;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.CommandContext;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumpException;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.StethoArg;

import java.io.PrintStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataDumperPlugin extends BaseDumperPlugin {
  private static final String EXTRA_USAGE_FILE = "若命令中带-f或--file参数，结果将输出到文件中，文件路径为～/stetho_logs/";
  private static final String EXTRA_USAGE_ARG = "1.6.2.6版本支持首页数据Dump，reservedArg格式为：\n" +
      "\t\t第一个参数从fullData或viewData中选择，fullData为当前频道完整数据，viewData为可视范围内item数据\n" +
      "\t\t第二个参数为需要过滤掉的字段，一个长字符串，各字段用空格分割开";
  protected static final String NAME = "data";
  private static final String TAG = "DataDumperPlugin";

  public DataDumperPlugin() {
    // reservedArgs is shared by both commands; for set it is listed after the required path,
    // matching the order in which doSet reads its arguments.
    var reservedArgs = new StethoArg.Builder("reservedArg")
        .setDescription("预留参数，具体含义取决于实现")
        .setOptional(true)
        .setSuffix("...")
        .build();
    var jsonFilePath = new StethoArg.Builder("jsonFilePath")
        .setDescription("android机中的文件绝对路径，开发机中的json文件可用filesPlus插件将文件导入")
        .setOptional(false)
        .build();
    registerCommand("get", this::doGet, List.of(reservedArgs), "dump数据为json格式");
    registerCommand("set", this::doSet, List.of(jsonFilePath, reservedArgs), "替换数据，将json文件反序列化后替换，建议搭配filesPlus插件使用");


    addExtraUsage(EXTRA_USAGE_FILE);
    addExtraUsage(EXTRA_USAGE_ARG);
  }

  private void doGet(CommandContext cmd) throws DumpException {
    PrintStream writer = cmd.getWriter();
    JSONObject jsonObject = StethoPerformer.getData(cmd.getNextAllArgs());
    // A null result becomes a DumpException, so the literal "null" is never printed as data.
    if (jsonObject == null) {
      throw new DumpException("data is null or empty");
    } else {
      try {
        writer.println(jsonObject.toString(4));
      } catch (JSONException e) {
        throw new DumpException("JSON格式化失败: " + e.getMessage());
      }
    }
  }

  private void doSet(CommandContext cmd) throws DumpException {
    PrintStream writer = cmd.getWriter();
    // The path is read before the remaining arguments, in the same order as set's registered
    // argument list.
    String path = cmd.getNextArg();
    try {
      StethoPerformer.setData(path, cmd.getNextAllArgs());
      writer.println("替换成功");
    } catch (Exception e) {
      throw new DumpException("替换失败: " + e.getMessage());
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

}
