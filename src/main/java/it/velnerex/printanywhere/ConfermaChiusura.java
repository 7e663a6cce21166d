/*
 * Shows an exit confirmation with the chiusura title and message. Confirming ends the whole
 * process with System.exit(0), and only if that throws finishes the context as an Activity; the
 * other button just cancels the dialog. If the window cannot take the dialog (BadTokenException),
 * the same exit path runs at once without asking, and the fallback cast needs context to be an
 * Activity.
 */
package it.velnerex.printanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

public class ConfermaChiusura {
	public static void chiusura(final Context context)
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	    alertDialog.setTitle(context.getResources().getString(R.string.chiusura));
	    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
	    alertDialog.setMessage(context.getResources().getString(R.string.d_chiusura));
	    alertDialog.setButton(context.getResources().getString(R.string.conferma), new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	          try 
	          {
	            System.exit(0);
	          }catch(Exception e){
	        	  ((Activity)context).finish();
	          }
	        }
	    }); 
	    
	    alertDialog.setButton2(context.getResources().getString(R.string.negazione), 
	    		new DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dialog, int which)
	    	{
	    		alertDialog.cancel();
	    	}
	    });
	    if(alertDialog != null)
	    {
	    	try {
				 alertDialog.show();
			} catch (WindowManager.BadTokenException e) {
				 try {
				      System.exit(0);
				    }catch(Exception e2){
				    	((Activity)context).finish();
				    }	
			}
	    }
	}
}
