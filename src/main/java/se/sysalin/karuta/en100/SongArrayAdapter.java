/*
 * Supplies the rows of a song list, each showing the song's numbered name. The row at index
 * current is drawn from a separate selected layout. Because getItemViewType reports two types, the
 * list view keeps normal and selected rows in separate recycle pools, so getView can reuse
 * convertView without checking its layout. setCurrent only stores the index; rows already shown
 * keep their layout until the list asks for views again.
 */
package se.sysalin.karuta.en100;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SongArrayAdapter extends ArrayAdapter<Song>
{
	private List<Song> list;
	private LayoutInflater inflater;
	/**
	 * Index of the highlighted row; a value outside 0..size-1, such as -1, leaves every row
	 * normal.
	 */
	private int current;
	
	private final int TYPE_NORMAL = 0;
	private final int TYPE_SELECTED = 1;
	private final int TYPE_COUNT = 2;
	
	private TextView title;
	   
    public SongArrayAdapter(Context context, int textViewResourceId, ArrayList<Song> list, int current)
    {
        super(context, textViewResourceId, list);
        this.list = list;
        this.current = current;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
   

    @Override
    public int getCount() 
    {
        return list.size();
    }
    
    @Override
    public int getItemViewType(int position) 
    {
    	return position == current ? TYPE_SELECTED : TYPE_NORMAL;
    }
    
    @Override
    public Song getItem(int index)
    {
        return list.get(index);
    }
    
    @Override
    public int getViewTypeCount() 
    {
    	// Must equal the number of distinct values getItemViewType returns, or the recycler may
    	// hand back a row built from the other layout.
    	return TYPE_COUNT;
    }
    
    public void setCurrent(int current)
    {
    	this.current = current;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	final View row;
    	Song song = getItem(position);
    	
    	switch(getItemViewType(position))
    	{
			case TYPE_NORMAL:
				// convertView comes from the pool for this view type, so it already has the normal
				// layout.
				row = (convertView == null) ? 
								inflater.inflate(R.layout.playlist_row, parent, false) : convertView;
				break;
			case TYPE_SELECTED:
				row = (convertView == null) ? 
								inflater.inflate(R.layout.playlist_row_selected, parent, false) : convertView;
				break;
			default:
				row = (convertView == null) ? 
								inflater.inflate(R.layout.playlist_row, parent, false) : convertView;
    	}
    	
    	// The field is overwritten on each call and holds only the text view of the last row
    	// bound.
    	title = (TextView)row.findViewById(R.id.title);
    	title.setText(song.getSongNameWithNumber());
    	
    	return row;
    }
}
