/*
 * Starts a domain through the service at local port 3002: after the token check it accepts POST in
 * any letter case, takes the domain name from the body, and requires the caller to be among the
 * domain's administrators in DBC. The raw body is then forwarded unchanged to the /start endpoint.
 * The remote status code is relayed to the client with an empty body, and the remote reply body is
 * not read.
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

public class StartHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange c) throws IOException {
        //Ricavo l'elemento target della richiesta
        URI elemento = c.getRequestURI();
        System.out.println(elemento.toString());
        String metodo = c.getRequestMethod();
        //Metodo che ricava la rawQuery (?variabile=valore&variabile2=valore2)
        String comQuery = elemento.getRawQuery();
        //Metodo che mi permette di leggere il contenuto inserito nel body
        //della richiesta
        String comBody = this.readBody(c.getRequestBody());
        String risposta = "";
        String token = TokenHandler.leggiToken(c);
        String user = "";
        try {
            String[] tok = token.split("\\.");
            // Token checking matches InstallHandler: three dot-separated parts and a non-empty
            // user from verificaToken, otherwise 401, ahead of the method check.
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
        //Verifico il tipo di metodo della richiesta
        if (metodo.compareToIgnoreCase("POST") == 0) {
        	// The name is what follows the first seven characters, e.g. domain=home gives home;
        	// shorter bodies give the empty name.
        	String nomeDom = comBody.length() < 7 ? "" : comBody.substring(7);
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
            URL openUrl = new URL("http://localhost:3002/start");
            HttpURLConnection connection = (HttpURLConnection) openUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("version", "1.0");
            connection.setDoOutput(true);

            //Timeout di 5 secondi
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // The full original body is sent, not only the extracted name.
            wr.writeBytes(comBody);
            wr.flush();
            wr.close();

            // getResponseCode sends the request and waits up to five seconds each to connect and
            // to read; an IOException there propagates out of handle.
            int status = connection.getResponseCode();

            connection.disconnect();

            //Mando all'utente il codice di stato che ha ricavato dalla richiesta appena fatta al server
            c.sendResponseHeaders(status, risposta.length());
            OutputStream os = c.getResponseBody();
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
