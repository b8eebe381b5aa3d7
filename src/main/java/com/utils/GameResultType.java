/*
 * Holds one process-wide activity result type, starting as nomalType, which callers read and
 * change through static accessors.
 */
package com.utils;

public class GameResultType {
	
	public enum ActivityResultType
	{
		nomalType,
		facebookType,
        payType
	}
	
	private static ActivityResultType mResultType = ActivityResultType.nomalType;
	
	
	public static ActivityResultType getResultType() {
		return mResultType;
	}


	public static void setResultType(ActivityResultType mResultType) {
		GameResultType.mResultType = mResultType;
	}


}
