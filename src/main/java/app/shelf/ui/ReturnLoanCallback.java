/*
 * Handles the server's reply to a loan return started by BookShelfFragment.returnLoan, working
 * directly on that fragment's public views, list and adapter. It keeps the fragment, the row
 * position and the loan id, so a success can drop that row and a 401 retry can resend the same
 * return.
 */
package app.shelf.ui;

import android.view.View;
import android.widget.Button;

import app.util.ApiClient;
import app.dialog.CustomAlertDialog;

import id.weldelin.kbk6143607.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnLoanCallback implements ApiClient.ApiCallback {

    public final BookShelfFragment fragment;
    public final int position;
    public final String loanId;

    public ReturnLoanCallback(BookShelfFragment fragment, int position, String loanId) {
        this.fragment = fragment;
        this.position = position;
        this.loanId = loanId;
    }

    @Override
    public void onSuccess(JSONObject responseObj) {
        // The loader that returnLoan showed is hidden for every response code before the body is
        // read.
        fragment.loadingLayout.setVisibility(View.GONE);
        fragment.contentContainer.setVisibility(View.VISIBLE);

        try {
            int code = responseObj.getInt("code");

            switch (code) {
                case 200:
                    // Uses the index captured when returnLoan was called and removes only that
                    // row, without reloading the shelf.
                    fragment.items.remove(position);
                    fragment.adapter.notifyDataSetChanged();

                    break;
                case 401:
                    fragment.errorLayout.setVisibility(View.VISIBLE);
                    fragment.contentContainer.setVisibility(View.GONE);

                    Button btnRetry = fragment.errorLayout.findViewById(R.id.btnRetry);
                    // The retry calls returnLoan again, which sends a new request with a new
                    // callback holding the same loan id and position.
                    btnRetry.setOnClickListener(v -> {
                        fragment.errorLayout.setVisibility(View.GONE);

                        fragment.returnLoan(loanId, position);
                    });

                    break;
                // Other codes show the server's "msg" in an alert and leave the list unchanged.
                default:
                    CustomAlertDialog alert = new CustomAlertDialog(fragment.context);
                    alert.setTitle(fragment.context.getString(R.string.attention));
                    alert.setMessage(responseObj.getString("msg"));
                    alert.okButton.setOnClickListener(v -> alert.dialog.dismiss());
                    alert.create().show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject errorObj) {
        fragment.api.showError();
    }
}
