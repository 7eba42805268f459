// Stand-in for Unity's player, which the Unity game provides at run time: it holds the game's Activity,
// and prints and keeps each message that the plug-in sends to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;
	// "method text" of each message, in order
	public static final List<String> messages = new ArrayList<String>();
	
	
	/**
	 * Unlike Unity, this only prints and records; no GameObject method runs.
	 */
	public static void UnitySendMessage( String go, String m, String p )
	{
		System.out.println( "UnitySendMessage: " + go + " " + m + " " + p );
		messages.add( m + " " + p );
	}
}
