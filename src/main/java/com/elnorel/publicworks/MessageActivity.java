/*
 * Shows one Message from the launching Intent as a square panel centred on the screen. onCreate
 * reads the message and an image string, setMessage sizes the panel, image holder, title, text and
 * button row from the shorter screen side, and a fade-in then runs on the whole layout. expand
 * flips isExpanded and plays a grow or shrink animation, and only when that ends does
 * setImageParams resize the image holder against the panel width kept in params. The message's
 * instruction value decides which buttons show, their labels, and whether visitWeb opens the
 * message URL before the activity finishes.
 */
package com.elnorel.publicworks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.services.Message;
import com.elnorel.utils.Tools;

import java.util.Map;
import java.util.Random;

public class MessageActivity extends Activity{


	/**
	 * Flipped in expand before the animation starts and read again when it ends to choose the
	 * enlarged or collapsed layout.
	 */
	private boolean isExpanded;
	private Message message;
	/**
	 * Layout of the square main panel; expand reuses its width so later resizes match the size
	 * computed in setMessage.
	 */
	private RelativeLayout.LayoutParams params;
	private Tools tools;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		// Passing 0 removes the window's own transition, leaving the fade-in from applyAnimations
		// as the only visible animation.
		getWindow().setWindowAnimations(0);
		tools = new Tools(this);
		 // The Intent must carry a "message" extra; when the image string yields no bitmap,
		 // setMessage falls back to a default head drawable.
		 message = (Message)this.getIntent().getExtras().get("message");
		String bitmapString = (String)this.getIntent().getExtras().get("image");
		isExpanded = false;
		setMessage(message,tools.getBitmapFromString(bitmapString));
		applyAnimations();
	}
	
	private void applyAnimations(){
		Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		findViewById(R.id.overall).startAnimation(anim2);
	}
	
	private void setMessage(Message message,Bitmap bmp){
		
		Map<String,Integer> dimensions = tools.getScreenDimensions();
		int width = dimensions.get("screen_width");
		int height = dimensions.get("screen_height");
		
		
		// Sizing from the shorter side keeps the square inside the screen in either orientation;
		// 1080x1920 gives 1080, margin 54, side 1026.
		if(width>height)
			width = height;
		
		int margin=	width/20;
		width-=margin;
		
		TextView title = (TextView)findViewById(R.id.from);
		TextView details = (TextView)findViewById(R.id.message);
		ImageView image = (ImageView)findViewById(R.id.image);
		LinearLayout btnsLayout = (LinearLayout)findViewById(R.id.buttonsLayout);
		
		title.setText(message.getFrom());
		details.setText(message.getText());
		
		params = new RelativeLayout.LayoutParams(width,width);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		((RelativeLayout)findViewById(R.id.main)).setLayoutParams(params);
		
		if(bmp!=null){
			image.setImageBitmap(bmp);
			
		}else{
			// nextInt(2) returns 0 or 1 with equal chance, so each of the two head drawables is
			// picked about half the time.
			int resourceHead = R.drawable.jabi_head_siop_waz;
			Random rand = new Random();
			int n = rand.nextInt(2);
			if(n==1)
				  resourceHead = R.drawable.jade_head_siop_waz;
		
			image.setImageResource(resourceHead);
		}
		
		// Collapsed holder size, used below for the title's left margin and the text's top margin;
		// a 1026 side gives 342x342.
		int[] imageDimentions =setImageParams(width,false);
		
		
		RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams )btnsLayout.getLayoutParams();
		ll.addRule(RelativeLayout.BELOW, R.id.main);
		// The row is a sixth of the panel minus 10 and sits one and a half row heights below it:
		// 1026 gives 161 and margin 241.
		ll.height = params.width/6-10;
		ll.topMargin = ll.height+ll.height/2;
		btnsLayout.setLayoutParams(ll);
		
		
		// The close button and both spacers get the same weight (338 for 1026); weights only act
		// as ratios, so the close button takes the middle third.
		if(message.getInstruction() == 1){
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.btnClose).getLayoutParams();
			lp.weight   = (width*33)/100;
			 findViewById(R.id.btnClose).setLayoutParams(lp);
			 
			 lp = (LinearLayout.LayoutParams) findViewById(R.id.leftSpace).getLayoutParams();
			lp.weight   = (width*33)/100;
			 findViewById(R.id.leftSpace).setLayoutParams(lp);
			 
			 lp = (LinearLayout.LayoutParams) findViewById(R.id.rightSpace).getLayoutParams();
			lp.weight   = (width*33)/100;
			 findViewById(R.id.rightSpace).setLayoutParams(lp);
		}
		
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)title.getLayoutParams();
		rl.width = width ;
		rl.topMargin = 25;
		// The title starts where the image holder ends, overlapping it by 5 px.
		rl.leftMargin = imageDimentions[0]-5;
		rl.rightMargin = width/10;
		title.setLayoutParams(rl);
		title.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		
		rl = (RelativeLayout.LayoutParams)details.getLayoutParams();
		rl.width =width ;		
		// The text area is two thirds of the panel high and starts half the holder's height down.
		rl.height = width-width/3;	
		
		rl.rightMargin=width/9;
		rl.leftMargin=width/9;
		rl.bottomMargin=width/10;
		rl.topMargin=imageDimentions[1]/2;
		details.setGravity(Gravity.CENTER);
		details.setLayoutParams(rl);	

		// Instruction 1 hides the web button and its spacer, leaving only close; 2 and 3 relabel
		// the secondary button; other values keep the inflated layout.
		switch (message.getInstruction()) {
		
		case 1:
			findViewById(R.id.spaceCenter).setVisibility(View.GONE);
			findViewById(R.id.btnVisitWeb).setVisibility(View.GONE);			
		break;
		case 2:
			((TextView)findViewById(R.id.secondaryButtonText)).setText(this.getResources().getString(R.string.update));
		break;
		case 3:
			((TextView)findViewById(R.id.secondaryButtonText)).setText(this.getResources().getString(R.string.update));
		break;
		
	
		}
		
		
		
	}
	
	/**
	 * Collapsed, the holder is aligned to the panel's top-left, one third of width, pushed down by
	 * width/3 minus a third of that, and the image is two thirds of the holder: 1026 gives holder
	 * 342, top margin 228, image 228. Maximised, the holder is centred at width minus 70 and the
	 * image is two thirds of that plus 100: 1026 gives 956 and 738. Each branch clears the other's
	 * alignment rules, and it returns the holder's width and height.
	 */
	public int[] setImageParams(int width,boolean maximize){
		
		RelativeLayout fullImage = (RelativeLayout)findViewById(R.id.fullImage);
		ImageView image = (ImageView)findViewById(R.id.image);
		RelativeLayout.LayoutParams rl1,rl2=null ;
			
		
		if(!maximize){

			rl1 =(RelativeLayout.LayoutParams) fullImage.getLayoutParams();
			// Clears the centring rule the maximised branch sets.
			rl1.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			rl1.addRule(RelativeLayout.ALIGN_TOP, R.id.main);
			rl1.topMargin = (width/3)-((width/3)/3);
			rl1.width = width/3;
			rl1.height = width/3;
			
			
			rl2 =(RelativeLayout.LayoutParams) image.getLayoutParams();		
			int oneThirdImage = rl1.width/3 ;
			
			rl2.width = rl1.width-oneThirdImage;
			rl2.height = rl1.width-oneThirdImage;


		}else {

			int margin=	70;
			int temWidth = width-margin;

			rl1 =(RelativeLayout.LayoutParams) fullImage.getLayoutParams();
			// The collapsed layout's left and top alignment and its top margin are cleared so
			// that the centring applies.
			rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			rl1.addRule(RelativeLayout.ALIGN_TOP, 0);
			rl1.topMargin = 0;
			rl1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			rl1.width=temWidth;
			rl1.height=temWidth;
			
			rl2 =(RelativeLayout.LayoutParams) image.getLayoutParams();
			int oneThirdImage = rl1.width/3 ;

			rl2.width = rl1.width-oneThirdImage+100;
			rl2.height = rl1.width-oneThirdImage+100;


		}
		
		fullImage.setLayoutParams(rl1);
		image.setLayoutParams(rl2);
		
		return  new int[]{rl1.width,rl1.height};
		
	}
	
	/**
	 * The layout change waits for the animation end and is posted to the view's queue, so it runs
	 * after the listener callback returns.
	 */
	public void expand(final View view){
		//set animation listener
		Animation anim;
		
		if(!isExpanded){			
				isExpanded=true;
				anim = AnimationUtils.loadAnimation(this, R.anim.max_it);						
			
		}else{			
				isExpanded=false;
				anim = AnimationUtils.loadAnimation(this, R.anim.min_it);			
		}
		
		anim.setAnimationListener(new Animation.AnimationListener() {
        	  @Override
        	  public void onAnimationStart(Animation animation) {}
        	  @Override
        	  public void onAnimationRepeat(Animation animation) {}
        	  @Override
        	  public void onAnimationEnd(Animation animation) {
        	    //change layout params after short delay
        	    view.post(new Runnable() {
        	      @Override
        	      public void run() {        	    	  
        	    	  // The flag was flipped before the animation, so true here means the grow
        	    	  // animation has just finished.
        	    	  if(isExpanded)
        	    		  setImageParams(params.width,true);
        	    	  else
        	    		  setImageParams(params.width,false);
        	      }
        	    });
        	  }
        	});
		view.startAnimation(anim);
		
			
	}
	
	/**
	 * Has no body, so clicks routed here have no effect.
	 */
	public void nullClick(View view){		
		
	}
	
	public void close(View view){
		closeMessage(null);
	}
	
	/**
	 * Only instruction 4 builds an Intent, viewing the message URL in a new task; any other value
	 * passes null and the activity just closes.
	 */
	public void visitWeb(View view){
		Intent i = null;
		switch (message.getInstruction()) {
		case 4:			
			 i = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getUrl()));
			 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		}
		closeMessage(i);
	}
	
	/**
	 * Starts the Intent when there is one, then finishes in either case.
	 */
	public  void closeMessage(Intent i){
		if(i!=null)
			startActivity(i);
		MessageActivity.this.finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TextView messageTxtVw = ((TextView)findViewById(R.id.message));
		 // Scrolling is attached on resume and removed again in onPause.
		 messageTxtVw.setMovementMethod(new ScrollingMovementMethod(){});
	}
	
	@Override
	public void onPause() {
		((TextView)findViewById(R.id.message)).setMovementMethod(null);
		super.onPause();
	}
	
	

}
