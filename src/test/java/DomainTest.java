/*
 * Runs end-to-end tests against a Domain server started in the same JVM, calling it over HTTP and
 * checking the database directly through DBC. avvia sets the signing key, database file and index
 * URL as system properties, deletes the old database, starts GitServer and DeployServer, picks a
 * free port and starts Domain. It then makes one administrator token and one plain-user token with
 * Login.token. All tests share one server and one database, so each installs its own domain name.
 * invia builds every tokened request, and installa waits for the database writes that follow an
 * install reply.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import code.Domain;
import db.DBC;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

//I lavori di Domain, con Domain.main e gli stand-in di stubs/ in ascolto
class DomainTest {

    /**
     * Set once in avvia; every helper adds a path to it.
     */
    static String base;
    static String admin;
    static String utente;
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void avvia() throws Exception {
        // Login.token must sign with this same key for tokens to pass verificaToken.
        // tokenRifiutato relies on a token made with another key failing.
        System.setProperty("secret", "chiave-di-prova");
        System.setProperty("db", "target/test.db");
        System.setProperty("index", "http://127.0.0.1:3003/index.json");
        // Starting from an empty database file is what lets each test expect the first install of
        // its domain name to succeed.
        Files.deleteIfExists(Paths.get("target/test.db"));
        GitServer.main(new String[0]);
        DeployServer.main(new String[0]);
        int port;
        // Port 0 asks the operating system for a free port. The try-with-resources block closes
        // the socket before Domain binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Domain.main(new String[]{"-port", "" + port});
        base = "http://127.0.0.1:" + port;
        // The administrator's token goes in admin. The plain user named in installa's body gets
        // the utente token.
        admin = Login.token("anna", "chiave-di-prova");
        utente = Login.token("ugo", "chiave-di-prova");
    }

    static HttpResponse<String> invia(String percorso, String token, String body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + percorso)).timeout(Duration.ofSeconds(10));
        // A null token sends no Authorization header, which leggiToken turns into "", so the
        // request is refused.
        if (token != null) {
            r.header("Authorization", "Bearer " + token);
        }
        // A null body means a GET; otherwise the body is POSTed as text.
        return client.send(body == null ? r.GET().build() : r.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    //Installa il dominio e attende che InstallHandler, dopo la risposta, scriva le righe
    static HttpResponse<String> installa(String dom) throws Exception {
        // The body grants the plain user role U in the new domain and lists one service with its
        // host.
        String body = "{\"domain\": \"" + dom + "\", \"users\": [{\"user\": \"ugo\", \"role\": \"U\"}],"
                + " \"services\": [{\"service\": \"led\", \"host\": \"Arduino2\"}]}";
        HttpResponse<String> r = invia("/install/", admin, body);
        // Polls up to 50 times at 100 ms, about five seconds, until the quoted domain name appears
        // in the plain user's domain list. The response is returned either way, so a write that
        // never arrives surfaces as a later failed assertion.
        for (int i = 0; i < 50 && DBC.getDomains("ugo").toString().indexOf("\"" + dom + "\"") < 0; i++) {
            Thread.sleep(100);
        }
        return r;
    }

    //Una cancellazione che nomina l'utente nell'header, senza token
    static HttpResponse<String> cancella(String user, String dom) throws Exception {
        // Names a user in a "user" header and sends no token. The 401 expected in elimina shows
        // the header alone is not accepted.
        return client.send(HttpRequest.newBuilder(URI.create(base + "/delete/")).header("user", user).timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString("domain=" + dom)).build(), HttpResponse.BodyHandlers.ofString());
    }

    //Le coppie chiave1/chiave2 di {"response": [...]}
    static List<String> elenco(String body, String chiave1, String chiave2) {
        JSONArray a = new JSONObject(body).getJSONArray("response");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            // Each entry becomes a "first/second" string. For example, service led on host
            // Arduino2 gives "led/Arduino2".
            l.add(a.getJSONObject(i).getString(chiave1) + "/" + a.getJSONObject(i).getString(chiave2));
        }
        return l;
    }

    @Test
    void servizi() throws Exception {
        HttpResponse<String> r = invia("/secured/services/", utente, null);
        assertEquals(200, r.statusCode());
        List<String> servizi = elenco(r.body(), "service", "host");
        // Exactly four services are expected. The body is passed as the failure message.
        assertEquals(4, servizi.size(), r.body());
        assertTrue(servizi.containsAll(List.of("led/Arduino2", "allarme/Arduino1", "termostato/Arduino3", "luce/Arduino1")), r.body());
    }

    @Test
    void installaDueVolte() throws Exception {
        HttpResponse<String> r = installa("casa");
        assertEquals(200, r.statusCode());
        assertEquals("casa", new JSONObject(r.body()).getString("domain"));
        r = installa("casa");
        // A second install of the same name must be refused with 401 and this exact body text.
        assertEquals(401, r.statusCode());
        assertEquals("DOMINIO GIA' IN USO", r.body());
        // A body that is not JSON gives 400, not 401, so the token is accepted before the body is
        // parsed.
        assertEquals(400, invia("/install/", admin, "non json").statusCode());
    }

    @Test
    void avviaEFerma() throws Exception {
        installa("ufficio");
        assertEquals(200, invia("/start/", admin, "domain=ufficio").statusCode());
        assertEquals(200, invia("/stop/", admin, "domain=ufficio").statusCode());
        // The plain user may neither start nor stop the domain.
        HttpResponse<String> r = invia("/start/", utente, "domain=ufficio");
        assertEquals(401, r.statusCode());
        assertEquals("NON AUTORIZZATO", r.body());
        assertEquals(401, invia("/stop/", utente, "domain=ufficio").statusCode());
    }

    @Test
    void elimina() throws Exception {
        installa("garage");
        assertEquals(401, invia("/delete/", utente, "domain=garage").statusCode());
        assertEquals(401, cancella("anna", "garage").statusCode());
        assertEquals(200, invia("/delete/", admin, "domain=garage").statusCode());
        // After deletion, the domain row is gone and the user's domain list no longer names it. A
        // repeated delete then gives 404.
        assertNull(DBC.getDom("garage"));
        assertFalse(DBC.getDomains("ugo").toString().contains("garage"));
        HttpResponse<String> r = invia("/delete/", admin, "domain=garage");
        assertEquals(404, r.statusCode());
        assertEquals("Dominio inesistente", r.body());
    }

    @Test
    void domini() throws Exception {
        installa("cantina");
        // The installing administrator sees role A, and the plain user sees the role U given in
        // installa's body.
        assertTrue(elenco(invia("/secured/domains/", admin, null).body(), "domain", "role").contains("cantina/A"));
        HttpResponse<String> r = invia("/secured/domains/", utente, null);
        assertEquals(200, r.statusCode());
        assertTrue(elenco(r.body(), "domain", "role").contains("cantina/U"), r.body());
    }

    @Test
    void tokenRifiutato() throws Exception {
        String falso = Login.token("anna", "altra-chiave");
        assertEquals(401, invia("/secured/domains/", falso, null).statusCode());
        assertEquals(401, invia("/install/", falso, "{\"domain\": \"x\"}").statusCode());
        //Firmato, ma con un payload che non è JSON
        assertEquals(401, invia("/install/", Login.token("\"", "chiave-di-prova"), "{\"domain\": \"x\"}").statusCode());
        // With no token at all, both the GET route and a POST route answer 401.
        assertEquals(401, invia("/secured/domains/", null, null).statusCode());
        assertEquals(401, invia("/stop/", null, "domain=x").statusCode());
    }
}
