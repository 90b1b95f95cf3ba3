/*
 * Answers an HTTP request with the module list as JSON, but only for a caller that
 * TokenHandler.leggiUtente accepts. Any other caller gets 401, and a failed database or JSON step
 * gets 500.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONException;

public class ServicesHandler implements HttpHandler {

    //I moduli letti all'avvio, nella forma che /install/ accetta
    @Override
    public void handle(HttpExchange c) throws IOException {
        if (TokenHandler.leggiUtente(c).equals("")) {
            // Passing -1 sends the status with no response body.
            c.sendResponseHeaders(401, -1);
            return;
        }
        try {
            TokenHandler.rispondi(c, DBC.getModules());
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            c.sendResponseHeaders(500, -1);
        }
    }
}
