package com.melbedex.notes.billing

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Client-side check of a purchase's signature against the app's Base64 X.509 RSA public key.
 */
object Security {
    private const val TAG = "Security"
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * No key is in the code, so it stays empty and verifyPurchase refuses every purchase.
     */
    val publicKey = ""

    /**
     * Verifies that the data was signed with the private key matching the given public key.
     *
     * @param base64PublicKey the Base64 X.509 public key
     * @param signedData the purchase's original JSON
     * @param signature the Base64 signature of signedData
     * @return true only when the signature verifies; any missing piece or malformed input is false
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.")
            return false
        }
        return try {
            verify(generatePublicKey(base64PublicKey), signedData, signature)
        } catch (e: GeneralSecurityException) {
            Log.w(TAG, "Purchase verification failed.", e)
            false
        } catch (e: IllegalArgumentException) {
            // Base64 that does not decode.
            Log.w(TAG, "Purchase verification failed: bad Base64.", e)
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
        verifier.initVerify(publicKey)
        verifier.update(signedData.toByteArray())
        return verifier.verify(signatureBytes)
    }
}
