/*
 * Returns localized message text, falling back to the caller's default. On the first call it picks
 * the "depengRB" bundle for the default locale, or no bundle for English or when loading fails.
 * That choice is cached for all later calls.
 */
package com.hp.ov.activator.depengNLS;

import java.util.Locale;
import java.util.ResourceBundle;

public class MsgHandler
{

	public static String getString(String aKey, String aDefault)
	{
		if( !initialized )
		{
			Locale l = Locale.getDefault();
			if( l.getLanguage().equals("en") )
			{
			  rb = null;
			} 
			else
			{
				try
				{
					rb = ResourceBundle.getBundle("depengRB", l);
				}
				catch( Exception e )
				{
					rb = null;
				}
			}
			initialized = true;
		}
		
		// With no bundle, every key resolves to its default, so English output is always the
		// default text passed in.
		if ( rb == null )
		{
			return aDefault;
		}
		
		String temp = aDefault;
		try
		{
			temp = rb.getString( aKey );
		}
		catch( Exception e )
		{
			// missing key: keep the default text
		}
		return temp;
	}
	
	private static ResourceBundle rb = null;
	private static boolean initialized = false;
}
