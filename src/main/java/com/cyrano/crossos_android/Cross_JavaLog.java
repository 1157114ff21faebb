/*
 * Static logging calls whose bodies are empty, so nothing is written; DebugObject still calls
 * toString, which throws on a null object.
 */
package com.cyrano.crossos_android;

public class Cross_JavaLog {

	public static void Debug(String strTag, String strMessage)
	{
	}
	
	public static void Warn(String strTag, String strMessage)
	{
	}
	
	public static void Error(String strTag, String strMessage)
	{
	}
	
	public static void DebugObject(String strTag, Object o)
	{
		Debug(strTag, "Cross_JavaDebug on: " + o.toString());
	}
}
