//Stand-in del server di deploy, che installa e avvia i domini sui dispositivi: ascolta su 127.0.0.1:3002,
//stampa ogni richiesta e risponde 200 con il body ricevuto, senza toccare alcun dispositivo.
//Si avvia con: java stubs/DeployServer.java

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

public class DeployServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3002), 0);
        server.createContext("/", c -> {
            byte[] body = c.getRequestBody().readAllBytes();
            System.out.println(c.getRequestMethod() + " " + c.getRequestURI() + " " + new String(body));
            c.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream os = c.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        System.out.println("DeployServer in ascolto su 127.0.0.1:3002");
    }
}
