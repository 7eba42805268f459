/*
 * Sets up what a Unity game supplies to the plug-in, a current Activity and binders for the two
 * bind Intents, and runs the plug-in once as a game would; IABPluginTest reuses host and idle.
 */
package com.ixsafen;

import static com.ixsafen.billing.IABConstants.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.ixsafen.billing.BillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the plug-in as a Unity game would: mvn test -Dtest=UnityHostExample [-Dproducts=a,b] [-Dkey=...]
 */
@RunWith( RobolectricTestRunner.class )
public class UnityHostExample
{
	// The host's part: the game's Activity, and the binders for the plug-in's and the store's bind Intents
	static MarketBillingService host() throws Exception
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
		UnityPlayer.messages.clear();
		MarketBillingService store = new MarketBillingService( activity );
		ShadowApplication system = shadowOf( activity.getApplication() );
		// Binding the plug-in's own Intent yields the LocalBinder of a BillingService that
		// Robolectric has already created, so its receiver is registered.
		system.setComponentNameAndServiceForBindServiceForIntent( new Intent( activity, BillingService.class ),
			new ComponentName( activity, BillingService.class ), Robolectric.setupService( BillingService.class ).onBind( null ) );
		// This Intent must carry the same action and package as BillingService's bind Intent, or
		// the store binder is not found.
		system.setComponentNameAndServiceForBindServiceForIntent( new Intent( MARKET_BILLING_SERVICE_ACTION ).setPackage( MARKET_PACKAGE ),
			new ComponentName( MARKET_PACKAGE, "MarketBillingService" ), store );
		return store;
	}
	
	
	static void idle()
	{
		// Broadcasts and posted callbacks run only when this drains the main looper.
		shadowOf( Looper.getMainLooper() ).idle();
	}
	
	
	@Test
	public void run() throws Exception
	{
		MarketBillingService store = host();
		IABPlugin plugin = IABPlugin.instance();
		plugin.init( System.getProperty( "key", store.publicKey() ) );
		idle();
		// -Dproducts=a,b buys a, then b, idling after each so that every purchase's answers arrive
		// before the next purchase starts.
		for( String productId : System.getProperty( "products", "sword" ).split( "," ) )
		{
			plugin.purchaseProduct( productId );
			idle();
		}
		plugin.restoreTransactions();
		idle();
		System.out.println( "getPublicKey: " + plugin.getPublicKey() );
		plugin.stopService();
		idle();
	}
}
