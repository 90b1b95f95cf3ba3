package db;

//Un dominio: un insieme di utenti e servizi sui dispositivi
public class Dominio {

    /**
     * DBC.getDom builds one only for a name found in the table.
     */
    public final String nome;

    public Dominio(String nome) {
        this.nome = nome;
    }
}
