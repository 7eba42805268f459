/*
 * Base for the game-side receiver of billing answers: ResponseHandler calls these methods on the
 * observer's Handler, so subclasses get every answer on that Handler's thread, and
 * startBuyPageActivity opens the store's checkout from the observer's Activity.
 */
package com.ixsafen.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.ixsafen.billing.BillingService.RequestPurchase;
import com.ixsafen.billing.BillingService.RestoreTransactions;
import com.ixsafen.billing.IABConstants.PurchaseState;
import com.ixsafen.billing.IABConstants.ResponseCode;

/**
 * Receives the store's answers: ResponseHandler runs each callback through the observer's Handler.
 */
public abstract class PurchaseObserver
{
	private final Activity mActivity;
	/**
	 * Package-private so that ResponseHandler can post each callback to it.
	 */
	final Handler mHandler;
	
	
	public PurchaseObserver( Activity activity, Handler handler )
	{
		mActivity = activity;
		mHandler = handler;
	}
	
	
	public abstract void onBillingSupported( boolean supported );
	
	public abstract void onPurchaseSignatureVerified( String signedData, String signature );
	
	/**
	 * purchaseState can be null for an unknown state, and BillingService always passes a quantity
	 * of 1.
	 */
	public abstract void onPurchaseStateChange( PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload );
	
	public abstract void onRequestPurchaseResponse( RequestPurchase request, ResponseCode responseCode );
	
	public abstract void onRestoreTransactionsResponse( RestoreTransactions request, ResponseCode responseCode );
	
	
	// starts the store's checkout screen from the Activity
	void startBuyPageActivity( PendingIntent pendingIntent )
	{
		try
		{
			// No fill-in Intent and no flag changes are passed; only SendIntentException is
			// caught.
			mActivity.startIntentSender( pendingIntent.getIntentSender(), null, 0, 0, 0 );
		}
		catch( IntentSender.SendIntentException e )
		{
			Log.i( "IABPlugin", "error starting the checkout: " + e.getMessage() );
		}
	}
}
