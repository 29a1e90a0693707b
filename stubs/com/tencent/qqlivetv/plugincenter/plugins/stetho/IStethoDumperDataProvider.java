// Stand-in for the app's plug-in centre API: the data of the app's current page.
package com.tencent.qqlivetv.plugincenter.plugins.stetho;

import java.util.List;

import org.json.JSONObject;

public interface IStethoDumperDataProvider {
    JSONObject getData(List<String> args) throws DumpException;

    void setData(String path, List<String> args) throws DumpException;
}
