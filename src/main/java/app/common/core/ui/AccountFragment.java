/*
 * Shows the signed-in user's name and email and turns each menu row into a link to an account
 * screen. The "data" argument holds the whole profile answer; the profile object is nested under
 * its "data" key, parsed once when the view is made and kept for the edit screen. Most rows start
 * their screen with no extras. The edit row sends the profile along, and sign-out clears the
 * session before replacing the task with SignIn.
 */
package app.common.core.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.ApiClient;

import id.weldelin.kbk6143607.About;
import id.weldelin.kbk6143607.AccountEdit;
import id.weldelin.kbk6143607.ContentRequest;
import id.weldelin.kbk6143607.Inbox;
import id.weldelin.kbk6143607.R;
import id.weldelin.kbk6143607.ReadingPartnerList;
import id.weldelin.kbk6143607.SignIn;
import id.weldelin.kbk6143607.TransactionList;
import id.weldelin.kbk6143607.UserQuotes;
import id.weldelin.kbk6143607.UserReadHistory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account tab of Main: shows the profile answer Main loaded (the "data" argument, whole) and opens
 * the account screens. Signing out clears the session and starts SignIn on a fresh task.
 */
public class AccountFragment extends Fragment {
    public Context context;
    public ApiClient api;
    public TextView nameView, emailView;
    /**
     * The profile object of the answer; AccountEdit gets it as its "data" extra.
     */
    public JSONObject profile = new JSONObject();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        api = ApiClient.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameView = view.findViewById(R.id.profileName);
        emailView = view.findViewById(R.id.profileEmail);
        try {
            // getString throws on a missing key, so without "nama" the email is not shown either;
            // the profile object is kept in any case.
            profile = new JSONObject(getArguments().getString("data")).getJSONObject("data");
            nameView.setText(profile.getString("nama"));
            emailView.setText(profile.getString("username"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        view.findViewById(R.id.menuAccountEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AccountEdit.class);
                // The nested profile is serialized at the moment of the tap, so AccountEdit gets
                // the object itself and not the whole answer.
                intent.putExtra("data", profile.toString());
                startActivity(intent);
            }
        });
        openOnClick(view.findViewById(R.id.menuTransactions), TransactionList.class);
        openOnClick(view.findViewById(R.id.menuInbox), Inbox.class);
        openOnClick(view.findViewById(R.id.menuQuotes), UserQuotes.class);
        openOnClick(view.findViewById(R.id.menuReadHistory), UserReadHistory.class);
        openOnClick(view.findViewById(R.id.menuPartners), ReadingPartnerList.class);
        openOnClick(view.findViewById(R.id.menuContentRequest), ContentRequest.class);
        openOnClick(view.findViewById(R.id.menuAbout), About.class);

        view.findViewById(R.id.menuSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TASK with NEW_TASK empties the back stack, so Back on SignIn cannot return
                // to the signed-out screens.
                api.clearSession();
                Intent intent = new Intent(context, SignIn.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * A tap on the row opens the screen, with no extras.
     */
    public final void openOnClick(View row, final Class<?> screen) {
        // screen is final so the listener can capture it; each row keeps its own class.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, screen));
            }
        });
    }
}
