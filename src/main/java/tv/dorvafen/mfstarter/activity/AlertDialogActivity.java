/*
 * Shows a non-cancellable notice chosen by the integer "state" extra and lets the user either
 * leave or install the APK named by the "apkPath" extra. Installing is handed to
 * InstallClickListener and leaving to ExitDialogClickListener, and both receive this activity.
 */
package tv.dorvafen.mfstarter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import tv.dorvafen.mfstarter.R;

/**
 * Something wrong occurred, show a dialog to notice the user.
 */
public class AlertDialogActivity extends Activity {
	
	/**
	 * Codes compared with the "state" extra. Any other non-negative value still builds a dialog,
	 * with an empty message.
	 */
	private final int STATE_NOT_DOWNLOADED = 0;
	private final int STATE_NOT_INSTALLED = 1;
	private final int STATE_NEED_INSTALL = 2;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        
        // A missing "state" reads as -1, which skips the whole dialog block below.
        int state = extras.getInt("state", -1);
        String apkPath = extras.getString("apkPath");
        String apkName = extras.getString("apkName");
        String message = "";
        switch(state) {
        case STATE_NOT_DOWNLOADED:
        	message = getString(R.string.not_downloaded);
        	break;
        case STATE_NOT_INSTALLED:
        	message = getString(R.string.not_installed);
        	break;
        case STATE_NEED_INSTALL:
        	message = getString(R.string.need_install);
        	break;
        default:
        	break;
        
        }
        
        
        
        if (state != -1) {
            InstallClickListener installListener = new InstallClickListener(AlertDialogActivity.this
            		, apkPath);
            ExitDialogClickListener exitListener = new ExitDialogClickListener(AlertDialogActivity.this);
            AlertDialog.Builder builder = new AlertDialog.Builder(AlertDialogActivity.this);
            // Because the dialog is not cancellable, the back key cannot dismiss it, so one of the
            // buttons must be chosen.
            builder.setTitle(R.string.notification)
                    .setMessage(message)
                    .setCancelable(false);
            // STATE_NOT_DOWNLOADED gets a single OK that exits. Every other state gets Yes to
            // install apkPath and No to exit.
            if(state == STATE_NOT_DOWNLOADED)
            	builder.setPositiveButton(R.string.ok, exitListener);
            else
            	builder.setPositiveButton(R.string.yes, installListener);
            
            if (state != STATE_NOT_DOWNLOADED) {
                builder.setNegativeButton(R.string.no, exitListener);
            }
    
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

}
