// Stand-in for the app's privacy monitor: a plain ZipOutputStream over the given stream.
package com.tencent.qmethod.pandoraex.monitor;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

public class PMZipOutputStream extends ZipOutputStream {
    public PMZipOutputStream(OutputStream out) {
        super(out);
    }
}
