/*
 * Renders a mixed list of section headers and public work rows, choosing the layout for each item
 * from isSection. Headers show the year to supervisors and the supervisor to everyone else, plus a
 * count of work orders. Work rows show contract, status and description, a striped background, and
 * a warning icon when the work is not synchronized. Each view is tagged with a ViewHolder pointing
 * at its item, and invalidateList swaps in new data, calls the activity's hideShowList and
 * redraws.
 */
package com.elnorel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.pojos.Item;
import com.elnorel.pojos.PublicWorkSection;
import com.elnorel.pojos.ShortPublicWork;
import com.elnorel.pojos.User;
import com.elnorel.publicworks.PublicWorksActivity;
import com.elnorel.utils.Tools;

import java.util.ArrayList;

public class PublicWorksAdapter extends BaseAdapter{
		
	/**
	 * Almacena una lista de todas las obras públicas que se mostrarán en
	 * la lista.
	 */
	private ArrayList<Item> publicWorks; 
		
	/**
	 * Creado del layout, mediante el cual creará la vista en tiempo de 
	 * ejecución.
	 */
	private LayoutInflater inflater;
		
	/**
	 * Almacena información del usuario y el perfil del mismo.
	 */
	private User user;
		
	/**
	 * Activity que crea el adapter, para poder accesar a sus recursos.
	 */
	public PublicWorksActivity activity;
	
	private final String TAG = "PublicWorksAdapter";
	
    /**
     * The context must be a PublicWorksActivity, since it is cast to one and later used for
     * resources.
     */
    public PublicWorksAdapter(Context context, User user, ArrayList<Item> publicWorks){
    	new Tools(context).Log("V", TAG, "PublicWorksAdapter", "Created");
    	activity = (PublicWorksActivity)context;
    	// The empty list made here is replaced on the next line by the caller's list, which the
    	// adapter then holds by reference.
    	this.publicWorks = new ArrayList<Item>();
        this.publicWorks = publicWorks;
        this.user = user;
	}

    public void invalidateList(ArrayList<Item> publicWorks){
    	// Empties the current list object before taking the new one, so the list passed in earlier
    	// is left empty for anyone else holding it.
    	this.publicWorks.clear();
    	this.publicWorks = publicWorks;
    	PublicWorksActivity.hideShowList();
    	notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		return publicWorks.size();
	}

	@Override
	public Object getItem(int position) {
		return publicWorks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		Item item;
		// Views are never recycled: each call inflates a fresh layout and tags it with a new
		// holder for the item at this position.
		holder = new ViewHolder();
		holder.item = publicWorks.get(position);
		item = publicWorks.get(position);
		if (inflater == null){
    		inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
        if(item.isSection()){
        	view = inflater.inflate(R.layout.item_public_work_section, null);
            if(user.isSupervisor()){
				((TextView)view.findViewById(R.id.textView1)).setText(String.valueOf(item.getYear()));
            }else{
            	((TextView)view.findViewById(R.id.textView1)).setText(String.valueOf(item.getSupervisor()));
            }
            int size = ((PublicWorkSection)item).getSize();
            // Count text: 3 gives "3 " followed by the plural string for 3; 0 gives a fixed
            // no-orders message; 1 gives the plural string alone with no number.
            if(size>1){
            	((TextView)view.findViewById(R.id.textView2)).setText(String.valueOf(size) + " " + activity.getResources().getQuantityString(R.plurals.plural_work_orders, size));
            }else if(size == 0){
            	((TextView)view.findViewById(R.id.textView2)).setText("No hay órdenes de trabajo");
            }else{
            	((TextView)view.findViewById(R.id.textView2)).setText(activity.getResources().getQuantityString(R.plurals.plural_work_orders, size));
            }
		}else{
			view = inflater.inflate(R.layout.item_public_work, null);
			((TextView)view.findViewById(R.id.textView1)).setText(((ShortPublicWork)item).getContract());
            ((TextView)view.findViewById(R.id.textView2)).setText(((ShortPublicWork)item).getStatus());
            ((TextView)view.findViewById(R.id.textView3)).setText(((ShortPublicWork)item).getDescription());
			// Striping follows the work's own position value, not the position passed to getView.
			if(((ShortPublicWork)item).getPosition()%2==0){
				((ImageView)view.findViewById(R.id.background_layer)).setBackgroundResource(R.drawable.bkg_details);
			}else{
				((ImageView)view.findViewById(R.id.background_layer)).setBackgroundResource(R.drawable.bkg_details_gray);
			}
			// Only unsynchronized works get the ic_bad background; synchronized ones keep the
			// layout's default.
			if(!((ShortPublicWork)item).isSync()){
				((ImageView)view.findViewById(R.id.imageView2)).setBackgroundResource(R.drawable.ic_bad);
			}
		}
        view.setTag(holder);
        return view;
	}
	
	/**
	 * Carries the item a view was built for, reachable through the view's tag.
	 */
	public class ViewHolder{
		public Item item;
	}
	
}
