/*
 * Gives list screens a common base: onCreate inflates a shared scrolling layout, then initViews
 * runs. initViews looks up the loading, connection-error, content, swipe-refresh, list and
 * load-more views into public fields, and builds an error dialog that has only an OK button. The
 * layout must be set before initViews runs, because each lookup searches the inflated views.
 */
package id.weldelin.kbk6143607.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ApiClient;
import app.dialog.CustomAlertDialog;

import id.weldelin.kbk6143607.R;

import pl.droidsonroids.gif.GifImageView;

public class BaseScrollingActivity extends AppCompatActivity{
	
	public Context context=this;
	
	public ApiClient apiClient;
	public CustomAlertDialog errorDialog;
	public RecyclerView recyclerView;
	
	/**
	 * Paging starts on page 1 with nothing loaded and a page size of 100. Nothing shown here
	 * changes these values.
	 */
	public int currentPage=1;
	public int loadedCount=0;
	public int totalCount=0;
	public int pageSize=100;
	
	public ConstraintLayout contentContainer;
	public GifImageView loadMoreView;
	
	public View loadingView;
	public View connectionErrorView;
	public SwipeRefreshLayout swipeRefreshLayout;
	
	/**
	 * Needs a theme that supplies a support action bar, because getSupportActionBar() is called on
	 * it directly.
	 */
	public void showEmptyMessage(String message){
		
		TextView emptyMessageText=new TextView(this);
		emptyMessageText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		emptyMessageText.setText(message);
		emptyMessageText.setTextColor(ContextCompat.getColor(context, R.color.colorCloud));
		
		// show the custom view in the action bar
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(emptyMessageText);
		// setDisplayOptions replaced every option with custom-view only, so this call adds the up
		// arrow back next to the message.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}
	
	public void initViews(){
		
		// Fetched here rather than at field declaration, so the client is created only once the
		// activity is running.
		apiClient= ApiClient.getInstance(context);
		
		connectionErrorView=findViewById(R.id.connectionErrorLayout);
		loadingView=findViewById(R.id.loadingLayout);
		contentContainer=findViewById(R.id.contentContainer);
		swipeRefreshLayout=findViewById(R.id.swipeRefreshLayout);
		recyclerView=findViewById(R.id.recyclerView);
		loadMoreView=findViewById(R.id.loadMore);
		
		errorDialog=new CustomAlertDialog(context);
		// Hiding the cancel button leaves OK as the dialog's only action, and OK just dismisses
		// it.
		errorDialog.cancelButton.setVisibility(View.GONE);
		errorDialog.okButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					errorDialog.dialog.dismiss();
				}
			});
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_scroll_layout);
		
		initViews();
		
	}
	
}
