/*
 * Drives IABPlugin against a MarketBillingService under Robolectric and checks the messages it
 * sends to the game through UnityPlayer. Each test gets a fresh host and cleared messages from
 * UnityHostExample.host, runs the main looper after each call so that broadcasts and posted
 * callbacks are delivered, and stops the service afterwards.
 */
package com.ixsafen;

import static com.ixsafen.UnityHostExample.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;
import com.ixsafen.billing.IABConstants;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class IABPluginTest
{
	private final List<String> messages = UnityPlayer.messages;
	private MarketBillingService store;
	private IABPlugin plugin;
	
	
	@Before
	public void start() throws Exception
	{
		store = UnityHostExample.host();
		plugin = IABPlugin.instance();
	}
	
	
	@After
	public void stop()
	{
		plugin.stopService();
	}
	
	
	private void init( String key )
	{
		plugin.init( key );
		idle();
	}
	
	
	private void purchase( String productId )
	{
		plugin.purchaseProduct( productId );
		idle();
	}
	
	
	@Test
	public void initReportsBillingSupported()
	{
		init( store.publicKey() );
		// The check reply is RESULT_OK with no request id, so send reports it at once through
		// onBillingSupported(true).
		assertEquals( "[billingSupported 1]", messages.toString() );
	}
	
	
	@Test
	public void getPublicKeyReadsBackTheEncryptedKey()
	{
		init( "K" );
		assertEquals( "K", plugin.getPublicKey() );
		String stored = UnityPlayer.currentActivity.getSharedPreferences( "P31Prefs", Context.MODE_PRIVATE ).getAll().toString();
		assertFalse( stored, stored.contains( "=K" ) );
	}
	
	
	@Test
	public void unpaidPurchaseStartsCheckoutAndIsCancelled()
	{
		init( store.publicKey() );
		purchase( "sword" );
		assertNotNull( shadowOf( UnityPlayer.currentActivity ).getNextStartedActivityForResult() );
		// The unpaid purchase gets a checkout intent, which is started from the Activity, followed
		// by a RESULT_USER_CANCELED broadcast; index 0 holds the billingSupported message.
		assertEquals( "purchaseCancelled sword", messages.get( 1 ) );
	}
	
	
	@Test
	public void stopServiceKeepsMessagesUntilTheNextInit()
	{
		init( store.publicKey() );
		plugin.stopService();
		plugin.persist( "P31LASTTRANSACTIONKEY", "corrupt" );
		plugin.restoreTransactions();
		plugin.purchaseProduct( "sword" );
		// After stopService, the two calls have added no message yet; only the billingSupported
		// one is present.
		assertEquals( 1, messages.size() );
		init( store.publicKey() );
		assertEquals( "transactionRestoreFailedEvent attempted to call restoreTransactions with a null billingService", messages.get( 1 ) );
		assertEquals( "purchaseFailed sword", messages.get( 2 ) );
	}
	
	
	@Test
	public void unreachableStoreReportsBillingUnsupported()
	{
		// Makes bindService fail, so the check request is neither sent nor queued.
		shadowOf( UnityPlayer.currentActivity.getApplication() ).declareActionUnbindable( IABConstants.MARKET_BILLING_SERVICE_ACTION );
		init( store.publicKey() );
		assertEquals( "[billingSupported 0]", messages.toString() );
	}
	
	
	@Test
	public void paidPurchaseIsVerifiedSucceedsAndIsRestored()
	{
		store.paid = true;
		init( store.publicKey() );
		purchase( "sword" );
		plugin.restoreTransactions();
		idle();
		// bought, then restored: each verified, then reported
		String sent = String.join( "\n", messages ), verifiedAndSucceeded = "purchaseSignatureVerified \\{.*\"sword\".*~~~.+\npurchaseSucceeded sword\n";
		// The check takes no request id, so the purchase gets id 1 and notification n1. Its signed
		// order is reported once on notify and again when restore signs all orders, before the
		// restore's RESPONSE_CODE arrives.
		assertTrue( sent, sent.matches( "billingSupported 1\n(" + verifiedAndSucceeded + "){2}transactionsRestored " ) );
	}
	
	
	@Test
	public void dataSignedByAnotherKeyIsDropped() throws Exception
	{
		store.paid = true;
		// A new MarketBillingService has its own key pair, so the store's signature fails to
		// verify and nothing after billingSupported is reported.
		init( new MarketBillingService( UnityPlayer.currentActivity ).publicKey() );
		purchase( "sword" );
		assertEquals( "[billingSupported 1]", messages.toString() );
	}
	
	
	@Test
	public void emptyProductIdFails()
	{
		init( store.publicKey() );
		purchase( "" );
		// An empty id is answered with RESULT_ITEM_UNAVAILABLE and no request id, so send reports
		// it straight away.
		assertEquals( "purchaseFailed ", messages.get( 1 ) );
	}
}
