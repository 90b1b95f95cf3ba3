//Stand-in del servizio di accesso: stampa un token JWT per l'utente dato, firmato HMAC-SHA256
//con la chiave condivisa della proprietà "secret". Si avvia con: java -Dsecret=KEY stubs/Login.java UTENTE

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Login {

    public static void main(String[] args) throws Exception {
        System.out.println(token(args[0], System.getProperty("secret")));
    }

    public static String token(String user, String chiave) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(("{\"user\":\"" + user + "\"}").getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(chiave.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return header + "." + payload + "." + b64.encodeToString(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8)));
    }
}
