package cn.calvenex.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.calvenex.mdx.MdxEngine;

/**
 * The sound files (.spx, .wav, .mp3) of the app's storage folder, by name. The folder is read
 * again on every data change; edit mode shows a check box on each row.
 */
public class SoundListAdapter extends BaseAdapter {
    private static final List<String> SOUND_EXTENSIONS = Arrays.asList( "spx", "wav", "mp3" );
    private Context context = null;
    private boolean editMode = false;
    private ArrayList<String> fileList = new ArrayList<>();

    public SoundListAdapter( Context context ) {
        this.context = context;
        loadFileList();
    }

    private void loadFileList() {
        fileList.clear();
        File[] files = new File( MdxEngine.getStorageDir() ).listFiles();
        if ( files != null ) {
            for ( File file : files ) {
                String name = file.getName().toLowerCase();
                if ( file.isFile() && SOUND_EXTENSIONS.contains( name.substring( name.lastIndexOf( '.' ) + 1 ) ) ) {
                    fileList.add( file.getAbsolutePath() );
                }
            }
        }
        fileList.sort( null );
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode( boolean editMode ) {
        this.editMode = editMode;
        this.notifyDataSetChanged();
    }

    /**
     * Full paths, in the order of the rows.
     */
    public List<String> getFileList() {
        return fileList;
    }

    @Override
    public void notifyDataSetChanged() {
        loadFileList();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem( int position ) {
        return fileList.get( position );
    }

    @Override
    public long getItemId( int position ) {
        return position;
    }

    @Override
    public View getView( int position, View oldView, ViewGroup parent ) {
        // As in DictListAdapter, a fresh row of the layout for the current mode.
        View view = LayoutInflater.from( context ).inflate( editMode ? android.R.layout.simple_list_item_multiple_choice :
                android.R.layout.simple_list_item_1, parent, false );
        TextView tv = view.findViewById( android.R.id.text1 );
        tv.setText( new File( fileList.get( position ) ).getName() );
        return view;
    }
}
