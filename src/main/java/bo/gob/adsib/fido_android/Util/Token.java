/*
 * Manages a single PKCS#12 file, keyStore.pfx in the app's files directory, which holds one
 * private key and its certificate under the alias ADSIB and is always opened through the
 * BouncyCastle provider. Each static method reopens the file with the caller's password, which
 * protects both the store and the key entry, then reads, checks or rewrites it. replace and upload
 * write a fresh store holding only that one entry. csr and upload need a key already stored, while
 * vigente and getCertificate test the stored certificate. Every checked failure surfaces as
 * KeyException carrying only the original message.
 */
package bo.gob.adsib.fido_android.Util;

import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import bo.gob.adsib.fido_android.MyApplication;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class Token {
    /**
     * Resolved once at class load, so the application context must already exist when Token is
     * first used; every path below appends /keyStore.pfx to it.
     */
    private static String dir = MyApplication.getContext().getFilesDir().toString();

    //True si existe keystore
    public static boolean exists() {
        // Only checks that the file is present and never opens it, so a wrong password or a
        // damaged store still returns true.
        return ((new File(dir + "/keyStore.pfx")).exists());
    }

    //True si existe keystore y es valido el certificado
    public static boolean vigente(String password) throws KeyException {
        try {
            File file = new File(dir + "/keyStore.pfx");
            if (file.exists()) {
                KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
                try (InputStream in = new FileInputStream(file)) {
                    // A wrong password makes load throw IOException, which is reported as
                    // KeyException rather than as false.
                    keystore.load(in, password.toCharArray());
                }
                X509Certificate cert = (X509Certificate) keystore.getCertificate("ADSIB");
                if (cert == null) { return false; }
                // True requires, in order, a notAfter date still in the future, an issuer with at
                // least one CN, and that first CN equal to the expected issuer name; any miss
                // falls through to false.
                if(cert.getNotAfter().compareTo(new Date()) > 0) {
                    X500Name issuer = new JcaX509CertificateHolder(cert).getIssuer();
                    if(issuer.getRDNs(BCStyle.CN).length > 0) {
                        String issuerName = IETFUtils.valueToString(issuer.getRDNs(BCStyle.CN)[0].getFirst().getValue());
                        if (issuerName.equals("Entidad Certificadora Publica ADSIB"))
                            return true;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw new KeyException(e.getMessage());
        } catch (IOException e) {
            throw new KeyException(e.getMessage());
        } catch (CertificateException e) {
            throw new KeyException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new KeyException(e.getMessage());
        } catch (NoSuchProviderException e) {
            /*PASA CON ERROR*/
        } catch (KeyStoreException e) {
            throw new KeyException(e.getMessage());
        }
        // Reached when the file is absent, when any check above fails, or when the BC provider is
        // missing, since that exception alone is not rethrown.
        return false;
    }

    //Obtiene la clave privada
    public static PrivateKey getPrivateKey(String password) throws KeyException {
        try {
            File file = new File(dir + "/keyStore.pfx");
            // Checked before loading so the user gets a readable message instead of the one from
            // FileNotFoundException.
            if(!file.exists()) { throw new KeyException("Primero debe registrar un certificado."); }
            KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
            try (InputStream in = new FileInputStream(file)) {
                keystore.load(in, password.toCharArray());
            }

            // The entry is unlocked with the same password as the store, matching how replace and
            // upload write it.
            KeyStore.Entry ent = keystore.getEntry("ADSIB", new KeyStore.PasswordProtection(password.toCharArray()));
            if (ent == null) { throw new KeyException("No se pudo obtener la clave privada."); }

            return ((KeyStore.PrivateKeyEntry) ent).getPrivateKey();
        } catch (FileNotFoundException e) {
            throw new KeyException(e.getMessage());
        } catch (IOException e) {
            throw new KeyException(e.getMessage());
        } catch (CertificateException e) {
            throw new KeyException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new KeyException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new KeyException(e.getMessage());
        } catch (KeyStoreException e) {
            throw new KeyException(e.getMessage());
        } catch (UnrecoverableEntryException e) {
            throw new KeyException(e.getMessage());
        }
    }

    //Obtiene el certificado emitido por ADSIB
    public static Certificate[] getCertificate(String password) throws KeyException {
        try {
            File file = new File(dir + "/keyStore.pfx");
            if(!file.exists()) { throw new KeyException("Primero debe registrar un certificado."); }
            KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
            try (InputStream in = new FileInputStream(file)) {
                keystore.load(in, password.toCharArray());
            }

            X509Certificate cert = (X509Certificate) keystore.getCertificate("ADSIB");
            if (cert == null) { throw new KeyException("No se pudo obtener el certificado."); }

            X500Name issuer = new JcaX509CertificateHolder(cert).getIssuer();
            // Only the issuer is checked here, not the validity dates, so an expired certificate
            // from the expected issuer is still returned.
            String issuerName = IETFUtils.valueToString(issuer.getRDNs(BCStyle.CN)[0].getFirst().getValue());
            if (!issuerName.equals("Entidad Certificadora Publica ADSIB")) {throw new KeyException("El certificado no fue emitido por ADSIB."); }

            // Wrapped as a one-element array so callers can pass it directly where a certificate
            // chain is expected.
            return new Certificate[]{ cert };
        } catch (FileNotFoundException e) {
            throw new KeyException(e.getMessage());
        } catch (IOException e) {
            throw new KeyException(e.getMessage());
        } catch (CertificateException e) {
            throw new KeyException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new KeyException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new KeyException(e.getMessage());
        } catch (KeyStoreException e) {
            throw new KeyException(e.getMessage());
        }
    }

    /**
     * Imports a PKCS#12 file picked through a content URI, which must hold its key under the alias
     * ADSIB and open with the same password. It then overwrites keyStore.pfx with a new store
     * containing just that key and certificate, so any other entries in the source file are
     * dropped.
     */
    public static void replace(String password, String uriStr) throws KeyException {
        try {
            KeyStore pkcs12 = KeyStore.getInstance("PKCS12", "BC");
            try (ParcelFileDescriptor parcelP12 = MyApplication.getContext().getContentResolver().openFileDescriptor(Uri.parse(uriStr), "r");
                 FileInputStream p12Input = new FileInputStream(parcelP12.getFileDescriptor())) {
                pkcs12.load(p12Input, password.toCharArray());
            }

            KeyStore.Entry ent = pkcs12.getEntry("ADSIB", new KeyStore.PasswordProtection(password.toCharArray()));
            if (ent == null) { throw new KeyException("No se pudo obtener la clave privada."); }
            // The public key comes from the stored certificate; only the private key and the
            // certificate are written below.
            KeyPair keys = new KeyPair(pkcs12.getCertificate("ADSIB").getPublicKey(), ((KeyStore.PrivateKeyEntry)ent).getPrivateKey());
            Certificate cert = pkcs12.getCertificate("ADSIB");

            KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
            // Loading with a null stream creates an empty store in memory instead of reading a
            // file.
            keystore.load(null, password.toCharArray());
            keystore.setKeyEntry("ADSIB", keys.getPrivate(), password.toCharArray(), new Certificate[]{cert});

            // The existing file is overwritten only after the source has been read and its entry
            // extracted, so a bad source or password leaves the old store in place.
            try (OutputStream cerStream = new FileOutputStream(dir + "/keyStore.pfx")) {
                keystore.store(cerStream, password.toCharArray());
                cerStream.flush();
            }
        } catch (KeyStoreException e) {
            throw new KeyException(e.getMessage());
        } catch (CertificateException e) {
            throw new KeyException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new KeyException(e.getMessage());
        } catch (FileNotFoundException e) {
            throw new KeyException(e.getMessage());
        } catch (IOException e) {
            throw new KeyException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new KeyException(e.getMessage());
        } catch (UnrecoverableEntryException e) {
            throw new KeyException(e.getMessage());
        }
    }

    /**
     * Re-encrypts the whole store under passNew; a wrong passOld fails in load, before anything is
     * written.
     */
    public static void changePin(String passOld, String passNew) throws KeyException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
            try (InputStream inputStream = new FileInputStream(dir + "/keyStore.pfx")) {
                ks.load(inputStream, passOld.toCharArray());
            }

            // Stored in memory first, so a failing store leaves the file as it was.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ks.store(buffer, passNew.toCharArray());
            OutputStream cerStream = new FileOutputStream(dir + "/keyStore.pfx");
            cerStream.write(buffer.toByteArray());
            cerStream.close();
        } catch (FileNotFoundException e) {
            throw new KeyException(e.getMessage());
        } catch (KeyStoreException e) {
            throw new KeyException(e.getMessage());
        } catch (IOException e) {
            throw new KeyException(e.getMessage());
        } catch (CertificateException e) {
            throw new KeyException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new KeyException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new KeyException(e.getMessage());
        }
    }

    /**
     * Installs a certificate issued for the stored key. It reads the key with the password, parses
     * the certificate from a content URI, checks that the two form an RSA pair, then rewrites the
     * store with the key and this certificate as a one-element chain.
     */
    public static void upload(String password, String pathCer) throws KeyException {
        try {
            //Obtenemos la private key
            File file = new File(dir + "/keyStore.pfx");
            if(!file.exists()) { throw new KeyException("Primero debe registrar un certificado."); }
            KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
            try (InputStream in = new FileInputStream(file)) {
                keystore.load(in, password.toCharArray());
            }
            PrivateKey privateKey;
            KeyStore.Entry ent = keystore.getEntry("ADSIB", new KeyStore.PasswordProtection(password.toCharArray()));
            if (ent == null) { throw new KeyException("No se pudo obtener la clave privada."); }
            privateKey = ((KeyStore.PrivateKeyEntry) ent).getPrivateKey();

            //Obtenemos el certificado
            Certificate[] chain;
            // The standard X.509 factory accepts both DER and PEM input.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Certificate certificate;
            try (ParcelFileDescriptor parcelCer = MyApplication.getContext().getContentResolver().openFileDescriptor(Uri.parse(pathCer), "r");
                 FileInputStream cerInput = new FileInputStream(parcelCer.getFileDescriptor())) {
                certificate = factory.generateCertificate(cerInput);
            }
            chain = new Certificate[]{certificate};

            //Validamos que coincidan
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // Both keys must be RSA; any other key type makes getKeySpec throw
            // InvalidKeySpecException, which is reported as KeyException.
            RSAPrivateKeySpec privkeySpec = kf.getKeySpec(privateKey, RSAPrivateKeySpec.class);
            RSAPublicKeySpec pubkeySpec   = kf.getKeySpec(certificate.getPublicKey(), RSAPublicKeySpec.class);

            // The pair matches when the moduli are equal and 2^(e·d−1) mod n is 1, since e·d is 1
            // modulo λ(n). For example, n=33, e=3, d=7 gives e·d−1=20 and 2^20 mod 33 = 1, while a
            // wrong d of 8 gives 2^23 mod 33 = 8.
            if(!pubkeySpec.getModulus().equals(privkeySpec.getModulus()) ||
                    !BigInteger.valueOf(2).modPow(pubkeySpec.getPublicExponent().multiply(privkeySpec.getPrivateExponent())
                            .subtract(BigInteger.ONE), pubkeySpec.getModulus()).equals(BigInteger.ONE)) {
                throw new KeyException("El certificado no es compatible con la clave privada.");
            }

            //Guardamos el Token
            KeyStore keys = KeyStore.getInstance("PKCS12", "BC");
            // A fresh in-memory store, so only the ADSIB entry survives the rewrite.
            keys.load(null, password.toCharArray());
            keys.setKeyEntry("ADSIB", privateKey, password.toCharArray(), chain);
            // Reached only after the match check, so a mismatched certificate never replaces the
            // stored one.
            OutputStream output = new FileOutputStream(dir + "/keyStore.pfx");
            keys.store(output, password.toCharArray());
            output.flush();
            output.close();
        } catch (KeyStoreException e) {
            throw new KeyException(e.getMessage());
        } catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException | FileNotFoundException e) {
            throw new KeyException(e.getMessage());
        } catch (IOException e) {
            throw new KeyException(e.getMessage());
        } catch (UnrecoverableEntryException | InvalidKeySpecException e) {
            throw new KeyException(e.getMessage());
        }
    }

    /**
     * Builds a PKCS#10 request that reuses the stored certificate's subject and public key and is
     * signed with SHA256withRSA by the stored private key. It writes the request as PEM text to
     * adsib/solicitud.csr on external storage, overwriting any earlier request, and returns a
     * message with the path.
     */
    public static String csr(String password) throws KeyException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
            try (InputStream in = new FileInputStream(dir + "/keyStore.pfx")) {
                ks.load(in, password.toCharArray());
            }

            X509Certificate cert = (X509Certificate) ks.getCertificate("ADSIB");
            // The certificate supplies the subject and the public key, so a store with no
            // certificate under the alias cannot produce a request.
            if (cert == null) { throw new KeyException("Primero debe guardar los cambios."); }

            X500Name subject = new JcaX509CertificateHolder(cert).getSubject();

            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(subject, cert.getPublicKey())
                    .build(new JcaContentSignerBuilder("SHA256withRSA")
                            .build(((KeyStore.PrivateKeyEntry) ks.getEntry("ADSIB", new KeyStore.PasswordProtection(password.toCharArray()))).getPrivateKey()));

            File externalStorage = new File(Environment.getExternalStorageDirectory(), "/adsib");
            // mkdirs is tried only when the folder is absent, so a false result here means it
            // could not be created.
            if(!externalStorage.exists() && !externalStorage.mkdirs()) {
                throw new KeyException("No se pudo crear la carpeta adsib.");
            }
            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, which puts the
            // END marker on its own line as PEM expects.
            String csrStr =
                    "-----BEGIN CERTIFICATE REQUEST-----\n" +
                            Base64.encodeToString(csr.getEncoded(), Base64.DEFAULT) +
                            "-----END CERTIFICATE REQUEST-----";
            File file = new File(externalStorage, "solicitud.csr");
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                writer.write(csrStr);
            }
            return "Se guardo la solicitud de certificado en: " + file;
        } catch (NoSuchAlgorithmException e) {
            throw new KeyException(e.getMessage());
        } catch (CertificateException e) {
            throw new KeyException(e.getMessage());
        } catch (KeyStoreException e) {
            throw new KeyException(e.getMessage());
        } catch (FileNotFoundException e) {
            throw new KeyException(e.getMessage());
        } catch (IOException e) {
            throw new KeyException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new KeyException(e.getMessage());
        } catch (UnrecoverableEntryException e) {
            throw new KeyException(e.getMessage());
        } catch (OperatorCreationException e) {
            throw new KeyException(e.getMessage());
        }
    }

    /**
     * The single checked exception for every method here; a wrapped cause keeps only its message,
     * not its type or stack.
     */
    public static class KeyException extends Exception {
        public KeyException(String msg) {
            super(msg);
        }
    }
}
