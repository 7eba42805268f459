/*
 * Connects the game side to an in-app billing service and reports each billing outcome as a
 * UnitySendMessage call to the "IABAndroidManager" object, reached through reflection. init binds
 * BillingService on the UI thread. Its connection callback registers a BillingPurchaseObserver,
 * checks whether billing is supported and replays queued messages. Any message produced while
 * _serviceIsRunning is false is appended to an encrypted JSON array in shared preferences and
 * resent once the service connects. init must run before purchaseProduct, restoreTransactions or
 * startCheckBillingAvailableRequest can reach the service; until then they report failure to the
 * game side.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ixsafen.billing.BillingService;
import com.ixsafen.billing.BillingService.RequestPurchase;
import com.ixsafen.billing.BillingService.RestoreTransactions;
import com.ixsafen.billing.IABConstants.PurchaseState;
import com.ixsafen.billing.IABConstants.ResponseCode;
import com.ixsafen.billing.PurchaseObserver;
import com.ixsafen.billing.ResponseHandler;
import com.ixsafen.billing.util.BasicCrypto;
import com.ixsafen.billing.util.SecretPrefs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IABPlugin
{
	/**
	 * Created on the first instance() call, but the constructor is public, so separately built
	 * instances can exist alongside it.
	 */
	private static IABPlugin _instance = null;
	/**
	 * These three reflection handles stay null when the constructor's lookup fails, and every use
	 * of them checks for null first.
	 */
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	/**
	 * Set in onServiceConnected and cleared by stopService and onServiceDisconnected, so request
	 * methods test it before use.
	 */
	private BillingService _billingService;
	private Handler _handler;
	private BillingPurchaseObserver _purchaseObserver;
	private ServiceConnection _serviceConn;
	/**
	 * True only from onServiceConnected until stopService; while false, UnitySendMessage persists
	 * messages instead of delivering them.
	 */
	private boolean _serviceIsRunning;
	
	// privately accessed to store encrypted data through
    private final byte[] SEED_BYTES = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
    };

    // account for everything that needs saved in this scope
    private final String kPUBLIC_KEY_KEY = "P31PKEY";
    /**
     * Holds a JSON array of {go, m, p} objects that persistTransaction appends to and
     * unpersistAndResendTransactions consumes.
     */
    private final String kLAST_TRANSACTION_KEY = "P31LASTTRANSACTIONKEY";
    
    
	public static IABPlugin instance()
	{
		if( _instance == null )
			_instance = new IABPlugin();
		return _instance;
	}
	
	
	public IABPlugin()
	{
		try
		{
			// A failed lookup leaves the remaining handles null and is only logged, so the plugin
			// keeps working and its messages are just logged.
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			// The parameter list (String, String, String) must match the static call made in
			// UnitySendMessage with a null receiver.
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( "Prime31", "could not find UnityPlayer class: " + e.getMessage() );
		}
	    catch( NoSuchFieldException e )
	    {
	    	Log.i( "Prime31", "could not find currentActivity field: " + e.getMessage() );
	    }
	    catch( Exception e )
	    {
	    	Log.i( "Prime31", "unkown exception occurred locating getActivity(): " + e.getMessage() );
	    }
	}

	
	/**
	 * Reads the static currentActivity field; the argument to get is ignored for a static field.
	 * The public _activity field is returned when the field was never found or reading it throws.
	 */
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}
		return _activity;
	}

	
	private void UnitySendMessage( String go, String m, String p )
	{
		Log.i( "Prime31", "billing service active? " + _serviceIsRunning );
		// For example, a purchaseSucceeded event raised before onServiceConnected is stored here
		// and replayed after the connection comes up.
		if( !_serviceIsRunning )
		{
			// persist stuff in case the context isnt running
			Log.i( "Prime31", "persisting message due to service not being active" );
			persistTransaction( go, m, p );
			return;
		}
		
		if( _unitySendMessageMethod != null )
		{
			try
			{
				_unitySendMessageMethod.invoke( null, go, m, p );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// Without the reflected method the message is only logged and is not persisted.
			Log.i( "Prime31", "UnitySendMessage: " + go + ", " + m + ", " + p );
		}
	}
	
	
	// fallback activity used when the UnityPlayer activity is unavailable
	public Activity _activity;
	

	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Service stuff
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void init( String publicKey )
	{
		// store away the key just in case
		persist( kPUBLIC_KEY_KEY, publicKey );
		
		// stopService runs first so a repeated init drops the previous binding before creating a
		// new connection.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				stopService();
				_serviceConn = new ServiceConnection()
				{
					public void onServiceConnected( ComponentName name, IBinder boundService )
					{
						Log.i( "Prime31", "service onServiceConnected" );
						
						// grab our service
						_billingService = ( (BillingService.LocalBinder)boundService ).getService();
						
						// Important: Create handler for later use (UI execution from other context)!
						_handler = new Handler();
						_purchaseObserver = new BillingPurchaseObserver( _handler );
						ResponseHandler.register( _purchaseObserver );
						
						// This runs before _serviceIsRunning is set. On the UI thread
						// runOnUiThread executes at once, so a "0" result is persisted and then
						// replayed by the call below.
						startCheckBillingAvailableRequest();
						
						// Must be set before the replay, otherwise the resent messages would just
						// be persisted again.
						_serviceIsRunning = true;
						
						// check for transactions to replay and replay them
						unpersistAndResendTransactions();
					}
				
					// This is called when the connection with the service has been unexpectedly disconnected -- that is,
					// its process crashed.
					public void onServiceDisconnected( ComponentName name )
			        {
						Log.i( "Prime31", "service DISconnected" );
						// _serviceIsRunning stays true here, so later messages still go straight
						// to UnitySendMessage.
						_billingService = null;
			        }
				};
				
				Intent intent = new Intent( getActivity(), BillingService.class );
				getActivity().bindService( intent, _serviceConn, Context.BIND_AUTO_CREATE );
			}
		} );
	}
	
	
	public void startCheckBillingAvailableRequest()
	{
        if( _billingService == null )
        {
        	UnitySendMessage( "IABAndroidManager", "transactionRestoreFailedEvent", "attempted to call startCheckBillingAvailable with a null billingService" );
        }
        else
        {
	        getActivity().runOnUiThread( new Runnable()
	        {
	        	public void run()
	        	{
	        		// A true result sends nothing here; onBillingSupported in the observer is the
	        		// path that reports either value.
	        		if( !_billingService.checkBillingSupported() )
	        			UnitySendMessage( "IABAndroidManager", "billingSupported", "0" );
	        	}
	        } );
        }
	}
	
	
	public String getPublicKey()
	{
		// Passing false keeps the stored key in place.
		return unpersist( kPUBLIC_KEY_KEY, false );
	}
	
	
	public void restoreTransactions()
	{
        if( _billingService == null )
        {
        	UnitySendMessage( "IABAndroidManager", "transactionRestoreFailedEvent", "attempted to call restoreTransactions with a null billingService" );
        }
        else
        {
	        getActivity().runOnUiThread( new Runnable()
	        {
	        	public void run()
	        	{
	        		_billingService.restoreTransactions();
	        	}
	        } );
        }
	}
	
	
	public void stopService()
	{
		// The service-side unbind runs before the context binding is released; resetting the flag
		// afterwards makes later messages queue until the next connection.
		if( _billingService != null )
		{
			Log.i( "Prime31", "unbinding actual service" );
			_billingService.unbind();
			_billingService = null;
		}
		if( _serviceConn != null )
		{
			Log.i( "Prime31", "unbinding service from current context" );
			
			getActivity().unbindService( _serviceConn );
			_serviceConn = null;
		}
		
		_serviceIsRunning = false;
	}
	
	
	public void purchaseProduct( final String productId )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// The null check runs inside the Runnable, so it sees the service state at run
				// time rather than at call time.
				if( _billingService == null )
					UnitySendMessage( "IABAndroidManager", "purchaseFailed", productId );
				else
					_billingService.requestPurchase( productId, null );
			}
		} );
	}
	
	
	/**
	 * One queued game message with target object, method and payload, stored as JSON under the
	 * keys "go", "m" and "p".
	 */
	public class UnityMessage
	{
		public String go;
		public String m;
		public String p;
		
		public UnityMessage( String go, String m, String p )
		{
			this.go = go;
			this.m = m;
			this.p = p;
		}
		
		public UnityMessage( JSONObject j )
		{
			try
			{
				// getString throws on a missing key, so only the fields before it are set; a
				// stored object lacking "m" gives go set while m and p stay null.
				this.go = j.getString( "go" );
				this.m = j.getString( "m" );
				this.p = j.getString( "p" );
			}
			catch( JSONException e )
			{
				Log.i( "Prime31", "error rehydrating message: " + e.getMessage() );
			}
		}
		
		public UnityMessage()
		{
		}
		
		public JSONObject toJSON()
		{
			JSONObject j = new JSONObject();
			try
			{
				// With org.json, putting a null value removes that key, so a null field is left
				// out of the object.
				j.put( "go", go );
				j.put( "m", m );
				j.put( "p", p );
			}
			catch( JSONException e )
			{
				Log.i( "Prime31", "error creating JSONObject: " + e.getMessage() );
			}
			return j;
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Persistence stuff
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void persist( String key, String value )
	{
		try
		{
			// Any exception here, including one from a null activity, is only logged, and the
			// value is then not stored.
			SharedPreferences prefs = new SecretPrefs( getActivity(), getActivity().getSharedPreferences( "P31Prefs", Context.MODE_PRIVATE ) );
			String fixedValue = BasicCrypto.encrypt( new String( SEED_BYTES ), value );
			
			// commit writes synchronously before returning.
			prefs.edit().putString( key, fixedValue ).commit();
	    }
	    catch( Exception e )
	    {
	    	Log.i( "Prime31", "error in persist: " + e.getMessage() );
	    }
    }
	
	
	// appends the message to the list of persisted transactions so it can be replayed later
	public void persistTransaction( String go, String m, String p )
	{
		JSONArray jsonArray = null;
		UnityMessage message = new UnityMessage( go, m, p );
		
		// The existing list is read without deleting it, and the whole array is rewritten; a
		// stored [A] plus a new B becomes [A, B].
		String json = unpersist( kLAST_TRANSACTION_KEY, false );
		try
		{
			// either make a new JSONArray for a first message or rebuild an existing one
			if( json != null )
				jsonArray = new JSONArray( json );
			else
				jsonArray = new JSONArray();
			
			jsonArray.put( message.toJSON() );
		}
		catch( JSONException e )
		{
			Log.i( "Prime31", "error attempting to persist transaction: " + e.getMessage() );
			// Stored text that fails to parse is discarded, and the list restarts with only the
			// new message.
			jsonArray = new JSONArray().put( message.toJSON() );
		}
		
		persist( kLAST_TRANSACTION_KEY, jsonArray.toString() );
		Log.i( "Prime31", "persisted " + jsonArray.length() + " transactions" );
	}
	
	
	public String unpersist( String key, boolean deleteKeyAfterFetching )
	{
		SharedPreferences prefs = new SecretPrefs( getActivity(), getActivity().getSharedPreferences( "P31Prefs", Context.MODE_PRIVATE ) );
        String val = prefs.getString( key, null );
        // Removal happens before decryption, so a value that fails to decrypt is still deleted.
        if( deleteKeyAfterFetching )
        	prefs.edit().remove( key ).commit();
        
        try
        {
	        if( val == null )
	        	return val;
	        
	        // If decryption throws, the still-encrypted stored text is returned instead.
	        return BasicCrypto.decrypt( new String( SEED_BYTES ), val );
        }
        catch( Exception e )
        {
        	Log.i( "Prime31", "error in unpersist: " + e.getMessage() );
        }
        
        return val;
	}
	
	
	public void unpersistAndResendTransactions()
	{
		// The key is deleted up front; if the service flag is false during replay, each message is
		// persisted again into a fresh list.
		String json = unpersist( kLAST_TRANSACTION_KEY, true );
		if( json == null )
			return;
		
		try
		{
			// A JSON error stops the loop, so entries after the failing one are dropped because
			// the key is already gone, while earlier ones have already been sent.
			JSONArray jsonArray = new JSONArray( json );
			for( int i = 0; i < jsonArray.length(); i++ )
			{
				Log.i( "Prime31", "reydrating message and resending" );
				JSONObject j = jsonArray.getJSONObject( i );
				UnityMessage m = new UnityMessage( j );
			
				UnitySendMessage( m.go, m.m, m.p );
			}
		}
		catch( JSONException e )
		{
			Log.i( "Prime31", "error attempting to resend transactions: " + e.getMessage() );
		}
	}
	
	
	/**
	 * Turns billing callbacks into messages for "IABAndroidManager"; it is built inside
	 * onServiceConnected with the main-thread Handler.
	 */
	private class BillingPurchaseObserver extends PurchaseObserver
	{
        public BillingPurchaseObserver( Handler handler )
        {
            // Takes whichever activity getActivity returns at construction time.
            super( IABPlugin.this.getActivity(), handler );
        }
        
        
        @Override
        public void onBillingSupported( boolean supported )
        {
        	UnitySendMessage( "IABAndroidManager", "billingSupported", supported ? "1" : "0" );
            Log.i( "Prime31", "billing supported: " + supported );
        }
        

        @Override
        public void onPurchaseSignatureVerified( String signedData, String signature )
        {
        	// The payload joins both parts with "~~~", for example "data~~~sig"; a null part
        	// appears as the text "null".
        	String returnedData = "" + signedData + "~~~" + signature;
        	UnitySendMessage( "IABAndroidManager", "purchaseSignatureVerified", returnedData );
        }


        @Override
        public void onPurchaseStateChange( PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload )
        {
        	Log.i( "Prime31", "onPurchaseStateChange with itemId: " + itemId + ", purchaseState: " + purchaseState );
        	
        	// PURCHASED maps to purchaseSucceeded, CANCELED to purchaseCancelled and REFUNDED to
        	// purchaseRefunded; any other state is only logged.
        	if( purchaseState == PurchaseState.PURCHASED )
        	{
        		UnitySendMessage( "IABAndroidManager", "purchaseSucceeded", itemId );
        	}
            else if( purchaseState == PurchaseState.CANCELED )
            {
            	UnitySendMessage( "IABAndroidManager", "purchaseCancelled", itemId );
            }
            // REFUNDED is canceling out the PURCHASED state
            else if( purchaseState == PurchaseState.REFUNDED )
            {
            	UnitySendMessage( "IABAndroidManager", "purchaseRefunded", itemId );
            }
            else
            {
            	Log.i( "Prime31", "unknown purchase state: " + purchaseState );
            }
        }


        @Override
        public void onRequestPurchaseResponse( RequestPurchase request, ResponseCode responseCode )
        {
        	Log.i( "Prime31", request.mProductId + ": " + responseCode );
        	// RESULT_OK sends nothing to the game side; only user cancellation and the other codes
        	// are reported from this callback.
        	if( responseCode == ResponseCode.RESULT_OK )
        	{
        		Log.i( "Prime31", "purchase was successfully sent to server" );
        	}
        	else if( responseCode == ResponseCode.RESULT_USER_CANCELED )
        	{
        		UnitySendMessage( "IABAndroidManager", "purchaseCancelled", request.mProductId );
        		Log.i( "Prime31", "user canceled purchase" );
        	}
        	else
        	{
        		UnitySendMessage( "IABAndroidManager", "purchaseFailed", request.mProductId );
        		Log.i( "Prime31", "purchase failed with responseCode: " + responseCode );
        	}
        }

        
        @Override
        public void onRestoreTransactionsResponse( RestoreTransactions request, ResponseCode responseCode )
        {
        	if( responseCode == ResponseCode.RESULT_OK )
        	{
        		// Success carries an empty payload, while failure sends the response code's string
        		// form.
        		UnitySendMessage( "IABAndroidManager", "transactionsRestored", "" );
        		Log.d( "Prime31", "completed RestoreTransactions request" );
        	}
        	else
        	{
        		UnitySendMessage( "IABAndroidManager", "transactionRestoreFailed", responseCode.toString() );
                Log.d( "Prime31", "RestoreTransactions error: " + responseCode );
        	}
        }
    }
}
