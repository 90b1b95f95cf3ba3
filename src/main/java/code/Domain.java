/*
 * Starts the HTTP server: it picks the port, loads a module index over HTTP and records each
 * listed module through DBC.fillModules, then maps URL prefixes to the handlers and starts serving
 * on a cached thread pool. The index is loaded after the socket is bound but before start, so
 * requests are served only once every entry has been processed. A failure to fetch or parse the
 * index ends main before the server starts.
 */
package code;

import com.sun.net.httpserver.HttpServer;

import db.DBC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Domain {

    /**
     * Listening port, 3001 unless the -port argument overrides it.
     */
    public static int port = 3001;
    
    public static void main(String[] args) throws IOException, JSONException {
        //Codice che permette di scegliere la porta su cui aprire il server
        if (args.length > 1 && args[0].equals("-port")) {
            try {
                // A non-numeric value prints its trace and keeps the default port; -port without a
                // value is ignored because args.length must exceed 1.
                port = Integer.parseInt(args[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Gestione delle richieste simultanee
        ExecutorService threadPerTaskExecutor = Executors.newCachedThreadPool();
        //Creazione del server in ascolto
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);

        //Connessione al Gitlab ed estrazione indici
        URL url = new URL(System.getProperty("index", "https://git.example/modules/-/raw/main/index.json"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.getResponseCode();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuffer jsonString = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            jsonString.append(line);
        }
        reader.close();
        conn.disconnect();
        JSONObject jIndex = new JSONObject(jsonString.toString());
        JSONArray jResp = jIndex.getJSONArray("response");
		String[] indexes = new String[jResp.length()];
		for (int i=0 ; i<jResp.length(); i++){
			indexes[i] = jResp.getString(i);
		}

        for (int i = 0; i < indexes.length; i++) {
            // Each entry loses its last four characters and is split at dashes, e.g. abc-def.xyz
            // becomes abc-def, giving alias abc and host def; an entry without a dash gets a fixed
            // default host. An entry shorter than four characters makes substring throw and ends
            // main.
            String[] ar = indexes[i].substring(0, (indexes[i].length() - 4)).split("-");
            for (int j = 0; j < ar.length; j++) {
                if (ar.length > 1) {
                    String alias = ar[0];
                    String host = ar[1];
                    try {
                        DBC.fillModules(alias, host, indexes[i]);
                    } catch (SQLException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    String alias = ar[0];
                    try {
                        DBC.fillModules(alias, "Arduino1", indexes[i]);
                    } catch (SQLException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The executor must be set before start; each request then runs on a pooled thread.
        server.setExecutor(threadPerTaskExecutor);
        System.out.println("Domain in ascolto\n");
        // Contexts match by path prefix, so /install/ also receives /install/anything.
        server.createContext("/install/", new InstallHandler());
        server.createContext("/start/", new StartHandler());
        server.createContext("/stop/", new StopHandler());
        server.createContext("/delete/", new DeleteHandler());
        //Creo un context che punti verso i token generati
        server.createContext("/secured/domains/", new TokenHandler());
        server.createContext("/secured/services/", new ServicesHandler());

        //Permetto al server di accettare le richieste quindi di partire
        server.start();
    }


}
