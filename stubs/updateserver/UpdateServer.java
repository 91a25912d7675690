// Stand-in for the update server (the updater's placeholder host https://updates.example, outside
// code): a small HTTP server on this machine serving the files of a folder, where the run or test
// writes the version file (version/app_android.xml: <build>, <url>) and the build it names.
// The setting MdxEngineSetting.PREF_KEY_UPDATE_HOST points the updater at getHost().
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    private final HttpServer server;

    public UpdateServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(data != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, data != null ? data.length : -1);
            if (data != null) {
                exchange.getResponseBody().write(data);
            }
            exchange.close();
        });
        server.start();
    }

    public String getHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
