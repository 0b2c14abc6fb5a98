/*
 * Non-cancelable dialog that shows a QR code rendered with ZXing and closes through its close
 * button. create() builds the dialog and wires the button. showQrCode encodes a string into a 250
 * by 250 bitmap through createQrBitmap and places it in the image view. Rendering turns the
 * writer's bit matrix into one pixel per matrix cell, black for set cells and white otherwise.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import id.weldelin.kbk6143607.R;

public class QrCodeDialog extends AlertDialog.Builder {
    public View dialogView;
    public AlertDialog dialog;
    public ImageView qrImageView;
    public ImageButton closeButton;

    public QrCodeDialog(Context context) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        dialogView = layoutInflater.inflate(R.layout.qr_code_dialog, null);
        setView(dialogView);
        setCancelable(false);
        qrImageView = dialogView.findViewById(R.id.qrImage);
        closeButton = dialogView.findViewById(R.id.btnClose);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public void showQrCode(String code) {
        try {
            // If the writer rejects the value with IllegalArgumentException, createQrBitmap
            // returns null and the image view is given null.
            Bitmap bitmap = createQrBitmap(code, 250, 250);
            qrImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public final Bitmap createQrBitmap(String qrCodeValue, int width, int height) throws WriterException, NullPointerException {
        BitMatrix matrix;
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            // The writer scales the code into a matrix of at least the requested width and height,
            // so the matrix's own size is read back below rather than assumed.
            matrix = writer.encode(qrCodeValue,BarcodeFormat.QR_CODE, width, height, null);
        }
        catch (IllegalArgumentException e) {
            return null;
        }

        int bitMatrixWidth = matrix.getWidth();
        int bitMatrixHeight = matrix.getHeight();
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        // Set modules become black pixels, the rest white
        for (int y = 0; y < bitMatrixHeight; y++) {
            // Each row starts at y times the matrix width in the flat array; for a 250-wide
            // matrix, row 2 starts at index 500.
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                pixels[offset + x]= matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, width, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

}
