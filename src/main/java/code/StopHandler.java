/*
 * Stops a domain through the service at local port 3002: the caller's token is verified, only POST
 * spelled exactly POST or post is served, and the caller must administer the domain named in the
 * body. Unlike StartHandler, it sends only the extracted name to the /stop endpoint, not the whole
 * body. It then returns the remote status code with a fixed text body.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import org.json.JSONException;

public class StopHandler implements HttpHandler {


    @Override
    public void handle(HttpExchange c) throws IOException {
        URI elemento = c.getRequestURI();
        String metodo = c.getRequestMethod();
        // Fixed ASCII reply for the forwarded case; its char count equals its byte count, so it
        // also serves as the declared length.
        String risposta = "ayyyyStoppo\n";
        String comQuery = elemento.getRawQuery();
        String comBody = this.readBody(c.getRequestBody());
        String token = TokenHandler.leggiToken(c);
        String user = "";
        try {
            String[] tok = token.split("\\.");
            // Three dot-separated parts and a non-empty user from verificaToken are required;
            // otherwise, or on an exception, the reply is 401.
            if(tok.length == 3){
                if (!(user =TokenHandler.verificaToken(token, tok[2])).equals("")) {
                }else{
                    c.sendResponseHeaders(401, -1);
                    return;
                }
            }else{
                c.sendResponseHeaders(401, -1);
                return;
            }
        } catch (NoSuchAlgorithmException | IOException | JSONException e) {
            e.printStackTrace();
            c.sendResponseHeaders(401, -1);
            return;
        }
        // Mixed-case spellings such as Post fall through to 405, unlike the case-insensitive check
        // in StartHandler.
        if (metodo.compareTo("POST") == 0 || metodo.compareTo("post") == 0) {
        	// The name is everything after the first seven characters, e.g. domain=home gives
        	// home, and the empty name for shorter bodies.
        	String nomeDom = comBody.length() < 7 ? "" : comBody.substring(7);
            //Stampa messaggio su console solo per debug
            System.out.println(metodo + "\n" + comQuery + "\n" + comBody + "\n" + risposta + "\n" + user + "\n" + nomeDom + "\n");
            try {
                //Controllo che l'utente sia admin del dominio.
                //Se non lo è, mando in response NON AUTORIZZATO e il codice  401
                if (!DBC.getDomainsAdmin(nomeDom).contains(user)) {
                    System.out.println("NON AUTORIZZATO");
                    risposta = "NON AUTORIZZATO";
                    c.sendResponseHeaders(401, risposta.length());
                    OutputStream stream = c.getResponseBody();
                    stream.write(risposta.getBytes());
                    stream.close();
                    return;
                }

            } catch (SQLException | JSONException e1) {
                e1.printStackTrace();
                c.sendResponseHeaders(500, -1);
                return;
            }
            //Setto l'URL e apro una connessione http
            URL openUrl = new URL("http://127.0.0.1:3002/stop");
            HttpURLConnection connection = (HttpURLConnection) openUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);

            //Timeout
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            //Endpoint body
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // The body is the bare name, e.g. home, not the original request body.
            out.writeBytes(nomeDom);
            out.flush();
            out.close();

            // Only the status is used; the remote reply body is never read.
            int status = connection.getResponseCode();

            OutputStream os = c.getResponseBody();
            connection.disconnect();
            //Mando al Client lo stesso codice di risposta che mi ha mandato il server
            c.sendResponseHeaders(status, risposta.length());
            os.write(risposta.getBytes());
            os.close();
        } else {
            c.sendResponseHeaders(405, -1);
        }
    }

    /**
     * Reads to end of stream one byte per char, keeping partial input if an IOException occurs.
     */
    private String readBody(InputStream inputS) {
        StringBuffer ris = new StringBuffer();
        try {
            int i;
            while ((i = inputS.read()) != -1) {
                ris.append(Character.toString((char) i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ris.toString();
    }
}
