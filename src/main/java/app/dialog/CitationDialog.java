/*
 * Shows a document's citation in up to six styles and copies the chosen one to the clipboard. The
 * constructor reads six strings from the given map by fixed keys and hides the button of each
 * style whose value is "N/A". create() attaches one shared handler to the style buttons. A tap
 * fills in the style name and the HTML-rendered citation, rebinds the copy button to that raw
 * string, then swaps the button list for the citation panel. The copy button has no handler until
 * a style has been picked.
 */
package app.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk6143607.R;

import java.util.HashMap;

public class CitationDialog extends AlertDialog.Builder {

    public AlertDialog dialog;
    public View view;

    public TextView mlaButton, apaButton, chicagoButton, harvardButton, turabianButton, ieeeButton;
    public LinearLayout buttonContainer, citationContainer;
    public TextView citationText, styleName;

    public ImageButton copyButton;

    public Context context;

    /**
     * Filled from the map keys "mla", "apa", "chg", "hrv", "trb" and "iee"; the strings may hold
     * HTML markup, which is rendered for display but copied as-is.
     */
    public String mlaCitation, apaCitation, chicagoCitation, harvardCitation, turabianCitation, ieeeCitation; //Base citation


    /**
     * Each of the six keys must map to a non-null value, because equals is called on every lookup
     * result.
     */
    public CitationDialog(Context context, HashMap<String, String> citations) {
        super(context);

        this.context = context;

        view = LayoutInflater.from(context).inflate(R.layout.citation_dialog, null);
        setView(view);

        mlaButton = view.findViewById(R.id.citeMLA);
        apaButton = view.findViewById(R.id.citeAPA);
        chicagoButton = view.findViewById(R.id.citeCHG);
        harvardButton = view.findViewById(R.id.citeHRV);
        turabianButton = view.findViewById(R.id.citeTRB);
        ieeeButton = view.findViewById(R.id.citeIEE);

        copyButton = view.findViewById(R.id.btnCopy);

        styleName = view.findViewById(R.id.styleName);

        citationContainer = view.findViewById(R.id.citationContainer);
        buttonContainer = view.findViewById(R.id.buttonContainer);
        citationText = view.findViewById(R.id.citationText);

        mlaCitation = citations.get("mla");
        // Only the exact string "N/A" hides a style; any other value, including an empty one,
        // keeps its button visible.
        if (mlaCitation.equals("N/A")) {
            mlaButton.setVisibility(View.GONE);
        }

        apaCitation = citations.get("apa");
        if (apaCitation.equals("N/A")) {
            apaButton.setVisibility(View.GONE);
        }

        chicagoCitation = citations.get("chg");
        if (chicagoCitation.equals("N/A")) {
            chicagoButton.setVisibility(View.GONE);
        }

        harvardCitation = citations.get("hrv");
        if (harvardCitation.equals("N/A")) {
            harvardButton.setVisibility(View.GONE);
        }

        turabianCitation = citations.get("trb");
        if (turabianCitation.equals("N/A")) {
            turabianButton.setVisibility(View.GONE);
        }

        ieeeCitation = citations.get("iee");
        if (ieeeCitation.equals("N/A")) {
            ieeeButton.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces the copy button's click handler each time, so only the most recently shown style is
     * copied. A tap puts the raw string, markup included, on the clipboard as plain text labelled
     * "Bookshelf", shows a confirmation toast and dismisses.
     */
    private void bindCopyButton(final String citationValue) {
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipService = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipService.setPrimaryClip(ClipData.newPlainText("Bookshelf", citationValue));
                Toast.makeText(context, context.getString(R.string.citation_copied), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
    }


    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Example: a tap on the APA button sets the APA style label, shows
        // Html.fromHtml(apaCitation) and binds copy to apaCitation.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.citeMLA:
                        styleName.setText(context.getString(R.string.citation_mla));
                        citationText.setText(Html.fromHtml(mlaCitation));
                        bindCopyButton(mlaCitation);
                        break;
                    case R.id.citeAPA:
                        styleName.setText(context.getString(R.string.citation_apa));
                        citationText.setText(Html.fromHtml(apaCitation));
                        bindCopyButton(apaCitation);
                        break;
                    case R.id.citeCHG:
                        styleName.setText(context.getString(R.string.citation_chg));
                        citationText.setText(Html.fromHtml(chicagoCitation));
                        bindCopyButton(chicagoCitation);
                        break;
                    case R.id.citeHRV:
                        styleName.setText(context.getString(R.string.citation_hrv));
                        citationText.setText(Html.fromHtml(harvardCitation));
                        bindCopyButton(harvardCitation);
                        break;
                    case R.id.citeTRB:
                        styleName.setText(context.getString(R.string.citation_trb));
                        citationText.setText(Html.fromHtml(turabianCitation));
                        bindCopyButton(turabianCitation);
                        break;
                    case R.id.citeIEE:
                        styleName.setText(context.getString(R.string.citation_iee));
                        citationText.setText(Html.fromHtml(ieeeCitation));
                        bindCopyButton(ieeeCitation);
                        break;
                }
                // Runs after any tap. Nothing in this class makes the button list visible again,
                // so once a style is shown, the dialog stays on the citation panel.
                buttonContainer.setVisibility(View.GONE);
                citationContainer.setVisibility(View.VISIBLE);
            }
        };

        mlaButton.setOnClickListener(onClick);
        apaButton.setOnClickListener(onClick);
        chicagoButton.setOnClickListener(onClick);
        harvardButton.setOnClickListener(onClick);
        turabianButton.setOnClickListener(onClick);
        ieeeButton.setOnClickListener(onClick);

        return dialog;
    }

}
