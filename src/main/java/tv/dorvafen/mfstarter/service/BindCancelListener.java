/*
 * Handles the negative button of the bind confirmation dialog by closing the dialog and reporting
 * a failed bind through the pending bind request.
 */
package tv.dorvafen.mfstarter.service;

import android.content.DialogInterface;

import tv.dorvafen.mfstarter.message.handler.BindMessageHandler;

class BindCancelListener implements DialogInterface.OnClickListener {

    final MFStarterService service;
    final BindMessageHandler bindRequest;

    BindCancelListener(MFStarterService service, BindMessageHandler bindRequest) {
        this.service = service;
        this.bindRequest = bindRequest;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        bindRequest.sendBindResult(false);
    }

}
