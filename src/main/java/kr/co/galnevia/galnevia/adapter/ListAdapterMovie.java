/*
 * Backs a list view with an in-memory ArrayList of MovieData, showing one row per entry from the
 * list_movie_items layout. getView reuses recycled rows through a CustomHolder stored in the
 * view's tag. It then fills the date and time text plus each player's result and CPName, CPScore
 * and CPHandy values. add, remove and removeAll change the list and then call notifyDataSetChanged
 * so the view redraws.
 */
package kr.co.galnevia.galnevia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.galnevia.galnevia.R;

public class ListAdapterMovie extends BaseAdapter {
    private Context mContext;
    private ArrayList<MovieData> mMovieData;

    public ListAdapterMovie(Context cx){
        mContext = cx;
        mMovieData = new ArrayList<MovieData>();
    }
    
    /**
     * Caches a row's TextViews so findViewById runs only once per inflated row, not on every bind.
     */
    private class CustomHolder
    {
    	TextView playDateTime;
    	TextView player1Result;
    	TextView player1Info;
    	TextView player2Result;
    	TextView player2Info;
    }

    @Override
    public int getCount() {
        return mMovieData.size();
    }

    @Override
    public Object getItem(int position) {
        return mMovieData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift after a remove.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        CustomHolder holder;
        
        if (v == null) {
        	holder = new CustomHolder();
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_movie_items, null);
            
            holder.playDateTime = (TextView) v.findViewById(R.id.list_datetime);
            holder.player1Result = (TextView) v.findViewById(R.id.list_player1_result);
            holder.player1Info = (TextView) v.findViewById(R.id.list_player1_info);
            holder.player2Result = (TextView) v.findViewById(R.id.list_player2_result);
            holder.player2Info = (TextView) v.findViewById(R.id.list_player2_info);

            // The tag is set only when a row is inflated. A recycled view is assumed to come from
            // this adapter, otherwise the cast on the else branch fails.
            v.setTag(holder);

        }else {
        	holder = (CustomHolder) v.getTag();
        }

        final MovieData movieData = mMovieData.get(position);

        // The output is GameDate, then " / ", then GameTime. For example, "11월22일" and "17:48"
        // give "11월22일 / 17:48".
        holder.playDateTime.setText(movieData.GameDate + " / " + mMovieData.get(position).GameTime);
        holder.player1Result.setText(movieData.CPResult1);
        // A result equal to "승" gets bg_winner. Anything else, including the default "", gets
        // bg_loser.
        holder.player1Result.setBackgroundResource((movieData.CPResult1.equalsIgnoreCase("승")) ? R.drawable.bg_winner : R.drawable.bg_loser);
        // Joins CPName1, CPScore1 and CPHandy1. For example, "PlayerA", "15" and "15" become
        // "PlayerA 15/15".
        holder.player1Info.setText(movieData.CPName1 + " " + movieData.CPScore1 + "/" + movieData.CPHandy1);

        holder.player2Result.setText(movieData.CPResult2);
        holder.player2Info.setText(movieData.CPName2 + " " + movieData.CPScore2 + "/" + movieData.CPHandy2);
        holder.player2Result.setBackgroundResource((movieData.CPResult2.equalsIgnoreCase("승")) ? R.drawable.bg_winner : R.drawable.bg_loser);

        return v;
    }

    public void add(MovieData md) {
        mMovieData.add(md);
        dataRefresh();
    }

    public MovieData get(int position) {
        return mMovieData.get(position);
    }

    /**
     * An out-of-range position throws IndexOutOfBoundsException before the refresh happens.
     */
    public void remove(int position){
        mMovieData.remove(position);
        dataRefresh();
    }

    public void removeAll(){
        mMovieData.clear();
        dataRefresh();
    }

    public void dataRefresh()
    {
        notifyDataSetChanged();
    }
}
