package com.elnorel.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.utils.Tools;

import java.util.ArrayList;
import java.util.Map;

/**
 * Wraps a themed, title-less Dialog that shows a message with confirm and cancel buttons. Call
 * show() after construction to display it.
 */
public class ConfirmationDialog {
/** atributos*/
	private final String TAG = "ConfirmationDialog";
	private final int DIALOG_DIMENSIONS = RelativeLayout.LayoutParams.WRAP_CONTENT;
	private Dialog dialog;
	private Tools tools;
	
	/**
	 * Constructor de la clase
	 * @param context
	 * Clase de contexto
	 * @param message
	 * Mensaje a desplegar
	 * @param listeners
	 * Lista de los listeners para cada boton
	 */
	@SuppressLint("InflateParams")
	public ConfirmationDialog(Context context, String message, ArrayList<View.OnClickListener> listeners) {
		this.tools = new Tools(context);
    	this.tools.Log("V", this.TAG, "ConfirmationDialog", "Created");
    	
    	/** 1.- Se calcula el alto y largo de la pantalla, y se genera el diseño*/
    	Map<String, Integer> dimensions = this.tools.getScreenDimensions();
    	// Both keys must be present in the map, since unboxing a missing entry throws a
    	// NullPointerException.
    	int sw = dimensions.get("screen_width");
    	int sh = dimensions.get("screen_height");
    	// Keeps the shorter screen side, so the dialog width is the same in portrait and
    	// landscape.
    	if(sw > sh)
    		sw = sh;
    	
    	// Width is 80% of the shorter side using integer division, e.g. 1080 - 1080/5 = 864
    	// pixels. Height wraps the content.
    	RelativeLayout.LayoutParams parametros = new RelativeLayout.LayoutParams(sw - sw/5, this.DIALOG_DIMENSIONS);
    	parametros.setMargins(10, 10, 10, 10);
    	View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirmation, null);
    	this.setViews(view,message,listeners, sw, sh);
    	
    	/** 2.- Se crea el dialogo*/
    	this.dialog = new Dialog(context, R.style.Theme_Transparent);
    	// The back key and touches outside the dialog both close it without calling either
    	// listener.
    	this.dialog.setCancelable(true);
    	this.dialog.setCanceledOnTouchOutside(true);
    	this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.dialog.setContentView(view, parametros);
    	
    	//carga la animacion para abrir el pop up
    	Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
    	view.startAnimation(animFadeIn);
	}
	
	/**
	 * Metodo que establece todos los componentes visuales del dialogo
	 * @param view
	 * Vista donde se ubicaran los componentes
	 * @param message
	 * Mensaje a desplegar
	 * @param listeners
	 * Lista de listeners (confirmar, cancelar)
	 */
	private void setViews(View view, String message, ArrayList<View.OnClickListener> listeners, int sw, int sh)
	{
		//colocamos el mensaje
		TextView title = (TextView) view.findViewById(R.id.textView1);
		// The message is wrapped at 20 characters per line. The auxiliary view gets the same text.
		title.setText(this.tools.getCharsPerLineString(message, 20));
		
		//colocamos el mensaje auxiliar
		title = (TextView) view.findViewById(R.id.textView1Aux);
		title.setText(this.tools.getCharsPerLineString(message, 20));
    	
    	//asignamos el listener a los botones
    	if(listeners != null)
    	{
    		// When listeners is not null it must hold at least two entries: index 0 for confirm
    		// and index 1 for cancel. A null list leaves both buttons without handlers.
    		View confirm = view.findViewById(R.id.confirmButton);
    		confirm.setOnClickListener(listeners.get(0));
    	
    		View cancel = view.findViewById(R.id.cancelButton);
    		cancel.setOnClickListener(listeners.get(1));
    	}
	}
	
	/**
	 * Metodo que cierra el dialogo
	 */
	public void dismiss()
	{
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
}
