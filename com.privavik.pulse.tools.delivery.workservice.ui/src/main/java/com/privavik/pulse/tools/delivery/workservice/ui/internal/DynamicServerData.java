/*
 * Reads a plain-text server list from a URL and keeps one ServerAccessData per entry, for lookup
 * by server URL. readServersData is the only way to create an instance. It skips comments and
 * blank lines and splits each remaining line on '|'. getData then searches the loaded list in
 * order.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DynamicServerData {
    private List<ServerAccessData> serverData = new ArrayList<ServerAccessData>();

    private DynamicServerData() {

    }

    public static DynamicServerData readServersData(URL url) throws IOException {
        URLConnection hc = url.openConnection();
        DynamicServerData obj = new DynamicServerData();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(hc.getInputStream()));
            try {
                String line;

                // each line: <server url>:<port>|<delivery path>|<access key>
                while ((line = br.readLine()) != null) {
                    // A line counts as a comment only when '#' is its first character; leading
                    // spaces before '#' do not make it one.
                    if (line.startsWith("#") || line.trim().length() == 0) {
                        continue;
                    }
                    // The regex escape splits on a literal pipe. split drops trailing empty
                    // fields, so "a|b|" yields two parts. Fewer than three parts throws
                    // ArrayIndexOutOfBoundsException, which aborts the whole read; fields past the
                    // third are ignored.
                    String[] parts = line.split("\\|");
                    String serverAddress = parts[0];
                    String deliveryPath = parts[1];
                    String accessKey = parts[2];
                    int portIndex = serverAddress.lastIndexOf(':');
                    String port = parts[0].substring(portIndex + 1);
                    String url1 = parts[0].substring(0, portIndex);
                    obj.serverData.add(new ServerAccessData(url1, new URL(url1), port, deliveryPath, accessKey));
                }
            } finally {
                br.close();

            }
        } finally {
            // Runs after the reader is closed; only HTTP connections are disconnected.
            if (hc instanceof HttpURLConnection) {
                ((HttpURLConnection) hc).disconnect();
            }
        }

        return obj;
    }

    public List<ServerAccessData> getServerData() {
        return serverData;
    }

    public ServerAccessData getData(URL serverURL) {

        for (ServerAccessData data : serverData) {
            // Uses URL.equals, which may resolve host names. The first match is returned, or null
            // when none matches.
            if (data.getUrl() != null && serverURL.equals(data.getUrl())) {
                return data;
            }
        }
        return null;
    }

}
