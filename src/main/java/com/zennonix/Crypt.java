/*
 * Encrypts strings with DES under a shared static key and carries the ciphertext as uppercase hex;
 * cipher and decipher are inverses through toHex and toByte, and main runs one round trip. Both
 * turn strings into bytes with the platform default charset, and the transformation is only the
 * algorithm name, so the provider's default mode and padding apply.
 */
package com.zennonix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

	// 加密算法
	private static final String ALGORITHM = "DES";

	private static final String HEX = "0123456789ABCDEF";

	// 设置密钥，必须8位（64位）
	static String secretKey = "CHANGEME";

	/**
	 * 字节数组转换成十六进制字符串
	 */
	public static String toHex(byte buffer[]) {
		StringBuffer sb = new StringBuffer(buffer.length * 2);
		for (int i = 0; i < buffer.length; i++) {
			// High nibble first: byte 0xA7 gives 'A' then '7'; the & 0x0f drops sign extension
			// from negative bytes.
			sb.append(HEX.charAt((buffer[i] >> 4) & 0x0f));
			sb.append(HEX.charAt(buffer[i] & 0x0f));
		}
		return sb.toString();
	}
	
    public static String cipher(String clear) throws Exception {
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), ALGORITHM);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        
        return toHex(cipher.doFinal(clear.getBytes()));
    }
    
    public static String decipher(String secretData) throws Exception {
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), ALGORITHM);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        
        return new String(cipher.doFinal(toByte(secretData)));
    }

	private static byte[] toByte(String hexString) {
		// An odd-length string loses its last character.
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
					16).byteValue();
		return result;
	}


	public static void main(String[] args) {
		try {
			String encryptedData = Crypt.cipher("test");
			System.out.println("encryptedData: " + encryptedData);
			String decryptedData =  Crypt.decipher(encryptedData);
			System.out.println("decryptedData: " + decryptedData);
	   } catch (Exception e) {
		  e.printStackTrace();
	   }
	}
}
