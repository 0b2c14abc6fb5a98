/*
 * Scans one barcode in a dialog and reports its text to the listener. The constructor only
 * inflates the layout and stores its inputs. create() ties the camera to the dialog's lifecycle:
 * showing the dialog starts a decode and resumes the camera, and dismissing it, by Cancel or by a
 * result, pauses the camera. A decoded result beeps, dismisses the dialog, then reaches the
 * listener.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import id.weldelin.kbk6143607.R;

import java.util.List;

/**
 * Builds a non-cancelable scanner dialog. The caller supplies the intent and the beep manager,
 * and scanning is configured in create().
 */
public class QrScanDialog extends AlertDialog.Builder {
    public Button cancelButton;
    public Intent intent;
    public DecoratedBarcodeView scannerView;
    public BeepManager beepManager;
    public AlertDialog dialog;
    public View dialogView;
    public OnCodeScannedListener listener;
    /**
     * Built in create() because it must dismiss the dialog made there; it stays null until then.
     */
    public BarcodeCallback barcodeCallback;

    public QrScanDialog(Context context, Intent intent, BeepManager beepManager, OnCodeScannedListener listener) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        dialogView = layoutInflater.inflate(
                R.layout.reading_partner_scan_dialog, null);
        setView(dialogView);
        setCancelable(false);
        cancelButton = dialogView.findViewById(R.id.btnCancel);
        scannerView = dialogView.findViewById(R.id.QRScanner);
        this.beepManager = beepManager;
        this.intent = intent;
        this.listener = listener;
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        barcodeCallback = new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // A null result still beeps and closes the dialog but reports nothing.
                beepManager.playBeepSoundAndVibrate();
                dialog.dismiss();
                if(result != null) {
                    listener.onCodeScanned(result.getText());
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        };
        // Decoding options come from the caller's intent, and the view's status text is cleared.
        scannerView.initializeFromIntent(intent);
        scannerView.setStatusText("");
        // The camera runs only while the dialog shows (so after the permission is given), with a
        // new single decode each time.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // decodeSingle hands at most one result to barcodeCallback, which then dismisses
                // the dialog.
                scannerView.decodeSingle(barcodeCallback);
                scannerView.resume();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Pausing stops the camera whether the dialog was closed by Cancel or by a scan.
                scannerView.pause();
            }
        });
        return dialog;
    }

    public interface OnCodeScannedListener {
        void onCodeScanned(String qrCode);
    }
}
