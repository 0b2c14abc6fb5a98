/*
 * Shows a book's title, author, publisher and cover in a non-cancelable dialog and offers to add
 * the book to a cart. The constructor inflates the layout and finds the views. The setters and
 * loadCover fill them, and setBookId stores the id. create() wires close to dismiss and the cart
 * button to dismiss and then pass the stored id to CartListener. If setBookId was never called,
 * the listener receives null.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import app.util.RoundedCornersTransform;

import com.squareup.picasso.RequestCreator;

import id.weldelin.kbk6143607.R;

public class DonationDialog extends AlertDialog.Builder{

    public AlertDialog dialog;
    public View view;
    public Button cartButton;
    public ImageButton closeButton;

    public TextView titleView, authorView, publisherView;
    public ImageView coverView;

    public CartListener listener;
    /**
     * Read only when the cart button is tapped, so it may be set before or after create().
     */
    private String bookId;

    public DonationDialog(Context context, CartListener listener) {
        super(context);

        view = LayoutInflater.from(context).inflate(R.layout.donation_dialog, null);
        setView(view);
        setCancelable(false);

        titleView = view.findViewById(R.id.bookTitle);
        authorView = view.findViewById(R.id.bookAuthor);
        publisherView = view.findViewById(R.id.bookPublisher);
        coverView = view.findViewById(R.id.bookCover);

        cartButton = view.findViewById(R.id.btnCart);
        closeButton = view.findViewById(R.id.btnClose);

        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setPublisher(String name) {
        publisherView.setText(name);
    }

    public void setAuthor(String name) {
        authorView.setText(name);
    }

    public void setBookId(String id) {
        this.bookId = id;
    }

    /**
     * Picasso loads the image asynchronously, scales it to fill the view with center cropping, and
     * applies RoundedCornersTransform with arguments 22 and 0 before setting it into coverView.
     */
    public void loadCover(String url) {
        RequestCreator request = Picasso.get().load(url);
        request.fit();
        request.centerCrop();
        request.transform(new RoundedCornersTransform(22, 0));
        request.into(coverView);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onAddToCart(bookId);
            }
        });

        return dialog;
    }

    public interface CartListener {
        void onAddToCart(String bookId);
    }

}
