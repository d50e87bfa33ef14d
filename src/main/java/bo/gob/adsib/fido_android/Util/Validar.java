package bo.gob.adsib.fido_android.Util;

import android.net.Uri;

import bo.gob.adsib.fido_android.MyApplication;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks a PDF behind a content URI: it opens, every signature it holds verifies, and whether a
 * signature locks it. A document opened from a link keeps the url to post the signed copy to and
 * its token.
 */
public class Validar {
    private boolean bloquea;
    private String url;
    private String token;

    public Validar(Uri uri) throws Exception {
        InputStream is = MyApplication.getContext().getContentResolver().openInputStream(uri);
        PdfReader reader;
        try {
            reader = new PdfReader(is);
        } catch (IOException e) {
            throw new Exception("El archivo no es un documento PDF válido.");
        } finally {
            is.close();
        }
        try {
            AcroFields fields = reader.getAcroFields();
            for (String name : fields.getSignatureNames()) {
                PdfPKCS7 pkcs7 = fields.verifySignature(name);
                if (!pkcs7.verify())
                    throw new Exception("La firma " + name + " del documento no es válida.");
                PdfDictionary field = fields.getFieldItem(name).getMerged(0);
                if (field.get(PdfName.LOCK) != null)
                    bloquea = true;
            }
        } finally {
            reader.close();
        }
    }

    public Validar(Uri uri, String url, String token) throws Exception {
        this(uri);
        this.url = url;
        this.token = token;
    }

    public boolean isBloquea() {
        return bloquea;
    }

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }
}
