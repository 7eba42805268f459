// Stand-in for the store app's billing service: it answers through broadcasts on the Context it is given,
// signs orders with its own key, and answers unpaid (the buyer cancels) unless a test sets paid.
package com.android.vending.billing;

import static com.ixsafen.billing.IABConstants.*;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub
{
	// set by tests alone
	public boolean paid;
	private final Context mContext;
	private final KeyPair mKeys = KeyPairGenerator.getInstance( "RSA" ).generateKeyPair();
	private final JSONArray mOrders = new JSONArray();
	private long mLastRequestId;
	
	
	public MarketBillingService( Context context ) throws Exception
	{
		mContext = context;
	}
	
	
	// Base64 X.509, as init takes it
	public String publicKey()
	{
		return Base64.encodeToString( mKeys.getPublic().getEncoded(), Base64.NO_WRAP );
	}
	
	
	@Override
	public Bundle sendBillingRequest( Bundle request )
	{
		String method = request.getString( BILLING_REQUEST_METHOD );
		String itemId = request.getString( BILLING_REQUEST_ITEM_ID );
		Bundle reply = new Bundle();
		boolean purchase = REQUEST_PURCHASE.equals( method );
		reply.putInt( BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_OK.ordinal() );
		if( CHECK_BILLING_SUPPORTED.equals( method ) )
			return reply;
		// Only an empty item id is refused here, unlike the store, which answers
		// RESULT_ITEM_UNAVAILABLE for any id not listed for the app.
		if( purchase && itemId.isEmpty() )
		{
			reply.putInt( BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_ITEM_UNAVAILABLE.ordinal() );
			return reply;
		}
		
		long requestId = ++mLastRequestId;
		reply.putLong( BILLING_RESPONSE_REQUEST_ID, requestId );
		// The buyer's choice is fixed here by paid and sent at once, unlike the store, whose
		// answer waits on the checkout screen.
		ResponseCode responseCode = purchase && !paid ? ResponseCode.RESULT_USER_CANCELED : ResponseCode.RESULT_OK;
		try
		{
			if( purchase )
			{
				// the store's checkout screen
				reply.putParcelable( BILLING_RESPONSE_PURCHASE_INTENT, PendingIntent.getActivity( mContext, 0, new Intent( "checkout" ), PendingIntent.FLAG_IMMUTABLE ) );
				if( paid )
					mOrders.put( new JSONObject().put( "notificationId", "n" + requestId ).put( "productId", itemId )
						.put( "purchaseTime", System.currentTimeMillis() ).put( "purchaseState", PurchaseState.PURCHASED.ordinal() ) );
			}
			else if( request.containsKey( BILLING_REQUEST_NONCE ) )
			{
				// GET_PURCHASE_INFORMATION: the asked notifications' orders; RESTORE_TRANSACTIONS: all of them
				String[] ids = request.getStringArray( BILLING_REQUEST_NOTIFY_IDS );
				JSONArray orders = new JSONArray();
				for( int i = 0; i < mOrders.length(); i++ )
					if( ids == null || Arrays.asList( ids ).contains( mOrders.getJSONObject( i ).getString( "notificationId" ) ) )
						orders.put( mOrders.getJSONObject( i ) );
				String signedData = new JSONObject().put( "nonce", request.getLong( BILLING_REQUEST_NONCE ) ).put( "orders", orders ).toString();
				Signature signer = Signature.getInstance( "SHA1withRSA" );
				signer.initSign( mKeys.getPrivate() );
				signer.update( signedData.getBytes( "UTF-8" ) );
				mContext.sendBroadcast( new Intent( ACTION_PURCHASE_STATE_CHANGED ).putExtra( INAPP_SIGNED_DATA, signedData )
					.putExtra( INAPP_SIGNATURE, Base64.encodeToString( signer.sign(), Base64.NO_WRAP ) ) );
			}
		}
		catch( Exception e )
		{
			throw new IllegalStateException( e );
		}
		mContext.sendBroadcast( new Intent( ACTION_RESPONSE_CODE ).putExtra( INAPP_REQUEST_ID, requestId ).putExtra( INAPP_RESPONSE_CODE, responseCode.ordinal() ) );
		if( purchase && paid )
			mContext.sendBroadcast( new Intent( ACTION_NOTIFY ).putExtra( NOTIFICATION_ID, "n" + requestId ) );
		return reply;
	}
}
