/*
 * Runs the store's billing protocol and hands its answers to PurchaseObserver callbacks through
 * ResponseHandler. While the store's service is unbound, requests queue behind one bind, and
 * onServiceConnected sends them in order. A synchronous reply either ends a request or files it by
 * request id until the RESPONSE_CODE broadcast reaches the receiver registered in onCreate. Signed
 * purchase data also comes by broadcast, and it must match IABPlugin's public key and a nonce
 * issued here before it is reported and confirmed.
 */
package com.ixsafen.billing;

import static com.ixsafen.billing.IABConstants.*;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.ixsafen.IABPlugin;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends requests to the store's billing service, and receives the store's broadcasts while it lives.
 */
public class BillingService extends Service implements ServiceConnection
{
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Null until onServiceConnected, and null again after a disconnect, a RemoteException or
	 * unbind; runRequest queues requests while it is null.
	 */
	private IMarketBillingService mService;
	// made before the store's service connected; sent when it does
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<>();
	// sent, waiting for their RESPONSE_CODE broadcast, by request id
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<>();
	/**
	 * Each nonce is removed when its signed data is accepted, so the same signed data is accepted
	 * at most once; a repeat fails as an unknown nonce.
	 */
	private final HashSet<Long> mKnownNonces = new HashSet<>();
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( ACTION_RESPONSE_CODE.equals( action ) )
			{
				// The request is removed, so it is answered only once; the default -1 never
				// matches, because send files only ids of 0 or more.
				BillingRequest request = mSentRequests.remove( intent.getLongExtra( INAPP_REQUEST_ID, -1 ) );
				if( request != null )
					request.responseCodeReceived( ResponseCode.valueOf( intent.getIntExtra( INAPP_RESPONSE_CODE, -1 ) ) );
			}
			else if( ACTION_NOTIFY.equals( action ) )
				new BillingRequest( GET_PURCHASE_INFORMATION, intent.getStringExtra( NOTIFICATION_ID ) ).runRequest();
			else if( ACTION_PURCHASE_STATE_CHANGED.equals( action ) )
				purchaseStateChanged( intent.getStringExtra( INAPP_SIGNED_DATA ), intent.getStringExtra( INAPP_SIGNATURE ) );
		}
	};
	
	
	public class LocalBinder extends Binder
	{
		public BillingService getService()
		{
			return BillingService.this;
		}
	}
	
	
	/**
	 * replyReceived runs on an OK reply that has a request id, and responseCodeReceived runs once
	 * with the final code. Both do nothing here, so a plain request, such as one for
	 * notifications, drops its outcome.
	 */
	class BillingRequest
	{
		final Bundle mRequest = new Bundle();
		
		BillingRequest( String method, String... notifyIds )
		{
			mRequest.putString( BILLING_REQUEST_METHOD, method );
			mRequest.putInt( BILLING_REQUEST_API_VERSION, 1 );
			mRequest.putString( BILLING_REQUEST_PACKAGE_NAME, getPackageName() );
			if( notifyIds.length > 0 )
				mRequest.putStringArray( BILLING_REQUEST_NOTIFY_IDS, notifyIds );
			// the store signs the nonce into its answer to these
			if( method.equals( GET_PURCHASE_INFORMATION ) || method.equals( RESTORE_TRANSACTIONS ) )
			{
				long nonce = RANDOM.nextLong();
				mKnownNonces.add( nonce );
				mRequest.putLong( BILLING_REQUEST_NONCE, nonce );
			}
		}
		
		// false when the store's service cannot be bound
		boolean runRequest()
		{
			// True when the request is sent or queued, not when the store accepts it. Only the
			// first queued request binds: two calls before connecting give one bindService and a
			// queue of two. A failed bind queues nothing.
			if( mService != null )
				return send();
			if( mPendingRequests.isEmpty() && !bindService( new Intent( MARKET_BILLING_SERVICE_ACTION ).setPackage( MARKET_PACKAGE ), BillingService.this, Context.BIND_AUTO_CREATE ) )
				return false;
			mPendingRequests.add( this );
			return true;
		}
		
		boolean send()
		{
			try
			{
				Bundle reply = mService.sendBillingRequest( mRequest );
				ResponseCode responseCode = ResponseCode.valueOf( reply.getInt( BILLING_RESPONSE_RESPONSE_CODE, -1 ) );
				long requestId = reply.getLong( BILLING_RESPONSE_REQUEST_ID, -1 );
				// without a request id, or with an error, the reply is the whole answer
				if( responseCode != ResponseCode.RESULT_OK || requestId < 0 )
					responseCodeReceived( responseCode );
				else
				{
					// The request is filed before any RESPONSE_CODE broadcast is handled, because
					// the receiver finds it only by this id; for example, a purchase with id 1
					// waits for the broadcast that carries 1.
					mSentRequests.put( requestId, this );
					replyReceived( reply );
				}
				return true;
			}
			catch( RemoteException e )
			{
				Log.i( "IABPlugin", "billing request failed: " + e.getMessage() );
				// The request is dropped, and the next runRequest binds again.
				mService = null;
				return false;
			}
		}
		
		void replyReceived( Bundle reply )
		{
		}
		
		void responseCodeReceived( ResponseCode responseCode )
		{
		}
	}
	
	
	public class RequestPurchase extends BillingRequest
	{
		public final String mProductId;
		
		RequestPurchase( String productId, String developerPayload )
		{
			super( REQUEST_PURCHASE );
			mProductId = productId;
			mRequest.putString( BILLING_REQUEST_ITEM_ID, productId );
			mRequest.putString( BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload );
		}
		
		@Override
		void replyReceived( Bundle reply )
		{
			PendingIntent checkout = reply.getParcelable( BILLING_RESPONSE_PURCHASE_INTENT );
			ResponseHandler.post( observer -> observer.startBuyPageActivity( checkout ) );
		}
		
		@Override
		void responseCodeReceived( ResponseCode responseCode )
		{
			ResponseHandler.post( observer -> observer.onRequestPurchaseResponse( this, responseCode ) );
		}
	}
	
	
	public class RestoreTransactions extends BillingRequest
	{
		RestoreTransactions()
		{
			super( RESTORE_TRANSACTIONS );
		}
		
		@Override
		void responseCodeReceived( ResponseCode responseCode )
		{
			ResponseHandler.post( observer -> observer.onRestoreTransactionsResponse( this, responseCode ) );
		}
	}
	
	
	/**
	 * Answers arrive only while the service lives; the receiver is exported because the broadcasts
	 * come from the store's package.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		IntentFilter filter = new IntentFilter( ACTION_RESPONSE_CODE );
		filter.addAction( ACTION_NOTIFY );
		filter.addAction( ACTION_PURCHASE_STATE_CHANGED );
		registerReceiver( mReceiver, filter, Context.RECEIVER_EXPORTED );
	}
	
	
	@Override
	public void onDestroy()
	{
		unregisterReceiver( mReceiver );
		super.onDestroy();
	}
	
	
	@Override
	public IBinder onBind( Intent intent )
	{
		return new LocalBinder();
	}
	
	
	public void onServiceConnected( ComponentName name, IBinder service )
	{
		mService = IMarketBillingService.Stub.asInterface( service );
		// The null check stops the loop when a send's RemoteException clears mService, and the
		// remaining requests stay queued.
		while( mService != null && !mPendingRequests.isEmpty() )
			mPendingRequests.remove().send();
	}
	
	
	public void onServiceDisconnected( ComponentName name )
	{
		mService = null;
	}
	
	
	/**
	 * The reply to CHECK_BILLING_SUPPORTED has no request id, so send reports it at once; false
	 * means the request was neither sent nor queued, and no callback follows.
	 */
	public boolean checkBillingSupported()
	{
		return new BillingRequest( CHECK_BILLING_SUPPORTED )
		{
			@Override
			void responseCodeReceived( ResponseCode responseCode )
			{
				ResponseHandler.post( observer -> observer.onBillingSupported( responseCode == ResponseCode.RESULT_OK ) );
			}
		}.runRequest();
	}
	
	
	public boolean requestPurchase( String productId, String developerPayload )
	{
		return new RequestPurchase( productId, developerPayload ).runRequest();
	}
	
	
	public boolean restoreTransactions()
	{
		return new RestoreTransactions().runRequest();
	}
	
	
	public void unbind()
	{
		if( mService != null )
			unbindService( this );
		mService = null;
	}
	
	
	// verifies the store's signed data, reports each order and confirms their notifications
	private void purchaseStateChanged( String signedData, String signature )
	{
		// The signature is checked before the nonce, because checking the nonce uses it up; any
		// failure, such as a missing field, drops the rest of the message in the catch.
		try
		{
			Signature verifier = Signature.getInstance( "SHA1withRSA" );
			byte[] key = Base64.decode( IABPlugin.instance().getPublicKey(), Base64.DEFAULT );
			verifier.initVerify( KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( key ) ) );
			verifier.update( signedData.getBytes( "UTF-8" ) );
			if( !verifier.verify( Base64.decode( signature, Base64.DEFAULT ) ) )
				throw new SecurityException( "signature does not verify" );
			
			JSONObject data = new JSONObject( signedData );
			if( !mKnownNonces.remove( data.getLong( "nonce" ) ) )
				throw new SecurityException( "unknown nonce" );
			
			ResponseHandler.post( observer -> observer.onPurchaseSignatureVerified( signedData, signature ) );
			JSONArray orders = data.getJSONArray( "orders" );
			ArrayList<String> notifyIds = new ArrayList<>();
			for( int i = 0; i < orders.length(); i++ )
			{
				JSONObject order = orders.getJSONObject( i );
				// An absent or unknown purchaseState gives a null PurchaseState; quantity is
				// always 1, and developerPayload is null when absent.
				ResponseHandler.post( observer -> observer.onPurchaseStateChange( PurchaseState.valueOf( order.optInt( "purchaseState", -1 ) ),
					order.optString( "productId" ), 1, order.optLong( "purchaseTime" ), order.optString( "developerPayload", null ) ) );
				if( order.has( "notificationId" ) )
					notifyIds.add( order.getString( "notificationId" ) );
			}
			// One CONFIRM_NOTIFICATIONS carries all the ids; it has no nonce, and nothing reads
			// its answer.
			if( !notifyIds.isEmpty() )
				new BillingRequest( CONFIRM_NOTIFICATIONS, notifyIds.toArray( new String[0] ) ).runRequest();
		}
		catch( Exception e )
		{
			// Callbacks posted before the failure stay posted, and no notification is confirmed.
			Log.i( "IABPlugin", "purchase data dropped: " + e );
		}
	}
}
