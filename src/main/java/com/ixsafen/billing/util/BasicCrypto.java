/*
 * Encrypts and decrypts UTF-8 text with AES-128 in ECB mode with PKCS5 padding; the key comes from
 * the seed, and the output is unwrapped Base64.
 */
package com.ixsafen.billing.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES under a key derived from a seed string, with Base64 text out.
 */
public class BasicCrypto
{
	public static String encrypt( String seed, String text ) throws Exception
	{
		// Padding rounds up to whole 16-byte blocks: 5 bytes of text give 16 bytes, or 24 Base64
		// characters, and 16 bytes give 32 bytes, or 44 characters.
		return Base64.encodeToString( cipher( Cipher.ENCRYPT_MODE, seed ).doFinal( text.getBytes( "UTF-8" ) ), Base64.NO_WRAP );
	}
	
	
	public static String decrypt( String seed, String text ) throws Exception
	{
		return new String( cipher( Cipher.DECRYPT_MODE, seed ).doFinal( Base64.decode( text, Base64.DEFAULT ) ), "UTF-8" );
	}
	
	
	// the key is the first 128 bits of the seed's SHA-256 digest
	private static Cipher cipher( int mode, String seed ) throws Exception
	{
		byte[] key = Arrays.copyOf( MessageDigest.getInstance( "SHA-256" ).digest( seed.getBytes( "UTF-8" ) ), 16 );
		Cipher cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );
		cipher.init( mode, new SecretKeySpec( key, "AES" ) );
		return cipher;
	}
}
