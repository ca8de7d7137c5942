package kd.data.idi.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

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
}
