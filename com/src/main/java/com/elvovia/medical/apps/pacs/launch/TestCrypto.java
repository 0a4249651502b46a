/*
 * A standalone run that calls PTSLicense.generateKeys and then round-trips a string through RSA. A
 * fresh 1024-bit key pair seals the string in a SealedObject with the private key and unseals it
 * with the public key, and the recovered text is printed.
 */
package com.elvovia.medical.apps.pacs.launch;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;

public class TestCrypto {

	//~ Methods ================================================================

	static public void main( String args[] ) {
		// Any exception from key generation, sealing or unsealing is printed to standard error, so
		// main always ends without throwing.
		try {
			PTSLicense.generateKeys();

			// Create public/private key.
			KeyPairGenerator keygen = KeyPairGenerator.getInstance( "RSA" );

			keygen.initialize( 1024, SecureRandom.getInstance( "SHA1PRNG" ) );

			KeyPair pair = keygen.generateKeyPair();
			PrivateKey privateKey = pair.getPrivate();
			PublicKey publicKey = pair.getPublic();

			// Create the sealed object.
			Cipher rsa = Cipher.getInstance( "RSA" );
			rsa.init( Cipher.ENCRYPT_MODE, privateKey );

			SealedObject sealedObject = new SealedObject( "This is a secret",
			                                              rsa );

			// Unseal the sealed object using the decrypt mode.
			Cipher rsa2 = Cipher.getInstance( "RSA" );
			rsa2.init( Cipher.DECRYPT_MODE, publicKey );

			System.out.println( sealedObject.getObject( rsa2 ) );
		} catch( Exception e ) {
			System.err.println( "Caught exception " + e.toString() );
		} //catch
	}
}
