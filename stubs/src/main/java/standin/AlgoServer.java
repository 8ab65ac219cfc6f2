// Stand-in for the recognition algorithm service: a small HTTP server on the loopback address.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public class AlgoServer {
    /** Starts the server on a free port and returns its base URL. */
    public static String start() throws IOException {
        return serve(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(serve(Integer.parseInt(args[0])));
    }

    private static String serve(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "algo-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
    }
}
