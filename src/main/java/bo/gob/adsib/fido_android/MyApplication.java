/*
 * Keeps app-wide state for an Android app: a SharedPreferences-backed store of connection
 * settings, credentials and flags, plus an in-memory map of Validar objects keyed by alias.
 * onCreate must run first, because every static accessor reaches the preferences file through the
 * stored instance. Passwords for the request and timestamp services are stored through encrypt and
 * read back through decrypt, which must derive the same AES key. The configuration password is
 * kept only as a SHA-256 hex digest, and a registered TabAdapterEvents listener is told when the
 * mobile flag changes.
 */
package bo.gob.adsib.fido_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.multidex.MultiDexApplication;

import bo.gob.adsib.fido_android.Util.Validar;
import bo.gob.adsib.fido_android.adapters.TabAdapterEvents;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MyApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate, so getContext and every preference accessor throw NullPointerException
     * if called before the application object exists.
     */
    private static MyApplication instance;
    /**
     * Lives only in memory and is replaced by an empty map on each onCreate, so entries do not
     * outlive the process.
     */
    private static Map<String, Validar> certs;
    /**
     * Stays null until setTabAdapterEvents is called, and setMovil checks for that.
     */
    private static TabAdapterEvents tabAdapterEvents;

    // Replace the platform's "BC" provider with the full BouncyCastle provider
    static {
        // Runs once when the class loads, before onCreate; addProvider appends at the lowest
        // priority, so lookups without a provider name still prefer providers registered earlier.
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());
    }

    @Override
    public void onCreate() {
        instance = this;
        // A TreeMap keeps aliases in sorted order and, with natural ordering, throws
        // NullPointerException for a null key.
        certs = new TreeMap<>();
        super.onCreate();
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static SharedPreferences getSharedPreferences() {
        // Every getter and setter below shares this one private file; apply() updates the
        // in-memory copy at once and writes to disk in the background.
        return getContext().getSharedPreferences("adsib.xml", MODE_PRIVATE);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns a signed byte into 0–255, so -1 becomes "ff" rather than
            // "ffffffff".
            String hex = Integer.toHexString(b & 0xFF);
            // Pads single digits so each byte takes exactly two characters, for example 10 becomes
            // "0a"; a SHA-256 digest therefore yields 64 characters.
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    // Any password is accepted while no configuration password has been set
    public static boolean isConfigPass(String password) throws RuntimeException {
        if (getConfigPass() == null) {
            return true;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(password.getBytes("UTF-8"));
            // setConfigPass hashes the same way (UTF-8, SHA-256, lowercase hex), so plain string
            // equality is enough.
            return getConfigPass().equals(bytesToHex(hash));
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static void setConfigPass(String password) throws RuntimeException {
        try {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            if (password == null) {
                // Storing null removes the key, so getConfigPass returns null again and
                // isConfigPass accepts any password.
                editor.putString("configPass", null);
            } else {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(password.getBytes("UTF-8"));
                editor.putString("configPass", bytesToHex(hash));
            }
            editor.apply();
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static String getConfigPass() {
        return getSharedPreferences().getString("configPass", null);
    }

    public static boolean isSolicitud(){
        return getSharedPreferences().getBoolean("solicitud", false);
    }

    public static void setSolicitud(boolean solicitud){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("solicitud", solicitud);
        editor.apply();
    }

    public static String getUrlSolicitud(){
        // The default is returned only while no value has been stored under this key.
        return getSharedPreferences().getString("urlSolicitud","https://requests.example/services/solicitudes");
    }

    public static void setUrlSolicitud(String url){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("urlSolicitud", url);
        editor.apply();
    }

    public static String getUserSolicitud(){
        return getSharedPreferences().getString("userSolicitud","");
    }

    public static void setUserSolicitud(String userSolicitud){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("userSolicitud", userSolicitud);
        editor.apply();
    }
    public static String getPassSolicitud(){
        // The empty default holds no 12-byte IV prefix, so decrypt goes straight to its fallback
        // path; any decrypt failure comes back as null.
        return decrypt(getSharedPreferences().getString("passSolicitud",""));
    }

    public static void setPassSolicitud(String passSolicitud){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // encrypt returns null on failure, and putString with null removes the key, so the getter
        // then falls back to its default.
        editor.putString("passSolicitud", encrypt(passSolicitud));
        editor.apply();
    }

    public static void setMovil(boolean isMovil){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("movil", isMovil);
        editor.apply();
        // The preference is applied before the callback, so a listener that calls isMovil already
        // reads the new value.
        if (tabAdapterEvents != null){
            tabAdapterEvents.onMovilChangeEvent(isMovil);
        }
    }

    public static boolean isMovil(){
        // Defaults to true while the flag has never been set.
        return getSharedPreferences().getBoolean("movil", true);
    }

    public static  void setUrl(String url){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("url", url);
        editor.apply();
    }

    public static String getUrl(){
        return getSharedPreferences().getString("url", "https://dev-server.example/cloud_hsm/services/api/v1/hsm");
    }

    public static void setToken(String token){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("token", token);
        editor.apply();
    }

    public static String getToken(){
        return getSharedPreferences().getString("token","");
    }

    public static void setHsm(String hsm){
        SharedPreferences.Editor editor=getSharedPreferences().edit();
        editor.putString("hsm",hsm);
        editor.apply();
    }

    public static String getHsm(){
        return getSharedPreferences().getString("hsm", "SHSM");
    }

    public static void setAlias(String alias){
        SharedPreferences.Editor editor=getSharedPreferences().edit();
        editor.putString("alias",alias);
        editor.apply();
    }

    public static String getAlias(){
        return getSharedPreferences().getString("alias","");
    }

    public static boolean isTimeStamp(){
        return getSharedPreferences().getBoolean("timestamp", false);
    }

    public static void setTimeStamp(boolean isTimeStamp){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("timestamp", isTimeStamp);
        editor.apply();
    }

    public static String getUrlTS(){
        return getSharedPreferences().getString("urlTS", "https://dev-server.example/sellado_tiempo/timestamp/api/v1/sellado");
    }

    public static void setUrlTS(String url){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("urlTS", url);
        editor.apply();
    }

    public static String getUserTS(){
        return getSharedPreferences().getString("userTS","");
    }

    public static void setUserTS(String user){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("userTS", user);
        editor.apply();
    }

    public static String getPassTS(){
        // Stored encrypted just like the request password, with the same null-on-failure
        // behaviour.
        return decrypt(getSharedPreferences().getString("passTS",""));
    }

    public static void setPassTS(String pass){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("passTS", encrypt(pass));
        editor.apply();
    }

    public static void setTabAdapterEvents(TabAdapterEvents events){
        MyApplication.tabAdapterEvents = events;
    }

    public static void addCert(String alias, Validar validar) throws Exception {
        // Aliases must match exactly, and an existing alias is never overwritten; the caller gets
        // an exception instead.
        if (certs.containsKey(alias)){
            throw new Exception("Ya se encuentra un archivo con el mismo nombre.");
        }else{
            certs.put(alias, validar);
        }
    }

    /**
     * oldAlias is removed first, so re-adding under the same alias succeeds. If newAlias belongs
     * to another entry, oldAlias gets its entry back before the exception goes on.
     */
    public static void setCert(String oldAlias, String newAlias, Validar validar) throws Exception {
        // remove returns null when oldAlias is absent, and that null is what gets put back if the
        // add fails.
        Validar old = certs.remove(oldAlias);
        try {
            addCert(newAlias, validar);
        } catch (Exception e) {
            certs.put(oldAlias, old);
            throw e;
        }
    }

    public static Validar getCert(String key) {
        return certs.get(key);
    }

    public static void clear(){
        certs.clear();
    }

    public static String encrypt(String input) {

        try {
            // A fresh random 12-byte IV on each call means encrypting the same text twice gives
            // different output.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // These parameters must stay identical to those in decrypt, or stored values stop
            // decrypting; 65536 PBKDF2 rounds run on every call.
            KeySpec spec = new PBEKeySpec("PASSWORD_PLACEHOLDER".toCharArray(), "SALT_PLACEHOLDER".getBytes(), 65536, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKeySpec secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);
            // GCM appends a 16-byte tag, so a 5-byte UTF-8 input gives 21 bytes, and with the IV
            // 33 bytes.
            byte[] encrypted = cipher.doFinal(input.getBytes("UTF-8"));
            byte[] output = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
            // The IV comes first in the buffer; Base64.DEFAULT may add line breaks, which
            // Base64.decode in decrypt accepts, and 33 bytes encode to 44 characters.
            return Base64.encodeToString(output,Base64.DEFAULT);

        } catch (Exception e) {
            // Any failure, including a null input, yields null rather than an exception.
            return null;
        }

    }

    public static String decrypt(String input) {

        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            KeySpec spec = new PBEKeySpec("PASSWORD_PLACEHOLDER".toCharArray(), "SALT_PLACEHOLDER".getBytes(), 65536, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKeySpec secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
            byte[] data = Base64.decode(input,Base64.DEFAULT);

            // A value from encrypt is always at least 28 bytes (12 IV plus 16 tag), so anything of
            // 12 bytes or fewer skips this path.
            if (data.length > 12) {
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // The first 12 bytes are read as the IV, matching the layout written by
                    // encrypt.
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, data, 0, 12));
                    // Decodes with the platform default charset, which is UTF-8 on Android and so
                    // matches encrypt.
                    return new String(cipher.doFinal(data, 12, data.length - 12));
                } catch (GeneralSecurityException e) {
                    // Value stored without a leading IV
                }
            }

            // The fallback treats the whole buffer as ciphertext under this fixed 16-byte IV; it
            // is reached when the prefixed attempt fails its authentication or the input is too
            // short.
            byte[] iv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);
            return new String(cipher.doFinal(data));

        } catch (Exception e) {
            // A failure here, as with a bad Base64 or tag mismatch, also yields null.
            return null;
        }

    }

}
