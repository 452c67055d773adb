package com.elnorel.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TablePictures;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.User;
import com.elnorel.publicworks.PublicWorkDetailsActivity;
import com.elnorel.utils.Tools;

import java.util.ArrayList;

/**
 * Full-screen viewer that pages through pictures by id. The current position lives in the static
 * PublicWorkDetailsActivity.picIndex, which must point at the entry matching the photo passed in.
 */
public class ImageViewDialog {
	private final String TAG = "ImageViewDialog";
	private final int DIALOG_DIMENSIONS = RelativeLayout.LayoutParams.MATCH_PARENT;
	private final int ROUNDED_IMAGE = 0;
	private ImageView image;
	private TextView description;
	private RelativeLayout btnForw;
	private RelativeLayout btnBack;
	private Button buttonClose;
	private ImageView buttonForwardImg;
	private ImageView buttonBackwardImg;
	private RelativeLayout imageLayout;
	private Dialog dialog;
	private Context context;
	private Tools tools;
	private ArrayList<Integer> idsPictures;
	private User user;
	private ImageView jabijade;
    
	/**
	 * Constructor de la clase
	 * 
	 * @param user
	 * El usuario logeado en la aplicacion
	 * @param context
	 * Clase de contexto
	 */
	@SuppressLint("InflateParams")
	public ImageViewDialog(User user, Context context, ArrayList<Integer> idsPictures, Picture photo) {
		/** Se imprime un valor en el log*/
		this.tools = new Tools(context);
    	this.tools.Log("V", this.TAG, "ImageViewDialog", "Created");
    	this.user = user;
    	this.context = context;
    	// idsPictures must not be null. An empty list disables both navigation buttons.
    	this.idsPictures = idsPictures;
    	
    	/** 1.- Se genera el diseño*/
    	RelativeLayout.LayoutParams parametros = 
    			new RelativeLayout.LayoutParams(this.DIALOG_DIMENSIONS, this.DIALOG_DIMENSIONS);
    	View view = 
    			LayoutInflater.from(context).inflate(R.layout.dialog_image_view, null);
    	
    	/** 2.- Se consiguen todas las vistas del layout*/
    	this.setViews(view);
    	// setViews must run first, because setCurrentPic, setButtonsVisibility and setListeners
    	// all use the fields it fills.
    	this.setCurrentPic(photo, this.imageLayout);
    	this.setButtonsVisibility();
    	this.setListeners();
    	
    	/** 3.- Se crea el dialogo*/
    	this.dialog = new Dialog(context, R.style.Theme_Transparent);
    	this.dialog.setCancelable(true);
    	this.dialog.setCanceledOnTouchOutside(true);
    	this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.dialog.setContentView(view, parametros);	
	}
	
	/**
	 * Metodo que genera los elementos visuales del dialog
	 * @param view
	 * La vista en donde se generara los contenidos
	 */
	private void setViews(View view)
	{
		this.image = (ImageView) view.findViewById(R.id.images);
		this.description = (TextView) view.findViewById(R.id.textView);
		this.btnForw = (RelativeLayout) view.findViewById(R.id.buttonForw);
		this.btnBack = (RelativeLayout) view.findViewById(R.id.buttonBack);
		this.buttonForwardImg = (ImageView) view.findViewById(R.id.buttonForwImage);
		this.buttonBackwardImg = (ImageView) view.findViewById(R.id.buttonBackImg);
		this.buttonClose = (Button) view.findViewById(R.id.button3);
		this.imageLayout = (RelativeLayout) view.findViewById(R.id.images_layout);
	}
	
	/**
	 * Metodo que asigna la imagen-descripcion al dialogo
	 * @param pic
	 * El objeto Picture que contiene la imagen y la descripcion
	 */
	private void setCurrentPic(final Picture pic, View view)
	{
		/** 1.- Se toma la imagen de memoria*/
		try {
			// When the image cannot be loaded from the images path, the blank example drawable is
			// shown instead.
			this.image.setImageDrawable(this.tools.getRoundedImageFromPath(this.tools.getRealImagesPath(), pic.getCode(), this.ROUNDED_IMAGE));
		} catch (Tools.CantWriteException e) {
			this.image.setImageResource(R.drawable.blank_example);
		}
		
		/** 2.- Se establece la animacion*/
		Animation animFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
		view.startAnimation(animFadeIn);
		
		/** 3.- Se coloca la descripcion de la imagen*/
		this.description.setText(pic.getDescription());
	}
	
	/**
	 * Metodo que asigna la imagen-descripcion al dialogo
	 * @param back
	 */
	private void setPicture(boolean back)
	{
		if(!this.idsPictures.isEmpty())
		{
			/** 1.- Se consiguen las fotos*/
			TablePictures tablePictures = new TablePictures(this.user);
			DataBase db = new DataBase(this.user, this.context, null, 1);
			// Looks up the row whose _id is the id at the current picIndex. The query must return
			// at least one row, or get(0) throws.
			final Picture pic = (Picture) db.getRows(null, tablePictures, "_id=" + String.valueOf(this.idsPictures.get(
					PublicWorkDetailsActivity.picIndex)), 1, null).get(0);
			
			/** 1.- Se crea una animacion que desvanezca el cuadro de dialogo*/
			Animation fadeOutAnim = AnimationUtils.loadAnimation(this.context, R.anim.fade_out);
			// The new image and description are swapped in only after the fade-out ends and are
			// then faded back in, so the picture never changes while fully visible.
			fadeOutAnim.setAnimationListener(new Animation.AnimationListener(){
			    @Override
			    public void onAnimationStart(Animation animation) {}

			    @Override
			    public void onAnimationRepeat(Animation animation) {}

			    @Override
			    public void onAnimationEnd(Animation animation) {
			    	try {
						image.setImageDrawable(tools.getRoundedImageFromPath(
								tools.getRealImagesPath(), pic.getCode(), ROUNDED_IMAGE));
					} catch (Tools.CantWriteException e) {image.setImageResource(R.drawable.blank_example);}
			    	Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
			    	imageLayout.startAnimation(animFadeIn);
					
					/** 3.- Se coloca la descripcion de la imagen*/
					description.setText(pic.getDescription());
			    }
			});
			this.imageLayout.startAnimation(fadeOutAnim);
		}
		else
		{
			this.image.setImageDrawable(
					this.context.getResources().getDrawable(R.drawable.blank_example));
		}
	}
	
	/**
	 * Metodo que establece la visibilidad de los botones forw y back dependiendo del indice
	 */
	private void setButtonsVisibility()
	{
		// Back is enabled only above index 0 and forward only below the last index. For example,
		// with three ids and index 2, only back is active.
		int index = PublicWorkDetailsActivity.picIndex;
		if(!this.idsPictures.isEmpty())
		{
			if(index > 0)
			{
				this.buttonBackwardImg.setBackgroundResource(R.drawable.ic_back_enabled);
				this.btnBack.setEnabled(true);
			}
			else
			{
				this.buttonBackwardImg.setBackgroundResource(R.drawable.ic_back_disabled);
				this.btnBack.setEnabled(false);
			}
			if(index < this.idsPictures.size()-1)
			{
				this.buttonForwardImg.setBackgroundResource(R.drawable.ic_next_enabled);
				this.btnForw.setEnabled(true);
			}
			else
			{
				this.buttonForwardImg.setBackgroundResource(R.drawable.ic_next_disabled);
				this.btnForw.setEnabled(false);
			}
		}
		else
		{
			/** Se coloca que el boton backward no esta hablitado*/
			this.buttonBackwardImg.setBackgroundResource(R.drawable.ic_back_disabled);
			this.btnBack.setEnabled(false);
			
			/** Se coloca que el boton forward no esta hablitado*/
			this.buttonForwardImg.setBackgroundResource(R.drawable.ic_next_disabled);
			this.btnForw.setEnabled(false);
		}
	}
	
	/**
	 * Metodo que asigan los listeners a los botones
	 */
	private void setListeners()
	{
		this.btnForw.setOnClickListener(this.forwListener);
		this.btnBack.setOnClickListener(this.backwListener);
		this.buttonClose.setOnClickListener(this.closeListener);
	}
	
	/**
	 * Metodo que cierra el dialogo
	 */
	public void dismiss()
	{
		// Vibrates for 50 ms before closing, which also applies when the close button is pressed.
		this.tools.vibrate(50);
		this.dialog.dismiss();
	}
	
	/**
	 * Metodo utilizado para determinar si la actividad se esta mostrando
	 * @return
	 */
	public boolean isShowing()
	{
		return this.dialog.isShowing();
	}
	
	/**
	 * Getter del objeto dialog
	 * @return
	 * el objeto dialog
	 */
	public Dialog getDialog() {
		return this.dialog;
	}

	/**
	 * Metodo que muestra el dialogo en la pantalla
	 */
	public void show()
	{
		this.dialog.show();
	}
	
	/**
	 * Listener que cierra el dialogo
	 */
	private View.OnClickListener closeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	/**
	 * Listener que genera la accion para moverse hacia adelante
	 */
	private View.OnClickListener forwListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The index is moved before setPicture and setButtonsVisibility, since both read the
			// new value. Disabled buttons keep it within the list bounds.
			PublicWorkDetailsActivity.picIndex++;
			setPicture(false);
			setButtonsVisibility();
		}
	};
	
	/**
	 * Listener que genera la accion para moverse hacia atras
	 */
	private View.OnClickListener backwListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			PublicWorkDetailsActivity.picIndex--;
			setPicture(true);
			setButtonsVisibility();
		}
	};
}
