// Stand-in for the container's time-out.
package org.xeril.util;

public class TimeOutException extends Exception
{
}
