/*
 * Builds a detached CAdES PKCS#7 container for the PDF byte range passed to sign, using the key
 * and certificate that Token returns for the passphrase given at construction. The stream is
 * hashed with SHA-256. The authenticated attributes built from that hash are signed with
 * SHA256withRSA and attached to the container, which is then encoded with an optional timestamp.
 * Checked failures surface as GeneralSecurityException.
 */
package bo.gob.adsib.fido_android;

import bo.gob.adsib.fido_android.Util.Token;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Signature;

public class ExternalSignatureMovil implements ExternalSignatureContainer {

    private String pass;

    public ExternalSignatureMovil(String pass) {
        this.pass = pass;
    }

    @Override
    public byte[] sign(InputStream is) throws GeneralSecurityException {
        try {
            Signature sgn = Signature.getInstance("SHA256withRSA");
            sgn.initSign(Token.getPrivateKey(pass));

            BouncyCastleDigest bcd = new BouncyCastleDigest();
            // No private key is given because the RSA value is computed by sgn below and set with
            // setExternalDigest.
            PdfPKCS7 pkcs7 = new PdfPKCS7(null, Token.getCertificate(pass), "SHA256", null, bcd, false);

            byte[] hash = DigestAlgorithms.digest(is, bcd.getMessageDigest("SHA256"));
            // RSA signs the DER authenticated attributes, which embed the hash, not the raw hash.
            // The same hash must be passed to getEncodedPKCS7 so that the attributes rebuilt there
            // match the signed bytes.
            sgn.update(pkcs7.getAuthenticatedAttributeBytes(hash, null, null, MakeSignature.CryptoStandard.CADES));
            pkcs7.setExternalDigest(sgn.sign(), null, "RSA");

            // A timestamp token is added only when MyApplication enables it, using its URL and
            // credentials.
            return pkcs7.getEncodedPKCS7(hash, MyApplication.isTimeStamp() ? new TSAClientBouncyCastle(MyApplication.getUrlTS(), MyApplication.getUserTS(), MyApplication.getPassTS()) : null, null, null, MakeSignature.CryptoStandard.CADES);
        } catch (IOException e) {
            throw new GeneralSecurityException(e.getMessage());
        } catch (Token.KeyException e) {
            throw new GeneralSecurityException(e.getMessage());
        } catch (InvalidKeyException e) {
            throw new GeneralSecurityException(e.getMessage());
        }
    }

    @Override
    public void modifySigningDictionary(PdfDictionary pd) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
