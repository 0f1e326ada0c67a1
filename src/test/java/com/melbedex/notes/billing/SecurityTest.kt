/*
 * Checks Security.verifyPurchase against the app's own publicKey and against a key pair generated
 * in the test.
 */
package com.melbedex.notes.billing

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val json = """{"productId":"com.melbedex.notes.item_pro","purchaseToken":"token"}"""

    @Test
    fun theAppsEmptyKeyRefusesEveryPurchase() {
        // A fixed signature string is refused under Security.publicKey.
        assertFalse(Security.verifyPurchase(Security.publicKey, json, "c2lnbmF0dXJl"))
    }

    /**
     * A key pair made for this test only: the app itself holds no key.
     */
    @Test
    fun onlyTheMatchingSignatureIsAccepted() {
        // A new 1024-bit RSA pair each run, so no key is stored in the test.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val key = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        // SHA1withRSA over the JSON's bytes is the pairing verifyPurchase accepts in the first
        // assertion below.
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(json.toByteArray()) }
        val signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
        assertTrue(Security.verifyPurchase(key, json, signature))
        // Changed data, a different fixed string as signature and a fixed string as key are each
        // refused.
        assertFalse(Security.verifyPurchase(key, json.replace("token", "other"), signature))
        assertFalse(Security.verifyPurchase(key, json, "bm90IGEgc2lnbmF0dXJl"))
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", json, signature))
    }
}
