/*
 * Installs a new domain: after a token check it reads a JSON body holding a domain name, refuses
 * names DBC already knows, and forwards the whole JSON to the service on local port 3002. That
 * service's status and body are relayed to the client. Only on status 200 are the domain, its
 * administrators, its users and its services written to the database. Those writes follow the
 * response, so the client's answer does not reflect their outcome.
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
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange c) throws IOException {
        //Ricavo l'elemento target della richiesta
        URI elemento = c.getRequestURI();
        String metodo = c.getRequestMethod();
        String risposta = "";
        //Metodo che ricava la rawQuery (?variabile=valore&variabile2=valore2)
        String comQuery = elemento.getRawQuery();
        //Metodo che mi permette di leggere il contenuto inserito nel body
        //della richiesta
        String comBody = this.readBody(c.getRequestBody());
        // The token must have three dot-separated parts; verificaToken, given the token and its
        // third part, returns the user name or the empty string. An empty name or any exception
        // gives 401 before the method is checked.
        String token = TokenHandler.leggiToken(c);
        String user = "";
        try {
            String[] tok = token.split("\\.");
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
        System.out.println(comBody);
        //Verifico il tipo di metodo della richiesta
        if (metodo.compareToIgnoreCase("POST") == 0) {
            JSONObject ogg = null;
            try {
                // The body must be a JSON object with a string domain; a malformed body or a
                // missing key raises JSONException and gives 400, while a database error gives
                // 500.
                ogg = new JSONObject(comBody);
                System.out.println(ogg.toString());
                String nomeDom = ogg.getString("domain");
                System.out.println(metodo + "\n" + comQuery + "\n" + comBody + "\n" + risposta + "\n" + user + "\n" + nomeDom + "\n");

                Dominio dom = DBC.getDom(nomeDom);
                // An existing domain is refused with 401 and a text body, and nothing is
                // forwarded.
                if (dom != null) {
                    System.out.println("DOMINIO GIA' IN USO");
                    risposta = "DOMINIO GIA' IN USO";
                    c.sendResponseHeaders(401, risposta.length());
                    OutputStream stream = c.getResponseBody();
                    stream.write(risposta.getBytes());
                    stream.close();
                    return;
                }
            } catch (JSONException | SQLException e) {
                e.printStackTrace();
                c.sendResponseHeaders(e instanceof SQLException ? 500 : 400, -1);
                return;
            }
            //Setto l'URL e apro una connessione http
            URL openUrl = new URL("http://127.0.0.1:3002");
            HttpURLConnection con = (HttpURLConnection) openUrl.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            // Send the request
            con.setDoOutput(true);

            //Timeout
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);

            DataOutputStream out = new DataOutputStream(con.getOutputStream());

            out.writeBytes(ogg.toString());
            out.flush();
            out.close();

            //Leggo la risposta del server
            int status = con.getResponseCode();
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer content = new StringBuffer();
            while ((inputLine = reader.readLine()) != null) {
                content.append(inputLine);
            }
            reader.close();

            con.disconnect();

            //Mando all'utente la risposta del server
            OutputStream os = c.getResponseBody();
            c.sendResponseHeaders(status, content.length());
            os.write(content.toString().getBytes());
            os.close();

            //Se la connessione con il server è andata a buon fine,
            // inserisco modifico/inserisco i dati nel database
            if(status == 200){
                try {
                    String nomeDom = ogg.getString("domain");
                    DBC.insertDom(nomeDom);
                    // The caller always becomes an administrator of the new domain, whatever the
                    // users array says.
                    DBC.insertAmministra(user, nomeDom);
                    JSONArray utenti = ogg.getJSONArray("users");
                    for(int i =0; i<utenti.length();i++){
                        // Each users entry needs user and role strings; role A adds an
                        // administrator, U a plain user, and any other role is skipped.
                        if(((JSONObject)utenti.get(i)).getString("role").equals("A")){
                            DBC.insertAmministra(((JSONObject)utenti.get(i)).getString("user"), nomeDom);
                        }else if(((JSONObject)utenti.get(i)).getString("role").equals("U")){
                            DBC.insertUsa(((JSONObject)utenti.get(i)).getString("user"), nomeDom);
                        }
                    }
                    // Each services entry needs service and host strings; service is stored as the
                    // alias under the given host.
                    JSONArray servizi = ogg.getJSONArray("services");
                    for(int i =0; i<servizi.length(); i++){
                        String alias = ((JSONObject)servizi.get(i)).getString("service");
                        DBC.insertService(nomeDom, ((JSONObject)servizi.get(i)).getString("host"), alias);
                    }
                } catch (SQLException | JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            c.sendResponseHeaders(405, -1);
        }
    }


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
