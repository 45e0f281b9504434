/*
 * Loads a text resource of big-endian 16-bit chars and records where each newline-terminated line
 * starts. It then reads key=value lines through a cursor made of currentLine and offset. findKey
 * moves the cursor to a matching line, getValue, getInt and getLine read from it, and nextLine
 * advances it.
 */
import java.io.DataInputStream;

public final class TextResource
{
	private int offset;
	private int[] lineOffsets;
	private int currentLine;
	private int lineCount;
	
	private char[] chars;
	
	public TextResource( String r, String t )
	{
		try
		{
			t = t.toUpperCase();
			
			chars = readChars( r );
			
			int l = chars.length;
			
			int i = 0;
			lineCount = 0;
			while( i < l )
			{
				if( '\n' == chars[ i++ ] )
					lineCount++;
			}
			
			if (CrazyTaxiMIDlet.debugMode)
				GameCanvas.assertTrue( lineCount > 0, "invalid pgt line num" );
			
			// The extra slot holds the position after the last newline, so lineOffsets[currentLine
			// + 1] marks the end of every counted line; text after the final newline is not a
			// line.
			lineOffsets = new int[ lineCount + 1 ];
			lineOffsets[ 0 ] = 0;
			
			i = 0;
			int j = 1;
			while( i < l )
			{
				if( '\n' == chars[ i++ ] )
					lineOffsets[ j++ ] = i;
			}
			
			if (CrazyTaxiMIDlet.debugMode){
				
				findKey("TYPE");
				GameCanvas.assertTrue( 0 == t.compareTo( getValue().toUpperCase()), "invalid pgt type" );
			}
				
		}
		catch( Exception ex )
		{
			if (CrazyTaxiMIDlet.debugMode)
				GameCanvas.assertTrue( false, "fail init pgt" + ex );
		}
	}

	public final String getValue()
	{
		int start = offset;
		int end = offset;
		while( '=' != chars[ start ] && '\n' != chars[ start ] )
			start++;
		
		if( '=' == chars[ start ] )
			end = start + 1;
		
		// The 2 dropped chars assume a two-char line ending: for the line A=12 plus CR LF at
		// offset 0, '=' is at 1, end is 2 and length is 6 - 2 - 2 = 2, giving 12. Without '=', end
		// stays at offset and the whole line is returned.
		return new String( chars, end, lineOffsets[ currentLine + 1 ] - end - 2 );
	}

	public final int getInt()
	{
		return Integer.parseInt( getValue() );
	}

	public final String getLine()
	{
		return new String( chars, offset, lineOffsets[ currentLine + 1 ] - offset - 2 );
	}
	
	/**
	 * Matches case-insensitively on the text before the first '='; lines without '=' are skipped,
	 * and a miss leaves the cursor unchanged.
	 */
	public final boolean findKey( String k )
	{
		int i = 0;
		boolean found = false;
		
		String kl;
		
		k = k.toUpperCase();
		while( i < lineCount && !found )
		{
			int j = lineOffsets[ i ];
			
			// scan the line up to '=' (or its end), then compare the key part
			while( '=' != chars[ j ] && '\n' != chars[ j ] )
				j++;
			
			if( '=' == chars[ j ] )
			{
				kl = new String( chars, lineOffsets[ i ], j - lineOffsets[ i ] );
				found = ( 0 == k.compareTo( kl.toUpperCase() ) );
			}
			
			i++;
		}
		
		if( found )
		{
			// The loop already incremented i past the matching line.
			currentLine = i - 1;
			offset = lineOffsets[ currentLine ];
		}
		
		return found;
	}
	
	public final boolean nextLine()
	{
		if( currentLine == lineCount - 1 )
			return false;
		
		offset = lineOffsets[ ++currentLine ];
		
		return true;
	}
	
	public static final char[] readChars( String r )
	{
		char[] tmpChars = null;
		try
		{
			DataInputStream ds = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream(r));
		
			int l = ds.readInt();

			if (CrazyTaxiMIDlet.debugMode)
				GameCanvas.assertTrue( l % 2 == 0 && l > 0 && l <= 65536, "invalid res " + r + " data size" );

			final int CHAR_BUF_SIZE = 256 * 2;
			int i = 0;
			final byte[] buffer = new byte[ CHAR_BUF_SIZE ];
			tmpChars = new char[ l / 2 ];

			// Reads whole 512-byte blocks, then the remainder: l = 1030 gives two blocks filling
			// chars 0-511 and 6 bytes filling chars 512-514.
			for( i = 0; i < l / CHAR_BUF_SIZE; i++ )
			{
				ds.readFully( buffer, 0, CHAR_BUF_SIZE );
				unpackChars( buffer, 0, tmpChars, i * CHAR_BUF_SIZE / 2, CHAR_BUF_SIZE / 2 );
			}

			if( l % CHAR_BUF_SIZE != 0 )
			{
				ds.readFully( buffer, 0, l % CHAR_BUF_SIZE );

				unpackChars( buffer, 0, tmpChars, i * CHAR_BUF_SIZE / 2, l % CHAR_BUF_SIZE / 2 );
			}

			ds.close();
		}
		catch( Exception e )
		{
			System.out.println( e.toString() );
			return null;
		}
		
		return tmpChars;
	}
	
	public static final void unpackChars( byte[] s, int j, char[] d, int i, int sz )
	{
		while( sz > 0 )
		{
			final int c0 = s[ j++ ];
			final int c1 = s[ j++ ] & 0xFF;
			// The sign of c0 only affects bits above 16, which the char cast drops.
			d[ i++ ] = ( char ) ( c0 << 8 | c1 );
			
			sz--;
		}
	}
	
	public static final int indexOfChar( String pool, char letter )
	{
		char[] tmpPool = pool.toCharArray();
		
		for( int i = 0; i < tmpPool.length; i++ )
		{
			if( letter == tmpPool[ i ] )
				return i;
		}
		
		if (CrazyTaxiMIDlet.debugMode)
			GameCanvas.assertTrue( false, "invalid char to getChId" );
		
		// A missing letter also yields 0, the same as a match at index 0.
		return 0;
	}
}
