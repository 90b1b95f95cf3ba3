/*
 * Serves the list of domains and roles that belong to the user named in a Bearer JWT, as JSON.
 * handle gets the user from leggiUtente, which takes the token from the Authorization header with
 * leggiToken, splits it and checks its HMAC-SHA256 signature in verificaToken against the "secret"
 * system property. A user found this way is passed to DBC.getDomains, and rispondi sends the
 * resulting array. An empty user gives 401, and database or JSON failures give 500, both with no
 * body.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenHandler implements HttpHandler {

    //I domini dell'utente del token, con il suo ruolo
    @Override
    public void handle(HttpExchange c) throws IOException {
        String user = leggiUtente(c);
        // An empty string is the only rejection signal: verificaToken returns it for a missing
        // key, an unusable key or a signature mismatch, and leggiUtente returns it for a malformed
        // token.
        if (user.equals("")) {
            c.sendResponseHeaders(401, -1);
            return;
        }
        try {
            rispondi(c, DBC.getDomains(user));
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            // A length of -1 in sendResponseHeaders means no response body is sent.
            c.sendResponseHeaders(500, -1);
        }
    }

    //Restituisce l'utente del token JWT se firma è la firma HMAC-SHA256 di header.payload
    //con la chiave condivisa (proprietà "secret"), altrimenti ""
    public static String verificaToken(String token, String firma) throws NoSuchAlgorithmException, IOException, JSONException {
        String chiave = System.getProperty("secret");
        String[] tok = token.split("\\.");
        // When the property is missing or empty, every token is refused.
        if (chiave == null || chiave.isEmpty()) {
            return "";
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        try {
            mac.init(new SecretKeySpec(chiave.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        } catch (InvalidKeyException e) {
            return "";
        }
        // The MAC covers the header and payload exactly as they appear in the token, as base64url
        // text joined by a dot, not their decoded JSON.
        byte[] attesa = mac.doFinal((tok[0] + "." + tok[1]).getBytes(StandardCharsets.UTF_8));
        // Encoding as unpadded base64url gives the same text form a JWT signature has, so the two
        // signatures can be compared as strings.
        String calcolata = Base64.getUrlEncoder().withoutPadding().encodeToString(attesa);
        // MessageDigest.isEqual compares the whole arrays, so the time taken does not depend on
        // where they first differ.
        if (!MessageDigest.isEqual(calcolata.getBytes(StandardCharsets.UTF_8), firma.getBytes(StandardCharsets.UTF_8))) {
            return "";
        }
        // The payload is decoded only after the signature matches. getString throws JSONException
        // when "user" is absent, and leggiUtente catches it and returns "".
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(tok[1]), StandardCharsets.UTF_8));
        return payload.getString("user");
    }

    //Legge il token Bearer come gli altri handler e restituisce il suo utente, "" se è rifiutato
    static String leggiUtente(HttpExchange c) {
        String token = leggiToken(c);
        try {
            String[] tok = token.split("\\.");
            // Tokens that do not have exactly three dot-separated parts are refused before any MAC
            // work. The third part is the signature.
            if (tok.length == 3) {
                return verificaToken(token, tok[2]);
            }
        } catch (NoSuchAlgorithmException | IOException | JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    //Il token dopo "Bearer " nell'header Authorization, "" se manca
    static String leggiToken(HttpExchange c) {
        String header = c.getRequestHeaders().getFirst("Authorization");
        // The first seven characters are dropped, which is the length of "Bearer ". For example,
        // "Bearer abc" gives "abc".
        return header == null || header.length() < 7 ? "" : header.substring(7);
    }

    //Manda 200 con {"response": lista}
    static void rispondi(HttpExchange c, JSONArray lista) throws IOException {
        byte[] risposta = new JSONObject().put("response", lista).toString().getBytes(StandardCharsets.UTF_8);
        c.getResponseHeaders().set("Content-Type", "application/json");
        // The declared length is the UTF-8 byte count, not the character count. Closing the stream
        // afterwards completes the exchange.
        c.sendResponseHeaders(200, risposta.length);
        OutputStream os = c.getResponseBody();
        os.write(risposta);
        os.close();
    }
}
