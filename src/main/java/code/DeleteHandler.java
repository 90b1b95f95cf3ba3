/*
 * Deletes a domain on behalf of an authenticated caller: the user comes from
 * TokenHandler.leggiUtente, only POST is served, and the domain name is cut from the request body.
 * DBC must report that the domain exists and that the caller administers it. Then the domain row
 * is removed and the service on local port 3002 is notified, and that service's status code is
 * relayed to the client. The database deletion happens before the remote call.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;
import db.Dominio;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class DeleteHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange c) throws IOException {
        //Ricavo l'elemento target della richiesta
        URI elemento = c.getRequestURI();
        String metodo = c.getRequestMethod();
        String risposta = "ayyyyDeletto\n";
        //Metodo che ricava la rawQuery (?variabile=valore&variabile2=valore2)
        String comQuery = elemento.getRawQuery();
        //Metodo che mi permette di leggere il contenuto inserito nel body
        //della richiesta
        String comBody = this.readBody(c.getRequestBody());
        String user = TokenHandler.leggiUtente(c);
        // An empty user means the caller could not be identified; this check comes before the
        // method check, so an unauthenticated GET also gets 401, not 405.
        if (user.equals("")) {
            c.sendResponseHeaders(401, -1);
            return;
        }
        //Verifico il tipo di metodo della richiesta
        if (metodo.compareTo("POST") == 0 || metodo.compareTo("post") == 0) {

            // The name is whatever follows the first seven characters, e.g. the body domain=home
            // gives home; a body shorter than seven characters yields the empty name.
            String nomeDom = comBody.length() < 7 ? "" : comBody.substring(7);
            System.out.println("1" + metodo + "\n" + comQuery + "\n" + comBody + "\n" + risposta + "\n" + user + "\nA" + nomeDom + "\n");

            try {
                Dominio dom = DBC.getDom(nomeDom);
                if (dom == null) {
                    System.out.println("Dominio inesistente");
                    risposta = "Dominio inesistente";
                    c.sendResponseHeaders(404, risposta.length());
                    OutputStream stream = c.getResponseBody();
                    stream.write(risposta.getBytes());
                    stream.close();
                    return;
                } else if (!DBC.getDomainsAdmin(nomeDom).contains(user)) {
                    System.out.println("NON AUTORIZZATO");
                    risposta = "NON AUTORIZZATO";
                    c.sendResponseHeaders(401, risposta.length());
                    OutputStream stream = c.getResponseBody();
                    stream.write(risposta.getBytes());
                    stream.close();
                    return;
                } else {
                    DBC.delDom(nomeDom);
                }
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                c.sendResponseHeaders(500, -1);
                return;
            }

            URL openUrl = new URL("http://127.0.0.1:3002");
            HttpURLConnection con = (HttpURLConnection) openUrl.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            Map<String, String> parameters = new HashMap<>();

            // The request carries one fixed pair, serialized by ParameterStringBuilder; the domain
            // name itself is not sent.
            parameters.put("param1", "val");
            // Send the request
            con.setDoOutput(true);

            //Timeout
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);

            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            out.writeBytes(ParameterStringBuilder.getParamsString(parameters));
            out.flush();
            out.close();

            // For an error status HttpURLConnection.getInputStream below throws IOException, which
            // propagates out of handle after the domain has already been deleted in the database.
            int status = con.getResponseCode();

            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer content = new StringBuffer();
            while ((inputLine = reader.readLine()) != null) {
                content.append(inputLine);
            }
            reader.close();

            con.disconnect();
            OutputStream os = c.getResponseBody();
            // The client gets the remote status with the fixed reply text; risposta is plain
            // ASCII, so its char count equals its byte length.
            c.sendResponseHeaders(status,risposta.length());
            os.write(risposta.getBytes());
            os.close();
        } else {
            c.sendResponseHeaders(405, -1);
        }

    }

    /**
     * Reads until end of stream, turning each byte into one char; an IOException prints its trace
     * and returns what was read so far.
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
