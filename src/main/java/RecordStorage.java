/*
 * Stores byte arrays in RMS record stores, where a record is found by its byte length rather than
 * its id. Every method walks the ids below getNextRecordID, skips deleted or absent ids, and
 * matches on record size. Small int arrays are packed one byte per value.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage
{
	public static final byte[] loadRecord( String n, int l )
	{
		if (CrazyTaxiMIDlet.debugMode)
			GameCanvas.assertTrue( hasRecord( n, l ), "can not resume" );

		byte[] data = new byte[ l ];

		RecordStore rs = null;

		
		if (CrazyTaxiMIDlet.debugMode)
			GameCanvas.assertTrue( true, "load: no mem" );
		
		try
		{
			rs = RecordStore.openRecordStore( n, false );

			int nID = rs.getNextRecordID();
			int len = 0;
			int i = 0;

			// RMS ids start at 1, so id 0 and deleted ids throw InvalidRecordIDException and are
			// skipped.
			for( ; i < nID; i++ )
			{
				try
				{
					len = rs.getRecordSize( i );
					if( len == l ) 
					{
						rs.getRecord( i, data, 0 );
						break;
					}
						
				}
				catch( InvalidRecordIDException e ) {}
			}

			// Reaching nID means the loop never broke, so no record of length l exists and null is
			// returned.
			if ( i == nID )
				data = null;
 
			
		}
		catch ( RecordStoreException e )
		{
			if (CrazyTaxiMIDlet.debugMode)
				GameCanvas.assertTrue( false, "load rec fail" );
			
			data = null;
		}

		try
		{
			if( rs != null )
				rs.closeRecordStore();
		} catch( RecordStoreException e ){}

		return data;
	}

	public static final void saveRecord( String n, byte[] data )
	{
		RecordStore rs = null;

		int l = data.length;
		
		
		if (CrazyTaxiMIDlet.debugMode)
			GameCanvas.assertTrue( data != null, "save: no mem" );

		try
		{
			// A first save adds a record of this size; the loop below then overwrites each record
			// whose size equals the data length, including the one just added.
			if(!hasRecord( n, data.length ) )
			{
				rs = RecordStore.openRecordStore( n, true );
				rs.addRecord( data, 0, l );
			}
			else
			{
				rs = RecordStore.openRecordStore( n, false );
			}
			int nID = rs.getNextRecordID();

			int len = 0;
			for( int i = 0; i < nID; i++ )
			{
				try
				{
					len = rs.getRecordSize( i );
					if( len == l ){
						rs.setRecord( i, data, 0, l );						
					}

				}
				catch ( InvalidRecordIDException e )
				{
				}
			}

		}
		catch( RecordStoreException e )
		{
			if (CrazyTaxiMIDlet.debugMode)
				GameCanvas.assertTrue( false, "save rec fail" );
		}

		try
		{
			if( rs != null )
				rs.closeRecordStore();
		} catch( RecordStoreException e ){}
	}


	/**
	 * True once any record's size equals s; a store that cannot be opened gives false.
	 */
	public static final boolean hasRecord( String n, int s )
	{
		boolean r = false;

		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore( n, false );
			int nID = rs.getNextRecordID();

			int len = 0;
			for( int i = 0; i < nID && !r; i++ )
			{
				try
				{
					len = rs.getRecordSize( i );
					r = s == len;
				}
				catch ( InvalidRecordIDException e )
				{
				}
				catch ( RecordStoreException e )
				{
				}

			}
		}
		catch( RecordStoreException e ) {}

		try
		{
			if( rs != null )
				rs.closeRecordStore();
		} catch( RecordStoreException e ){}

		return r;
	}


	public static final void saveByte( String n, int v )
	{
		saveRecord( n, new byte[]{ (byte)v });
	}


	public static final void saveInts( String n, int[] v )
	{
		// Keeps only the low 8 bits of each value; loadInts sign-extends them, so 200 is read back
		// as -56.
		byte[] data = new byte[ v.length];
		for( int i = 0; i < data.length; i++ )
			data[ i ] = (byte)v[i];

		saveRecord( n, data );
	}

	public static final int[] loadInts( String n, int l)
	{
		// l is both the element count and the expected record size.
		byte[] d = loadRecord(n, l);
		if( d == null )
			return null;
		int[] ret = new int[d.length];
		for(int i = 0; i < ret.length; i++)
			ret[i] = d[i];

		return ret;
	}




}
