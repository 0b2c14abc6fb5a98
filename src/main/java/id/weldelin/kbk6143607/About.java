/*
 * Shows the about screen. The version label is the build-version string with a fixed " 4.0.0"
 * appended, and tapping the OK button finishes the activity, which returns to the screen below it.
 */
package id.weldelin.kbk6143607;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {

    public TextView versionText;
    public Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        versionText = findViewById(R.id.versionInfo);
        versionText.setText(getString(R.string.build_version) + " 4.0.0");

        okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
