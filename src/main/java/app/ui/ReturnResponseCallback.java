/*
 * Handles the server's reply to a read request made from a bookshelf row through a
 * ReturnBookListener. A valid loan opens the Reader with that row's JSON, and an invalid one drops
 * the row from the list. Any other code only shows the server's message.
 */
package app.ui;

import android.content.Intent;
import android.widget.Toast;

import app.util.ApiClient;
import id.weldelin.kbk6143607.Reader;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnResponseCallback implements ApiClient.ApiCallback {
    public final ReturnBookListener returnBookListener;

    public ReturnResponseCallback(ReturnBookListener returnBookListener) {
        this.returnBookListener = returnBookListener;
    }

    @Override
    public void onSuccess(JSONObject result) {
        try {
            int code = result.getInt("code");
            if (code == 200) {
                int isValid = result.getInt("valid");
                // A "valid" value above 0 opens the book with read_mode false. A value of 0 or
                // less leads to the message and removal of the row from the adapter's list.
                if (isValid > 0) {
                    //Allowed to read
                    Intent readBook = new Intent(returnBookListener.adapter.context, Reader.class);
                    readBook.putExtra("read_mode", false);
                    readBook.putExtra("data", returnBookListener.bookJson.toString());
                    readBook.putExtra("result", returnBookListener.annotationJson.toString());

                    returnBookListener.adapter.context.startActivity(readBook);
                } else {
                    Toast.makeText(returnBookListener.adapter.context, result.getString("msg"), Toast.LENGTH_SHORT).show();

                    returnBookListener.adapter.items.remove(returnBookListener.position);
                    returnBookListener.adapter.notifyItemRemoved(returnBookListener.position);
                    // Rows after the removed one shift down by one, and rebinding from that
                    // position refreshes the indexes their listeners hold. For example, removing
                    // index 1 of four rows moves the old index 2 to index 1.
                    returnBookListener.adapter.notifyItemRangeChanged(returnBookListener.position, returnBookListener.adapter.getItemCount());
                }
            } else {
                Toast.makeText(returnBookListener.adapter.context, result.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject result) {
        // Failures are reported through the adapter's ApiClient.showError.
        returnBookListener.adapter.api.showError();
    }
}
