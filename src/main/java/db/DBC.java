/*
 * Opens a fresh SQLite connection for each operation and closes it when that operation ends, so
 * calls share no connection state. Loading the class first runs schema.sql. After that, public
 * methods read through righe, which turns each row into a JSON object, or write through esegui.
 * Every value is bound as a string parameter through prepara.
 */
package db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//Accesso al database SQLite (file dalla proprietà "db", di default domain.db)
public class DBC {

    //Crea le tabelle mancanti da schema.sql, una volta, al primo uso di DBC
    static {
        // Any failure here, including a missing script, stops DBC from loading, and later uses of
        // the class throw NoClassDefFoundError.
        try (Connection conn = connetti(); Statement st = conn.createStatement();
                InputStream in = DBC.class.getResourceAsStream("/schema.sql")) {
            // The script is split on every ';' and each non-blank piece runs as its own statement,
            // so whitespace after the final ';' is skipped.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    st.executeUpdate(sql);
                }
            }
        } catch (IOException | SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Connection connetti() throws SQLException {
        // The file path comes from the system property db, which is read again on every call.
        return DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("db", "domain.db"));
    }

    private static PreparedStatement prepara(Connection conn, String sql, String... parametri) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < parametri.length; i++) {
            // JDBC parameter indexes start at 1, so parametri[0] fills the first ?.
            ps.setString(i + 1, parametri[i]);
        }
        return ps;
    }

    //Esegue una modifica con i parametri dati
    private static void esegui(String sql, String... parametri) throws SQLException {
        try (Connection conn = connetti(); PreparedStatement ps = prepara(conn, sql, parametri)) {
            ps.executeUpdate();
        }
    }

    //Esegue una query e restituisce le righe come oggetti JSON con le chiavi date
    private static JSONArray righe(String sql, String[] chiavi, String... parametri) throws SQLException {
        JSONArray ris = new JSONArray();
        try (Connection conn = connetti(); PreparedStatement ps = prepara(conn, sql, parametri)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                JSONObject riga = new JSONObject();
                // Keys are matched to columns by position, so chiavi[0] names column 1.
                for (int i = 0; i < chiavi.length; i++) {
                    riga.put(chiavi[i], rs.getString(i + 1));
                }
                ris.put(riga);
            }
        }
        return ris;
    }

    public static Dominio getDom(String nome) throws SQLException {
        JSONArray r = righe("SELECT nome FROM dominio WHERE nome = ?", new String[]{"nome"}, nome);
        // Returns null when no domain has that name.
        return r.isEmpty() ? null : new Dominio(nome);
    }

    public static List<String> getDomainsAdmin(String nome) throws SQLException {
        List<String> admin = new ArrayList<>();
        JSONArray r = righe("SELECT utente FROM amministra WHERE dominio = ?", new String[]{"user"}, nome);
        for (int i = 0; i < r.length(); i++) {
            admin.add(r.getJSONObject(i).getString("user"));
        }
        return admin;
    }

    //I domini dell'utente con il suo ruolo: A amministra, U usa
    public static JSONArray getDomains(String user) throws SQLException {
        // UNION ALL keeps both rows when the user both administers and uses the same domain. For
        // example, A on d1 and U on d2 gives [{domain:d1,role:A},{domain:d2,role:U}].
        return righe("SELECT dominio, 'A' FROM amministra WHERE utente = ? UNION ALL SELECT dominio, 'U' FROM usa WHERE utente = ?",
                new String[]{"domain", "role"}, user, user);
    }

    //I moduli letti all'avvio, nella forma che /install/ accetta
    public static JSONArray getModules() throws SQLException {
        return righe("SELECT alias, host FROM modulo", new String[]{"service", "host"});
    }

    public static void delDom(String nome) throws SQLException {
        // Rows in the three tables that refer to the domain are deleted before the domain itself.
        // Each delete runs on its own connection with no shared transaction, so a failure part way
        // leaves the earlier deletes in place.
        for (String tabella : new String[]{"amministra", "usa", "servizio"}) {
            esegui("DELETE FROM " + tabella + " WHERE dominio = ?", nome);
        }
        esegui("DELETE FROM dominio WHERE nome = ?", nome);
    }

    public static void fillModules(String alias, String host, String file) throws SQLException {
        // OR IGNORE turns a row that would break a table constraint into a no-op instead of an
        // error.
        esegui("INSERT OR IGNORE INTO modulo VALUES (?, ?, ?)", alias, host, file);
    }

    public static void insertDom(String nome) throws SQLException {
        // This is a plain INSERT, so a constraint violation is thrown as SQLException.
        esegui("INSERT INTO dominio VALUES (?)", nome);
    }

    public static void insertAmministra(String user, String dom) throws SQLException {
        esegui("INSERT OR IGNORE INTO amministra VALUES (?, ?)", user, dom);
    }

    public static void insertUsa(String user, String dom) throws SQLException {
        esegui("INSERT OR IGNORE INTO usa VALUES (?, ?)", user, dom);
    }

    public static void insertService(String dom, String host, String alias) throws SQLException {
        // Values fill the columns by position in the order dom, host, alias, unlike fillModules,
        // which passes alias first.
        esegui("INSERT INTO servizio VALUES (?, ?, ?)", dom, host, alias);
    }
}
