//Stand-in del server Git: serve stubs/index.json, l'indice dei moduli, su 127.0.0.1:3003/index.json.
//Si avvia dalla radice del progetto con: java stubs/GitServer.java

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GitServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3003), 0);
        server.createContext("/index.json", c -> {
            byte[] indice = Files.readAllBytes(Paths.get("stubs", "index.json"));
            c.getResponseHeaders().set("Content-Type", "application/json");
            c.sendResponseHeaders(200, indice.length);
            OutputStream os = c.getResponseBody();
            os.write(indice);
            os.close();
        });
        server.start();
        System.out.println("GitServer in ascolto su 127.0.0.1:3003");
    }
}
