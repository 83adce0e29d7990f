package app.reviews;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs API requests: the lowercase hex SHA-256 of the UTF-8 text of the fields as an org.json
 * JSONArray, which escapes '/', for example ["\/events\/X","1700000000","GET"].
 */
public class TokenSigner {
    private static TokenSigner instance;

    public static synchronized TokenSigner getInstance() {
        if (instance == null) {
            instance = new TokenSigner();
        }
        return instance;
    }

    public String sign(String[] fields) throws JSONException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(new JSONArray(fields).toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
