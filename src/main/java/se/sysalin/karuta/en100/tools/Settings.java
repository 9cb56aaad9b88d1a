/*
 * Holds one compile-time constant, DEBUGGING, set to true.
 */
package se.sysalin.karuta.en100.tools;

public class Settings 
{
	public static final boolean DEBUGGING = true;
}
