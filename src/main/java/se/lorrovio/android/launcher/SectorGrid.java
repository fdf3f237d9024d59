package se.lorrovio.android.launcher;

/**
 * Storage class for sector data for a grid. For each cell
 * a sector index is stored.
 */
public final class SectorGrid 
{
	private int rows;
	private int columns;
	private int sectors[];
	/**
	 * Creates a new SectorGrid based on data fetched from an XML file 
	 * describing a sector grid, on the format of:
	 * <pre>
	 * <code>
	 * <sectorgrid rows="2" columns="2">
	 * 	<sector>1</sector>
	 * 	<sector>2</sector>
	 * 	<sector>3</sector>
	 * 	<sector>4</sector>
	 * </sectorgrid>
	 * </code>
	 * </pre>   
	 * @param data A string with raw sector data, based on the format above
	 */
	public SectorGrid( String data )
	{
		// This is plain string search, not XML parsing. The rows and columns attributes must be
		// double-quoted integers, or substring or parseInt throws.
		int start, end;
		
		start = data.indexOf("rows=\"" ) + 6;
		end = data.indexOf( "\"", start );
		rows = Integer.parseInt( data.substring( start, end ) );
		start = data.indexOf("columns=\"" ) + 9;
		end = data.indexOf( "\"", start );
		columns = Integer.parseInt( data.substring( start, end ) );
		sectors = new int[rows * columns];
		// Read sectors
		for( int s = 0; s < sectors.length; s++ )
		{
			// The search resumes after the previous match, so sectors fill the array in document
			// order, and exactly rows * columns of them are read.
			start = data.indexOf( "<sector>", end ) + 8;
			end = data.indexOf( "</sector>", start );
			sectors[s] = Integer.parseInt(data.substring(start, end));
		}
	}
	
	/**
	 * Gets the number of rows in the grid
	 * @return the number of rows in the grid
	 */
	public final int getRows()
	{
		return rows;
	}
	
	/**
	 * Gets the number of columns in the grid
	 * @return the number of columns in the grid
	 */
	public final int getColumns()
	{
		return columns;
	}
	
	/**
	 * Gets the zero indexed sector for the cell at the specified position
	 * in the grid.
	 * @param x The cell position
	 * @return the sector on the desired location, or -1 if not found
	 */
	public final int getSector( int x )
	{
		// Stored sectors are one-based, and this returns them zero-based, e.g. <sector>3</sector>
		// gives 2. An index out of range returns -1, and so does a stored 0.
		return x >= 0 && x < sectors.length ? this.sectors[ x ] - 1 : -1;
	}	
}
