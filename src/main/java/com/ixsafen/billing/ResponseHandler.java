/*
 * Keeps the one registered PurchaseObserver and posts each answer to its Handler; when none is
 * registered, answers are logged and dropped.
 */
package com.ixsafen.billing;

import android.util.Log;

import java.util.function.Consumer;

/**
 * Hands BillingService's answers to the latest registered PurchaseObserver, on that observer's Handler.
 */
public class ResponseHandler
{
	private static PurchaseObserver sPurchaseObserver;
	
	
	public static synchronized void register( PurchaseObserver observer )
	{
		sPurchaseObserver = observer;
	}
	
	
	static synchronized void post( Consumer<PurchaseObserver> answer )
	{
		// The observer captured here gets the answer even if another one registers later.
		PurchaseObserver observer = sPurchaseObserver;
		if( observer == null )
			Log.i( "IABPlugin", "no PurchaseObserver registered: answer dropped" );
		else
			observer.mHandler.post( () -> answer.accept( observer ) );
	}
}
