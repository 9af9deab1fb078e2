/*
 * Builds the card hash posted to the payment server: the card number, CVV and expiry encrypted
 * with the payment provider's RSA public key (PKCS#1 v1.5), in Base64. The plaintext names the
 * fields as the provider's SDKs do: number=...&cvc=...&expirationMonth=...&expirationYear=...
 */
package mobi.jalvato.android.payment;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CardHashBuilder {

    private String number = null;
    private String cvv = null;
    private String expirationMonth = null;
    private String expirationYear = null;
    private String publicKey = null;

    public void setNumber(String theNumber) {
        number = theNumber;
    }

    public void setCvv(String theCvv) {
        cvv = theCvv;
    }

    public void setExpirationMonth(String theMonth) {
        expirationMonth = theMonth;
    }

    public void setExpirationYear(String theYear) {
        expirationYear = theYear;
    }

    /**
     * @param thePublicKey the key as a PEM "PUBLIC KEY" block or as bare Base64
     */
    public void setPublicKey(String thePublicKey) {
        publicKey = thePublicKey;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() < 1;
    }

    public String buildHash() throws Exception {
        if (isEmpty(number) || isEmpty(cvv) || isEmpty(expirationMonth) || isEmpty(expirationYear)
                || isEmpty(publicKey)) {
            throw new IllegalStateException("Missing card data or public key");
        }
        final String plain = "number=" + number.replaceAll("[\\s-]", "") + "&cvc=" + cvv.trim()
                + "&expirationMonth=" + expirationMonth.trim() + "&expirationYear=" + expirationYear.trim();

        final String key = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        final PublicKey rsaKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));

        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, rsaKey);
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.DEFAULT);
    }
}
