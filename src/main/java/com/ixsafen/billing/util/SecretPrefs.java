/*
 * Only string values are encrypted. getString and the Editor's putString pass them through
 * BasicCrypto with a secret taken from the device's ANDROID_ID, or from the package name when that
 * is null; every other type, and getAll, go to the wrapped SharedPreferences unchanged.
 */
package com.ixsafen.billing.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.Map;
import java.util.Set;

/**
 * Wraps SharedPreferences so that string values are stored encrypted under a secret of this device.
 */
public class SecretPrefs implements SharedPreferences
{
	private final SharedPreferences mPrefs;
	private final String mSecret;
	
	
	public SecretPrefs( Context context, SharedPreferences prefs )
	{
		mPrefs = prefs;
		String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		// The secret is fixed per device, so data copied to another device decrypts under a
		// different key.
		mSecret = androidId != null ? androidId : context.getPackageName();
	}
	
	
	// defValue when the key is missing or its value cannot be decrypted
	public String getString( String key, String defValue )
	{
		// Stored text is Base64 cipher text; the null default marks a missing key, which skips
		// decryption.
		String value = mPrefs.getString( key, null );
		if( value == null )
			return defValue;
		try
		{
			return BasicCrypto.decrypt( mSecret, value );
		}
		catch( Exception e )
		{
			Log.i( "IABPlugin", "error decrypting " + key + ": " + e.getMessage() );
			return defValue;
		}
	}
	
	
	public SharedPreferences.Editor edit()
	{
		return new Editor();
	}
	
	
	/**
	 * Returns the values as stored, so string values appear in their encrypted Base64 form; the
	 * tests check this.
	 */
	public Map<String, ?> getAll() { return mPrefs.getAll(); }
	/**
	 * String sets and the types below are stored and read unencrypted.
	 */
	public Set<String> getStringSet( String key, Set<String> defValues ) { return mPrefs.getStringSet( key, defValues ); }
	public int getInt( String key, int defValue ) { return mPrefs.getInt( key, defValue ); }
	public long getLong( String key, long defValue ) { return mPrefs.getLong( key, defValue ); }
	public float getFloat( String key, float defValue ) { return mPrefs.getFloat( key, defValue ); }
	public boolean getBoolean( String key, boolean defValue ) { return mPrefs.getBoolean( key, defValue ); }
	public boolean contains( String key ) { return mPrefs.contains( key ); }
	public void registerOnSharedPreferenceChangeListener( OnSharedPreferenceChangeListener listener ) { mPrefs.registerOnSharedPreferenceChangeListener( listener ); }
	public void unregisterOnSharedPreferenceChangeListener( OnSharedPreferenceChangeListener listener ) { mPrefs.unregisterOnSharedPreferenceChangeListener( listener ); }
	
	
	public class Editor implements SharedPreferences.Editor
	{
		/**
		 * Each Editor has one underlying editor, so the changes from all its puts land together at
		 * commit or apply.
		 */
		private final SharedPreferences.Editor mEditor = mPrefs.edit();
		
		
		// a value that cannot be encrypted is not stored
		public Editor putString( String key, String value )
		{
			try
			{
				// A null value makes encrypt throw, so the key keeps its old value instead of
				// being removed.
				mEditor.putString( key, BasicCrypto.encrypt( mSecret, value ) );
			}
			catch( Exception e )
			{
				Log.i( "IABPlugin", "error encrypting " + key + ": " + e.getMessage() );
			}
			return this;
		}
		
		
		public Editor putStringSet( String key, Set<String> values ) { mEditor.putStringSet( key, values ); return this; }
		public Editor putInt( String key, int value ) { mEditor.putInt( key, value ); return this; }
		public Editor putLong( String key, long value ) { mEditor.putLong( key, value ); return this; }
		public Editor putFloat( String key, float value ) { mEditor.putFloat( key, value ); return this; }
		public Editor putBoolean( String key, boolean value ) { mEditor.putBoolean( key, value ); return this; }
		public Editor remove( String key ) { mEditor.remove( key ); return this; }
		public Editor clear() { mEditor.clear(); return this; }
		/**
		 * Nothing is written before commit or apply.
		 */
		public boolean commit() { return mEditor.commit(); }
		public void apply() { mEditor.apply(); }
	}
}
