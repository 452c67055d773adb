/*
 * Feeds a ListView with physical progress entries, showing each entry's date as day/month/year,
 * its progress percentage and its observations on alternating white and light gray rows. Rows are
 * recycled through a ViewHolder kept in each view's tag. Every bind also starts a background task
 * that picks a source icon from the entry's read-only value and sets it on the row. The list given
 * to the constructor is used as is, so its elements must be PhysicalProgress objects or the casts
 * in getView fail.
 */
package com.elnorel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class PhysicalProgressAdapter extends BaseAdapter{
	
	/**
	 * Holds the caller's list reference; getView casts every element to PhysicalProgress.
	 */
	private ArrayList<Object>physicalProgress; 
	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * Used by the background icon task; getView builds its own local Tools instead.
	 */
	private Tools tools;
	private final String TAG = "PhysicalProgressAdapter";
	
	public PhysicalProgressAdapter(Context context, Tools tools, ArrayList<Object> physicalProgress){
		this.tools = tools;
		this.tools.Log("V", TAG, "PhysicalProgressAdapter", "Created");
		this.physicalProgress = physicalProgress;
		mContext = context;
	}

	@Override
	public int getCount() {
		return physicalProgress.size();
	}

	@Override
	public Object getItem(int position) {
		return physicalProgress.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams") @Override 
    public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		Tools tools;
		tools = new Tools(mContext);
		HashMap<String,String> date;
		
		// The inflater is fetched from the parent's context on the first call and reused
		// afterwards.
		if (inflater == null)
    		inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// A row is inflated only when there is no recycled view; otherwise the holder stored in
    	// the tag supplies the child views without new lookups.
    	if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_physical_progress, null);
			holder.observations = (TextView)convertView.findViewById(R.id.textView3);
			holder.date = (TextView)convertView.findViewById(R.id.textView1);
			holder.parent = convertView;
			holder.progress = (TextView)convertView.findViewById(R.id.textView2);
			holder.source = (ImageView)convertView.findViewById(R.id.resource);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	    
		date = tools.getDateSpelled(((PhysicalProgress)physicalProgress.get(position)).getDate());
		holder.date.setText(date.get("day") + "/" + date.get("month") + "/" + date.get("year"));
		// If reading or formatting the progress throws, the row shows 0 with no percent sign.
		try{
			holder.progress.setText(String.valueOf(((PhysicalProgress)physicalProgress.get(position)).getProgress()) + "%");
		}catch(Exception e){
			holder.progress.setText("0");
		}	
		holder.observations.setText(((PhysicalProgress)physicalProgress.get(position)).getObservations());
		// Stored on the holder so the icon task reads the read-only value of the entry this row
		// now shows.
		holder.physicalProgress = (PhysicalProgress)physicalProgress.get(position);
		new LoadSourceImage(convertView, holder).execute();
		// Even positions get white and odd ones light gray, so rows 0, 2 and 4 are white.
		if(position % 2 == 0){
			holder.parent.setBackgroundResource(R.color.white);
		}else{
			holder.parent.setBackgroundResource(R.color.lightest_gray);
		}
		return convertView;
	}
	
	public class ViewHolder{
		private TextView date;
		private TextView progress;
		private TextView observations;
		private ImageView source;
		private View parent;
		public PhysicalProgress physicalProgress;
	}
	
	/**
     * Carga en segundo plano la imagen del origen de un elemento del listado.
     */
	private class LoadSourceImage extends AsyncTask <Void, Void, Integer>{
		private ViewHolder holder, aux;
		
		public LoadSourceImage(View convertView, ViewHolder holder){
			this.holder = holder;
			aux = (ViewHolder) convertView.getTag();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// A read-only value above zero passes 2 to getJabiJade; zero or below passes 3.
			if(holder.physicalProgress.getReadOnly()>0){
        		return tools.getJabiJade(2);
        	}else{
        		return tools.getJabiJade(3);
        	}
		}
		
		@Override
		protected void onPostExecute(Integer imageResource){
			// The image is set only if the task's holder is the same object that was the view's
			// tag when the task was created.
			if(holder!=aux){
				return;
			}
			holder.source.setImageResource(imageResource);
		}
	}
}
