/*
 * Supplies rows for a ListView that show each entry of an int array with its 1-based number and a
 * fixed unit string. getView inflates the row layout only when no recycled view is given, then
 * fills the number, unit and value fields from mData.
 */
package jp.selnelio.sp_tdcv140_fi4;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

public class ListEditAdapter extends BaseAdapter{
    private Context mContext;

    private LayoutInflater inflater;

    //リストに表示する値
    private int[] mData;
    //単位
    private String mTani;

    /**
     * c must be an Activity, since getView casts it to get the layout inflater; d is kept as the
     * given array, not copied.
     */
    public ListEditAdapter(Context c, int[] d, String tani)   {
        mContext = c;
        mData = d;
        mTani = tani;
    }

    @Override
    public int getCount()  {
        return mData.length;
    }

    @Override
    public Object getItem( int position )  {
        // Items and ids are not provided; rows are built from mData by position alone.
        return null;
    }

    @Override
    public long getItemId( int position )  {
        return 0;
    }

    @Override
    public View getView( int pos, View contentView, ViewGroup parent ) {
        if( contentView == null ) {
            inflater = ((Activity) mContext).getLayoutInflater();
            //リストアイテム用レイアウトを指定
            contentView = inflater.inflate( R.layout.listview_edit , null );
        }

        //レイアウトから表示用のViewを取り出す
        TextView txt01 = (TextView) contentView.findViewById(R.id.lst_txt01);
        TextView txt02 = (TextView) contentView.findViewById(R.id.lst_txt02);
        EditText it01 = (EditText) contentView.findViewById(R.id.init_it02);

        // Row numbers start at 1, so position 0 shows as 1.
        txt01.setText(String.valueOf(pos+1));
        txt02.setText(mTani);
        it01.setText(String.valueOf(mData[pos]));
        return contentView;
    }
}
