package com.ralderix.bluedriver;

public final class R 
{
	private R() {}
   
	public static final class xml
	{
		private xml(){}
		
		public static int bluedriver_paths = 0x7f120000;
	}
}
