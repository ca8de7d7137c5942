/*
 * Hashes text with MD5 and encrypts it with SM4 through Bouncy Castle. Both methods read strings
 * as UTF-8 bytes, return lowercase hex and keep no state between calls.
 */
package kd.data.idi.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import kd.bos.exception.KDBizException;

/**
 * <b>描述</b>：加密、签名工具
 **/
public class IDIEncryptUtils {

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex characters; null gives null.
     */
    public static String getMD5(String text) {
        if (text == null) {
            return null;
        }
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SM4 加密（联查平台传输附件的编码）：ECB 模式，PKCS7 填充，密钥为 16 字节的 UTF-8 文本，
     * 明文按 UTF-8 编码，密文以小写十六进制返回。
     */
    public static String getSM4(String plainText, String key) {
        // PKCS7 always pads up to the next 16-byte block, so 5 bytes of plaintext give 16 bytes
        // (32 hex characters), and exactly 16 bytes give 32 bytes, because a full block of padding
        // is added.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(true, new KeyParameter(key.getBytes(StandardCharsets.UTF_8)));
        byte[] input = plainText.getBytes(StandardCharsets.UTF_8);
        // getOutputSize reserves room for the padding block that doFinal writes, so neither call
        // overruns the array.
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        try {
            // doFinal writes the buffered tail and the padding after the bytes that processBytes
            // already wrote, so length becomes the full ciphertext size and only that span is
            // turned into hex.
            length += cipher.doFinal(output, length);
        } catch (InvalidCipherTextException e) {
            throw new KDBizException("sm4 encrypt failed: " + e.getMessage());
        }
        return Hex.toHexString(output, 0, length);
    }
}
