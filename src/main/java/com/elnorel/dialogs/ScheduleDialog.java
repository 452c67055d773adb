package com.elnorel.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.pojos.Schedule;
import com.elnorel.utils.Tools;

/**
 * Clase que implementa un dialogo con las fechas para
 * un contrato.
 */
public class ScheduleDialog {
/** atributos*/
	private final String TAG = "ScheduleDialog";
	private final int DIALOG_DIMENSIONS = RelativeLayout.LayoutParams.WRAP_CONTENT;
	private Dialog dialog;
	
	/**
	 * Constructor de la clase
	 * @param context
	 * La clase de contexto
	 * @param sched
	 * Las fechas para el contrato
	 */
	@SuppressLint("InflateParams")
	public ScheduleDialog(Context context, Schedule sched) {
		Tools tools = new Tools(context);
    	tools.Log("V", this.TAG, "ScheduleDialog", "Created");
    	
    	/** 1.- Se genera el diseño*/
    	RelativeLayout.LayoutParams parametros = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, this.DIALOG_DIMENSIONS);
    	View view = LayoutInflater.from(context).inflate(R.layout.dialog_schedule, null);
    	// Tapping the title closes the dialog, in addition to the back key and outside touches.
    	View title = view.findViewById(R.id.title);
    	title.setOnClickListener(this.dismissListener);
    	this.setViews(view, sched);
    	
    	/** 2.- Se crea el dialogo*/
    	this.dialog = new Dialog(context, R.style.Theme_Transparent);
    	this.dialog.setCancelable(true);
    	this.dialog.setCanceledOnTouchOutside(true);
    	this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// The dialog wraps its content in both directions instead of being sized from the screen.
    	this.dialog.setContentView(view, parametros);
	}
	
	/**
	 * Metodo que asigna las vistas para desplegar los datos
	 * @param view
	 * Vista donde se asignaran los datos
	 * @param sched
	 * Datos que se despliegan
	 */
	private void setViews(View view, Schedule sched)
	{
		// Each date getter must return a non-null value. A blank or whitespace-only date hides its
		// whole row instead of showing an empty label.
		if(!sched.getDateBeginContract().trim().isEmpty())
		{
			TextView dateBegin = (TextView) view.findViewById(R.id.date_begin_contract);
			dateBegin.setText(sched.getDateBeginContract());
		}
		else
			view.findViewById(R.id.relativeLayout1).setVisibility(View.GONE);
		
		// Same rule for the contract end date: a blank value hides its row.
		if(!sched.getDateEndContract().trim().isEmpty())
		{
			TextView dateEnd = (TextView) view.findViewById(R.id.date_end_contract);
			dateEnd.setText(sched.getDateEndContract());
		}
		else
			view.findViewById(R.id.relativeLayout2).setVisibility(View.GONE);
		
		// Same rule for the rescheduling date: a blank value hides its row.
		if(!sched.getDateRescheduling().trim().isEmpty())
		{
			TextView dateRsc = (TextView) view.findViewById(R.id.date_rescheduling);
			dateRsc.setText(sched.getDateRescheduling());
		}
		else
			view.findViewById(R.id.relativeLayout5).setVisibility(View.GONE);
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

	/**
	 * Metodo que despliega el dialogo
	 */
	public void show()
	{
		this.dialog.show();
	}
	
	/**
	 * Listener que cierra el dialogo
	 */
	private View.OnClickListener dismissListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
}
