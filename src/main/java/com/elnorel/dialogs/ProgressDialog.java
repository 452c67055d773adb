package com.elnorel.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.utils.Tools;

import java.util.Map;

/**
 * Non-cancelable dialog that shows either a frame animation or a stepped percentage image. The
 * constructor chooses between them once, based on publishProgress.
 */
public class ProgressDialog {
	/** atributos*/
	private final String TAG = "ProgressDialog";
	private final int DIALOG_DIMENSIONS = RelativeLayout.LayoutParams.WRAP_CONTENT;
	private Dialog dialog;
	private Tools tools;
	private ImageView imageView;
	private ImageView progressView;
	private TextView progressText;
	private AnimationDrawable animation;
	private boolean publishProgress;
	
	/**
	 * Constructor de la clase
	 * @param context
	 * Clase de contexto
	 * @param message
	 * Mensaje a desplegar
	 * @param image
	 * Imagen de la animacion
	 * @param publishProgress
	 * Indica si se muestra el porcentaje de progreso en lugar de la animacion
	 */
	@SuppressLint("InflateParams")
	public ProgressDialog(Context context, String message, int image, boolean publishProgress) {
		this.tools = new Tools(context);
    	this.tools.Log("V", this.TAG, "ProgressDialog", "Created");
    	// Stored before setViews, which reads it to decide which views to hide.
    	this.publishProgress = publishProgress;
    	
    	/** 1.- Se calcula el alto y largo de la pantalla, y se genera el diseño*/
    	Map<String, Integer> dimensions = this.tools.getScreenDimensions();
    	int sw = dimensions.get("screen_width");
    	int sh = dimensions.get("screen_height");
    	if(sw > sh)
    		sw = sh;
    	
    	// Width is 80% of the shorter screen side, e.g. 720 - 720/5 = 576 pixels, and the dialog
    	// is centered in its parent.
    	RelativeLayout.LayoutParams parametros = new RelativeLayout.LayoutParams(sw - sw/5, this.DIALOG_DIMENSIONS);
    	parametros.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    	parametros.setMargins(10, 10, 10, 10);
    	View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
    	this.setViews(view,message,image, sw, sh);
    	
    	/** 2.- Se crea el dialogo*/
    	this.dialog = new Dialog(context, R.style.Theme_Transparent);
    	// The back key and outside touches are ignored, so only dismiss() closes this dialog.
    	this.dialog.setCancelable(false);
    	this.dialog.setCanceledOnTouchOutside(false);
    	this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.dialog.setContentView(view, parametros);
    	
    	//carga la animacion para abrir el pop up
    	Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
    	view.startAnimation(animFadeIn);
	}
	
	
	/** Metodos*/
	
	/**
	 * Metodo que establece todos los componentes visuales del dialogo
	 * @param view
	 * Vista donde se ubicaran los componentes
	 * @param message
	 * Mensaje a desplegar
	 * @param image
	 * Imagen de la animacion
	 */
	private void setViews(View view, String message, int image, int sw, int sh)
	{
		//colocamos el mensaje
		TextView title = (TextView) view.findViewById(R.id.textView1);
		title.setText(this.tools.getCharsPerLineString(message, 20));
    	
    	//colocamos el mensaje auxiliar
		title =  (TextView) view.findViewById(R.id.textView1Aux);
		title.setText(this.tools.getCharsPerLineString(message, 20));
    	
    	//obtenemos las vistas de la animacion y del progreso
		this.imageView = (ImageView) view.findViewById(R.id.imageView1);
		this.progressView = (ImageView) view.findViewById(R.id.imageView2);
		ImageView imageViewAux = (ImageView) view.findViewById(R.id.imageView1Aux);
		ImageView progressViewAux = (ImageView) view.findViewById(R.id.imageView2Aux);
		this.progressText = (TextView) view.findViewById(R.id.textProgress);
    	
		//si no se usa el publish progress
    	if(!this.publishProgress)
    	{
	    	this.progressView.setVisibility(View.GONE);
	    	progressViewAux.setVisibility(View.GONE);
	    	this.progressText.setVisibility(View.GONE);
			this.imageView.setBackgroundResource(image);
			imageViewAux.setBackgroundResource(image);
	    	// The image resource must be an animation-list drawable, otherwise this cast throws a
	    	// ClassCastException.
	    	this.animation = (AnimationDrawable) this.imageView.getBackground();
	    	this.animation.start();
    	}
		//si se usa el publish progress
		else
		{
			this.imageView.setVisibility(View.GONE);
			imageViewAux.setVisibility(View.GONE);
			this.progressView.setBackgroundResource(R.drawable.progress_zero);
			progressViewAux.setBackgroundResource(R.drawable.progress_zero);
		}
	}
	
	/**
	 * Metodo que cierra el dialogo de progreso
	 */
	public void dismiss()
	{
		if(!this.publishProgress)
    	{
	    	// animation is assigned only when publishProgress is false, so it is stopped only in
	    	// that mode.
	    	this.animation.stop();
    	}
		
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
		return dialog;
	}

	public void show()
	{
		this.dialog.show();
	}
	
	/**
	 * Metodo que asigna el progreso de 0 al 100
	 * @param values
	 * El porcentaje que se mostrara
	 */
	public void setProgress(Integer values)
	{
		// Thresholds are checked in ascending order, so the last one met wins. For example, 60
		// shows the half image, 95 the full one, and anything below 25, including negatives, stays
		// at zero.
		int progressResource = R.drawable.progress_zero;
		
		// Does nothing in animation mode. values must not be null, because the comparisons unbox
		// it. The text shows the raw value, e.g. "60%".
		if(this.publishProgress)
		{
			//25%
			if(values >= 25)
				progressResource = R.drawable.progress_quarter;
			
			//50%
			if(values >= 50)
				progressResource = R.drawable.progress_half;
			
			//75%
			if(values >= 75)
				progressResource = R.drawable.progress_half_and_quarter;
			
			//90%
			if(values >= 90)
				progressResource = R.drawable.progress_full;
			
			this.progressView.setBackgroundResource(progressResource);
			this.progressText.setText(values + "%");
		}
	}
}
