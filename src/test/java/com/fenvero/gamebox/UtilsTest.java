/*
 * Tests three helpers against checks made outside them. RsaUtils output is decrypted with the
 * matching private key through the JDK cipher. UrlEncodeUtils output is compared with fixed
 * percent-encoded strings. EmulatorUtils has its verdict flipped by editing Robolectric's
 * telephony and build shadows.
 */
package com.fenvero.gamebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import app.download.util.EmulatorUtils;
import app.download.util.RsaUtils;
import app.download.util.UrlEncodeUtils;

public class UtilsTest extends AppTestBase {
    @Test
    public void rsaEncryptsIn117ByteBlocks() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte cipher blocks, and PKCS#1 v1.5 padding uses 11 of them,
        // leaving 117 plaintext bytes per block.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // In UTF-8 each repeat is 30 bytes, so the 240 bytes split into 117, 117 and 6, which must
        // produce exactly three 128-byte blocks.
        String message = "账号=13800001111&密码=pw9&".repeat(8);
        String encrypted = RsaUtils.encrypt(message, Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));

        byte[] blocks = Base64.decode(encrypted, Base64.DEFAULT);
        assertEquals(3 * 128, blocks.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Decrypting each block alone and appending the results only matches if encrypt
        // concatenated independent blocks in order.
        for (int offset = 0; offset < blocks.length; offset += 128) {
            plain.write(cipher.doFinal(blocks, offset, 128));
        }
        assertArrayEquals(message.getBytes(), plain.toByteArray());

        // This overload takes no key argument, so its key comes from RsaUtils itself. Empty input
        // gives an empty string, and a short password gives one block.
        assertEquals("", RsaUtils.encryptWithPublicKey(""));
        assertEquals(128, Base64.decode(RsaUtils.encryptWithPublicKey("pw9"), Base64.DEFAULT).length);
    }

    @Test
    public void urlEncodeKeepsSafeChars() {
        // Only letters, digits and - _ . ! ~ * ' ( ) stay literal. 中 becomes its three UTF-8
        // bytes.
        assertEquals("a%20b%2F%E4%B8%AD-_.!~*'()%3F%3D", UrlEncodeUtils.encode("a b/中-_.!~*'()?="));
        // A surrogate pair must encode as one four-byte UTF-8 sequence.
        assertEquals("%F0%9F%98%80", UrlEncodeUtils.encode("😀"));
        assertNull(UrlEncodeUtils.encode(null));
        // Null and a string of one space come back as given, though a space inside other text
        // becomes %20.
        assertEquals(" ", UrlEncodeUtils.encode(" "));
    }

    @Test
    public void emulatorCheck() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue("no dialer", EmulatorUtils.isEmulator(context));

        // A dial handler for tel: plus a real operator name passes both checks, so the context
        // stops reading as an emulator.
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addDataScheme("tel");
        addHandler("com.android.dialer", filter);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("中国移动");
        assertFalse(EmulatorUtils.isEmulator(context));

        shadowOf(telephony).setNetworkOperatorName("Android");
        assertTrue("operator", EmulatorUtils.isEmulator(context));
        // The operator is restored so that only the generic fingerprint triggers the verdict.
        shadowOf(telephony).setNetworkOperatorName("中国移动");
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:11/RSR1/1:userdebug/test-keys");
        assertTrue("build", EmulatorUtils.isEmulator(context));
    }
}
