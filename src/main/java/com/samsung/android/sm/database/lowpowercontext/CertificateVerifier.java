/*
 * Checks SHA256withRSA signatures over strings derived from package names against one X.509
 * certificate read from the app's assets. The first getInstance call loads that certificate into a
 * static field. Later calls reuse the instance and ignore their Context. verifySignature is static
 * and reads only that field, so it returns false until some getInstance call has loaded the
 * certificate.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.content.Context;
import android.util.Base64;
import android.util.secutil.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateVerifier {
    private static CertificateVerifier instance = null;
    private static final String logTag = CertificateVerifier.class.getSimpleName();
    private Context appContext = null;
    /**
     * Shared by all callers; stays null if the asset could not be opened or parsed.
     */
    private static X509Certificate certificate = null;

    private CertificateVerifier(Context context) {
        initialize(context);
    }

    public static CertificateVerifier getInstance(Context context) {
        if (instance == null) {
            instance = new CertificateVerifier(context);
        }
        return instance;
    }

    /**
     * Treats meta as a Base64 signature over the UTF-16 bytes of pkgName. Java's UTF-16 encoder
     * writes a big-endian byte-order mark first, so the signer must have signed exactly those
     * bytes. Every failure, including a null argument or malformed Base64, is logged and yields
     * false.
     */
    public static boolean verifySignature(String pkgName, String meta) {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            if (certificate != null) {
                sig.initVerify(certificate);
                sig.update(pkgName.getBytes("UTF-16"));
                boolean result = sig.verify(Base64.decode(meta.getBytes("UTF-16"), 0));
                Log.secW(logTag, "certi verification result : " + result + ", meta : " + meta);
                return result;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.secE(logTag, "NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e2) {
            Log.secE(logTag, "UnsupportedEncodingException", e2);
        } catch (InvalidKeyException e3) {
            Log.secE(logTag, "InvalidKeyException", e3);
        } catch (SignatureException e4) {
            Log.secE(logTag, "SignatureException", e4);
        } catch (Exception e5) {
            Log.secE(logTag, "UnExpectedException", e5);
        }
        return false;
    }

    private void initialize(Context context) {
        this.appContext = context.getApplicationContext();
        loadCertificate("samsung.crt");
    }

    private void loadCertificate(String fileName) {
        BufferedInputStream bufferedInputStream = null;
        try {
            InputStream conf = this.appContext.getAssets().open(fileName);
            bufferedInputStream = new BufferedInputStream(conf);
            // On any failure the field keeps its previous value. The finally block closes the
            // buffered stream, which also closes the wrapped asset stream.
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bufferedInputStream);
        } catch (Exception e) {
            Log.secW(logTag, "exception", e);
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e2) {
                    Log.secW(logTag, "exception", e2);
                }
            }
        }
    }
}
