/*
 * Runs the whole reading session for one book. It reads the book and reading JSON from the intent,
 * downloads the saved XFDF annotations when there are any, downloads the PDF or reuses a cached
 * copy, and opens it in the PlugPDF ReaderView on a background thread. Annotation tools, search,
 * text-to-speech and page navigation are then wired on the UI thread, and the first page callback
 * imports the annotations and jumps to the stored or searched page. In read mode two timers report
 * reading status and end the session after idle time; closing the book returns it to the server,
 * then uploads or deletes the annotations before finishing. The activity also finds other readers
 * of the same book, sends discussion invitations and runs a chat view backed by chatMessages, fed
 * by its own sends and by local broadcasts, with one ChatService started per session.
 */
package id.weldelin.kbk6143607;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.AnnotToolEventListener;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.acroform.BaseField;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotSetting;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotToolSelect;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;
import com.epapyrus.plugpdf.core.gesture.BaseGestureProcessor;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.PageViewListener;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.google.android.material.navigation.NavigationView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.squareup.picasso.Picasso;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.squareup.picasso.RequestCreator;

import app.ui.SpaceItemDecoration;
import app.ui.DiscussionAdapter;
import app.ui.DiscussionListAdapter;
import app.dialog.FriendListAdapter;
import app.dialog.AnnotationColorDialog;
import app.dialog.AnnotationCommentDialog;
import app.dialog.AnnotationDialog;
import app.dialog.AnnotationSelectDialog;
import app.dialog.CitationDialog;
import app.dialog.CustomAlertDialog;
import app.dialog.ReaderPermissionDialog;
import app.dialog.LoadingDialog;
import app.dialog.InvitationDialog;
import app.dialog.ReadingPartnerDialog;
import app.dialog.TextCopyDialog;
import app.util.ApiClient;
import lib.app.common.util.BookLoader;
import app.util.RoundedCornersTransform;

import id.weldelin.kbk6143607.utils.ChatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ColorPickerDialogListener because the colour picker opened from the navigation menu
 * reports back to the activity it was shown from. The dialog id it returns is the tool row id
 * picked in AnnotationColorDialog, and onColorSelected maps that id to an annotation tool.
 */
public class Reader extends AppCompatActivity implements ColorPickerDialogListener {

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    /**
     * Holds the activity itself so anonymous listeners and callbacks can pass a Context without
     * writing Reader.this. It is set at construction, before onCreate runs.
     */
    public Context context = this;

    public NavigationView navigationView;
    public View loadingLayout;
    public View findReaderLayout;
    public Button cancelFindButton;
    /**
     * The PlugPDF viewer that owns the open document. Page index, page count, search, gesture
     * mode, annotation tools and XFDF import or export all go through it, so those calls assume
     * openBook has already opened data into it.
     */
    public ReaderView readerView;
    public TextView bookTitleView, citationsView;
    public ImageView coverImage;
    public TextView pageNumberView;
    public SeekBar pageSeekBar;

    public RelativeLayout searchBar;
    public EditText searchKeyword;
    public ImageButton nextSearchButton, previousSearchButton;
    /**
     * Both loading dialog fields are built once in initViews. The single AlertDialog is shown
     * before most server calls and passed to repository.post with the callback, so one dialog
     * serves every request on this screen, including the nested requests in copySelectedText.
     */
    public LoadingDialog loadingDialogBuilder;
    public androidx.appcompat.app.AlertDialog loadingDialog;
    public View readerChooserLayout;
    public RecyclerView finderRecyclerView;
    public CheckBox selectAllCheckBox;
    public Button inviteButton, cancelInviteButton;
    public LinearLayoutManager finderLayoutManager;

    /**
     * loadBookData fills these from the data extra. bookId goes into nearly every request and into
     * annotation file names, and androidFileName is the local name of the cached PDF in the files
     * folder. The six style strings are also copied into citationStyles for the citation dialog.
     */
    public String bookId,
            bookTitle,
            coverFileUrl,
            androidFileName,
            publishYear,
            mlaStyle,
            chicagoStyle,
            apaStyle,
            turabianStyle,
            harvardStyle,
            ieeeStyle,
            author,
            publisher,
            language,
            isbn;

    /**
     * Cleared each time the reader view is switched back to VIEW gestures, either from the drawer
     * or from an annotation edit state of 0.
     */
    public boolean isEditingGesture;

    /**
     * Page index to open after the first page loads. It comes from page_index in the reading JSON,
     * or from the page_idx extra in search mode. Outside search mode the default 0 means no jump
     * is made.
     */
    public int startPageIdx = 0;

    /**
     * readingId holds id_baca in read mode and "-" otherwise, and it is sent with the status,
     * return and error requests. An annotationFileName of "0" tells loadBookData there is no saved
     * annotation file to fetch.
     */
    public String readingId,
            annotationFileUrl,
            annotationFileName;

    /**
     * Shared ApiClient from getInstance. It is used for HTTP posts, request headers, the local
     * chat store, text files, and helpers such as the date string and Roman numerals.
     */
    public ApiClient repository;
    /**
     * bookFile is the cached PDF and annotationFile the downloaded XFDF, both directly inside
     * getFilesDir. bookFile is reused on later opens when it already exists.
     */
    public File bookFile, annotationFile;
    public BookLoader bookLoader;

    /**
     * Set in loadBookData when an annotation file name is given, and cleared again if the download
     * fails. onGoToPage therefore imports XFDF only when the file was actually written.
     */
    public boolean hasAnnotationFile = false;
    /**
     * Guards the one-time work in onGoToPage. Seek bar setup, XFDF import, the jump to the saved
     * page and the search replay happen on the first page callback only.
     */
    public boolean firstPageLoad = true;
    /**
     * Mirrors the visibility of the search bar, and the prev and next buttons do nothing while it
     * is false. loadBookData seeds it from the search_mode extra so a search can be replayed after
     * opening.
     */
    public boolean searchMode = false;
    /**
     * Number of leading pages labelled with Roman numerals, taken from halaman_romawi.
     * copySelectedText uses it to turn a page index into the printed page label sent to the server
     * and put on the clipboard.
     */
    public int romanPageOffset;
    /**
     * Taken from bacakan. Only the value 1 lets the text selection dialog read text aloud.
     */
    public int readAloudMode;
    public TextToSpeech tts;

    /**
     * Each player reads its asset through the descriptor's file, offset and length. The
     * descriptors therefore stay open until onDestroy closes them after releasing the players.
     */
    public AssetFileDescriptor pageFlipSoundFd;
    public MediaPlayer pageFlipSound;

    public AssetFileDescriptor invitationSoundFd;
    public MediaPlayer invitationSound;

    public AssetFileDescriptor incomingSoundFd;
    public MediaPlayer incomingSound;
    /**
     * 1 means the user is actively reading. It is set on the first page load and on every scroll,
     * and reset to 0 when the read timeout expires. statusUpdateTimer sends a report only while it
     * is 1.
     */
    public int readStatus = 0;
    /**
     * From the read_mode extra, true when absent. False skips the id_baca lookup, the status
     * timers and the bookReturn request, and closing then goes straight to
     * saveAnnotationsAndClose.
     */
    public boolean readMode = true;
    /**
     * Becomes true on the UI thread right after openData returns. Until then
     * saveAnnotationsAndClose skips the annotation scan and just finishes.
     */
    public boolean documentOpened;
    /**
     * Citation texts under the keys mla, chg, trb, apa, hrv and iee, handed as a whole to
     * CitationDialog.
     */
    public HashMap<String, String> citationStyles = new HashMap<>();

    /**
     * Readers returned by findReaders, one map per reader. The invite button reads each map's
     * selected value, which the select-all checkbox rewrites to "1" or "0".
     */
    public ArrayList<HashMap<String, String>> readersList = new ArrayList<>();
    public FriendListAdapter readersAdapter;

    public boolean discussionJoined = false; // user joined discussion once
    public String discussionSessionId = "-"; // user-joined discussion session id

    public View discussionLayout; // chat view
    public ImageButton viewBookButton, chatSendButton;
    public EditText chatMessageInput; // message field

    public RecyclerView chatRecyclerView; // discussion RecyclerView
    public LinearLayoutManager chatLayoutManager;
    public DiscussionAdapter chatAdapter;
    /**
     * Backing list for chatAdapter. onDiscussionSelected replaces it with a new list from the
     * local store and builds a new adapter on it. Code that adds messages must therefore go
     * through this field and the current chatAdapter, not through a saved reference.
     */
    public ArrayList<HashMap<String, String>> chatMessages = new ArrayList<>();

    /**
     * statusUpdateTimer runs for 60 seconds and reports the reading status each time it ends.
     * readTimeoutTimer runs for 30 minutes (1800000 ms), is restarted by every scroll and ends the
     * session when it expires. Both are created together, only in read mode and only after the
     * book opens.
     */
    public CountDownTimer statusUpdateTimer, readTimeoutTimer;
    /**
     * Intent of the running ChatService for the current session. It is kept so the service can be
     * stopped before another session starts and in onDestroy.
     */
    public Intent chatServiceIntent;
    /**
     * Built in initViews but attached to the send button only once a session is selected or
     * started. Until then the button does nothing, because no discussionSessionId is known yet.
     */
    public View.OnClickListener sendMessageListener;

    /**
     * chatMenuItem is used both by the toolbar and by the drawer's chat group item.
     * unreadMessageView is the badge inside its action view and stays null until the options menu
     * is created.
     */
    public MenuItem chatMenuItem;
    public TextView unreadMessageView;

    public View discussionListLayout;
    public ImageButton exitGroupButton;

    public RecyclerView discussionListView;
    public LinearLayoutManager discussionListManager;
    public DiscussionListAdapter discussionListAdapter;
    /**
     * Paged discussion list for this book. A request for page 1 clears the list first,
     * discussionShown adds the show count of each response, and discussionTotal keeps the server's
     * total. discussionLimit, 100, is sent as the page size.
     */
    public ArrayList<HashMap<String, String>> discussionList = new ArrayList<>();
    /**
     * Set when the list is first requested, so reopening the chat list reuses the rows already
     * loaded. exitDiscussion clears it so the next open reloads from page 1.
     */
    public boolean discussionListLoaded = false;

    public int discussionPage = 1;
    public int discussionTotal = 0;
    public int discussionShown = 0;
    public int discussionLimit = 100;

    public int unreadCount = 0;

    /**
     * The order matters. initViews must find every view before loadBookData writes the drawer
     * header and starts downloads whose callbacks touch those views. The five receivers registered
     * at the end match only their exact action strings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader);

        repository = ApiClient.getInstance(context);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // Read before loadBookData, which decides from it whether id_baca is required.
        readMode = getIntent().getBooleanExtra("read_mode", true);

        // init views
        initViews();
        // load book data
        loadBookData();

        // register all broadcast receivers
        LocalBroadcastManager.getInstance(context).registerReceiver(newAnnotationReceiver, new IntentFilter("BROADCAST_NEW_ANNOTATION"));
        LocalBroadcastManager.getInstance(context).registerReceiver(newDiscussionReceiver, new IntentFilter("BROADCAST_NEW_DISCUSSION"));
        LocalBroadcastManager.getInstance(context).registerReceiver(acceptDiscussionReceiver, new IntentFilter("BROADCAST_ACCEPT_DISCUSSION"));
        LocalBroadcastManager.getInstance(context).registerReceiver(incomingMessageReceiver, new IntentFilter("BROADCAST_INCOMING_MSG"));
        // onDestroy unregisters these same five receivers. A receiver added here must be removed
        // there too, or it keeps the finished activity reachable.
        LocalBroadcastManager.getInstance(context).registerReceiver(exitDiscussionReceiver, new IntentFilter("BROADCAST_EXIT_DISCUSSION"));
    }

    /**
     * The chat item uses a custom action view, which takes clicks itself, so its click listener
     * forwards them to onOptionsItemSelected. The badge starts hidden and refreshUnreadBadge shows
     * it once there is a count. Returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_searching, menu);
        chatMenuItem = menu.findItem(R.id.navigation_chat);
        // If the menu has no chat item, the badge stays null and refreshUnreadBadge returns early
        // each time.
        if (chatMenuItem != null) {
            View actionView = chatMenuItem.getActionView();

            unreadMessageView = actionView.findViewById(R.id.unreadMessage);
            unreadMessageView.setVisibility(View.GONE);

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOptionsItemSelected(chatMenuItem);
                }
            });
        }

        return true;
    }

    /**
     * The search item toggles both searchMode and the search bar, and opening search also closes
     * an open chat so matches show on the pages. The chat item opens the discussion list over the
     * reader and loads it from the server only the first time. Every item returns true, which
     * marks the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigation_search) {
            if (!searchMode) {
                searchMode = true;
                if (discussionLayout.getVisibility() == View.VISIBLE) {
                    discussionLayout.setVisibility(View.GONE);
                    readerView.setVisibility(View.VISIBLE);
                }
                searchBar.setVisibility(View.VISIBLE);
            } else {
                searchMode = false;
                searchBar.setVisibility(View.GONE);
            }
        }

        if (item.getItemId() == R.id.navigation_chat) {
            discussionListLayout.setVisibility(View.VISIBLE);
            readerView.setVisibility(View.GONE);

            if (!discussionListLoaded) {
                discussionListLoaded = true;
                loadDiscussions();
            }
        }

        return true;
    }

    /**
     * Required by ColorPickerDialogListener. Closing the picker without a choice keeps the current
     * colour, so nothing is done.
     */
    @Override
    public void onDialogDismissed(int dialogId) {
    }

    /**
     * dialogId is the tool row id that setupNavigationMenu passed to the picker through
     * setDialogId. Each known id sets the line colour of its tool, and any other id is ignored.
     * For example, picking red from the underline row calls setAnnotationColor(red, UNDERLINE).
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        switch (dialogId) {
            case R.id.settingsHighlight:
                setAnnotationColor(color, BaseAnnotTool.AnnotToolType.HIGHLIGHT);
                break;
            case R.id.settingsUnderline:
                setAnnotationColor(color, BaseAnnotTool.AnnotToolType.UNDERLINE);
                break;
            case R.id.settingsStrike:
                setAnnotationColor(color, BaseAnnotTool.AnnotToolType.STRIKEOUT);
                break;
            case R.id.settingsInk:
                setAnnotationColor(color, BaseAnnotTool.AnnotToolType.INK);
                break;
            default:
                break;
        }
    }

    /**
     * Back closes the chat view first, then the discussion list. Only when neither is shown does
     * it ask whether to close the book, so leaving by back always goes through confirmCloseBook's
     * dialog.
     */
    @Override
    public void onBackPressed() {
        if (discussionLayout.getVisibility() == View.VISIBLE) {
            discussionLayout.setVisibility(View.GONE);
            readerView.setVisibility(View.VISIBLE);
        } else if (discussionListLayout.getVisibility() == View.VISIBLE) {
            discussionListLayout.setVisibility(View.GONE);
            readerView.setVisibility(View.VISIBLE);
        } else {
            confirmCloseBook();
        }
    }

    /**
     * Finds every view and installs the listeners that do not depend on an open document; those
     * that do are installed later in openBook. It ends by showing the loading layout, which stays
     * up until openBook's UI step hides it.
     */
    public final void initViews() {
        drawerLayout = findViewById(R.id.drawerLayout);
        // Opening the drawer drops any active annotation tool by returning to VIEW gestures, so
        // touches after a menu choice start from plain viewing.
        ActionBarDrawerToggle drawerToggle =
                new ActionBarDrawerToggle(
                        this,
                        drawerLayout,
                        toolbar,
                        R.string.open,
                        R.string.close) {
                    @Override
                    public void onDrawerOpened(View view) {
                        super.onDrawerOpened(view);
                        isEditingGesture = false;
                        readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);
                    }
                };
        drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.colorCloud));
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);

        navigationView = findViewById(R.id.navigationView);
        FrameLayout frameLayout = findViewById(R.id.frameLayout);

        loadingLayout = findViewById(R.id.loadingLayout);

        findReaderLayout = findViewById(R.id.findReaderLayout);
        cancelFindButton = findReaderLayout.findViewById(R.id.btnCancel);
        readerView = findViewById(R.id.readerView);

        // The drawer header holds the cover, the title and the citation link that loadBookData
        // fills.
        View headerView = navigationView.getHeaderView(0);
        coverImage = headerView.findViewById(R.id.imageCover);
        citationsView = headerView.findViewById(R.id.citations);
        bookTitleView = headerView.findViewById(R.id.bookTitle);

        RelativeLayout bottomBar = findViewById(R.id.bottomHeader);
        pageSeekBar = findViewById(R.id.pageProgressBar);
        pageNumberView = findViewById(R.id.pageNumber);

        // SEARCH BAR
        searchBar = findViewById(R.id.searchBar);
        searchKeyword = findViewById(R.id.searchKeyword);
        nextSearchButton = findViewById(R.id.btnSearchNext);
        previousSearchButton = findViewById(R.id.btnSearchPrev);

        loadingDialogBuilder = new LoadingDialog(context);
        loadingDialog = loadingDialogBuilder.create();

        // find reader layout
        readerChooserLayout = findViewById(R.id.readerChooser);
        selectAllCheckBox = readerChooserLayout.findViewById(R.id.checkboxAll);

        finderRecyclerView = readerChooserLayout.findViewById(R.id.finderList);

        inviteButton = readerChooserLayout.findViewById(R.id.btnDiscussion);
        cancelInviteButton = readerChooserLayout.findViewById(R.id.btnCancelInvite);
        // set managers to finderRecyclerView
        finderLayoutManager = new LinearLayoutManager(context);
        finderRecyclerView.setLayoutManager(finderLayoutManager);

        // chat layout
        discussionLayout = findViewById(R.id.discussionLayout);
        chatRecyclerView = discussionLayout.findViewById(R.id.chatView);
        exitGroupButton = discussionLayout.findViewById(R.id.btnExitGroup);
        // The chat adapter is created here but attached to the RecyclerView only by
        // startDiscussionChat or onDiscussionSelected. Messages added before that are not drawn.
        chatLayoutManager = new LinearLayoutManager(context);

        chatRecyclerView.setLayoutManager(chatLayoutManager);
        chatAdapter = new DiscussionAdapter(chatMessages, context);
        // 8 / 2 is integer division, giving a spacing of 4 between chat rows. The discussion list
        // and the reader finder list use the same value.
        chatRecyclerView.addItemDecoration(new SpaceItemDecoration(8 / 2, 0));

        viewBookButton = discussionLayout.findViewById(R.id.btnViewBook);
        // Going back to the book hides the chat but keeps the session id, the messages and the
        // running ChatService.
        viewBookButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        discussionLayout.setVisibility(View.GONE);
                        readerView.setVisibility(View.VISIBLE);
                    }
                });

        chatSendButton = discussionLayout.findViewById(R.id.btnChatSend);
        chatMessageInput = discussionLayout.findViewById(R.id.chatMessage);

        // Sends one chat line, and empty input is ignored. The message is shown at once as an
        // outgoing row, then the input is cleared and the keyboard hidden. A copy is then stored
        // through saveChatMessage; a JSONException there is printed, and the row already on screen
        // stays.
        sendMessageListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String message = chatMessageInput.getText().toString();
                        if (message.length() > 0) {
                            // currentDateTime must return the date and time separated by one
                            // space, because part 0 becomes the date and part 1 the time of the
                            // row.
                            String[] dateTime = repository.currentDateTime().split(" ");
                            HashMap<String, String> messageMap = new HashMap<>();

                            // add to array list; message type 0 is an outgoing message
                            messageMap.put("message", message);
                            messageMap.put("name", repository.getUserName());
                            messageMap.put("message_type", String.valueOf(0));
                            messageMap.put("date", dateTime[0]);
                            messageMap.put("time", dateTime[1]);
                            chatMessages.add(messageMap);

                            chatAdapter.notifyDataSetChanged();
                            chatMessageInput.setText("");
                            repository.hideKeyboard(chatMessageInput);
                            // Marks the user as joined, which acceptDiscussionReceiver checks
                            // before notifying the adapter.
                            discussionJoined = true;
                            chatRecyclerView.scrollToPosition(chatMessages.size() - 1);

                            try {
                                // store the sent message
                                String encryptedMessage = repository.encodeMessage(message);
                                // The values are positional: session id, sender id, sender name,
                                // encoded text, "0", timestamp, book id, and the user id again.
                                // Keep this order in step with saveChatMessage.
                                String[] values =
                                        new String[] {
                                            discussionSessionId,
                                            repository.getUserId(),
                                            repository.getUserName(),
                                            encryptedMessage,
                                            "0",
                                            repository.currentDateTime(),
                                            bookId,
                                            repository.getUserId()
                                        };
                                repository.saveChatMessage(values);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };

        // Leaving a group asks first. Only OK dismisses the dialog and calls exitDiscussion.
        exitGroupButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CustomAlertDialog confirmDialog = new CustomAlertDialog(context);
                        confirmDialog.setTitle(getString(R.string.confirm));
                        confirmDialog.setMessage(getString(R.string.exit_discussion));

                        confirmDialog.okButton.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View okView) {
                                        confirmDialog.dialog.dismiss();
                                        exitDiscussion();
                                    }
                                });

                        confirmDialog.create().show();
                    }
                });

        // discussion finder
        discussionListLayout = findViewById(R.id.discussionListLayout);
        discussionListView = discussionListLayout.findViewById(R.id.discussionListView);

        discussionListManager = new LinearLayoutManager(context);
        discussionListView.setLayoutManager(discussionListManager);

        // Tapping a discussion opens it in the chat view and switches the background service to
        // that session.
        discussionListAdapter =
                new DiscussionListAdapter(
                        discussionList,
                        context,
                        new DiscussionListAdapter.OnDiscussionClickListener() {
                            @Override
                            public void onDiscussionSelected(String discussionId) {
                                // show discussion
                                discussionSessionId = discussionId;
                                discussionLayout.setVisibility(View.VISIBLE);

                                // load all chat data from database
                                chatMessages.clear();
                                chatMessages = repository.getChatMessages(discussionSessionId);
                                chatAdapter = new DiscussionAdapter(chatMessages, context);
                                chatRecyclerView.setAdapter(chatAdapter);

                                // scroll to last row in chat messages
                                chatRecyclerView.scrollToPosition(chatMessages.size() - 1);

                                // hide discussion list
                                discussionListLayout.setVisibility(View.GONE);

                                // stop existing background service
                                if (chatServiceIntent != null) {
                                    stopService(chatServiceIntent);
                                }

                                // update item view
                                discussionListAdapter.notifyDataSetChanged();

                                // From here the send button posts into the chosen session.
                                chatSendButton.setOnClickListener(sendMessageListener);
                                // start new background service
                                chatServiceIntent = new Intent(Reader.this.context, ChatService.class);
                                chatServiceIntent.putExtra("id_session", discussionSessionId);
                                startService(chatServiceIntent);
                                // Recounts unread messages so the toolbar badge reflects the
                                // switch.
                                refreshUnreadBadge();
                            }
                        });
        discussionListView.setAdapter(discussionListAdapter);
        discussionListView.addItemDecoration(new SpaceItemDecoration(8 / 2, 0));

        finderRecyclerView.addItemDecoration(new SpaceItemDecoration(8 / 2, 0));
        // Cancelling the invite only hides the chooser. readersList and its selections stay until
        // the next findReaders call replaces them.
        cancelInviteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        readerChooserLayout.setVisibility(View.GONE);
                    }
                });

        /*SEARCH PREV BUTTON*/
        previousSearchButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (searchMode) {
                            String keyword = searchKeyword.getText().toString();
                            // Searching backwards is skipped on the first page (index 0) and when
                            // the keyword is empty. The argument -1 asks readerView.search for the
                            // previous match.
                            if (keyword.length() > 0 && readerView.getPageIdx() > 0) {
                                readerView.search(keyword, -1);
                            }
                        }
                    }
                });

        /*SEARCH NEXT BUTTON*/
        nextSearchButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (searchMode) {
                            String keyword = searchKeyword.getText().toString();
                            // Searching forwards is skipped on the last page. With 120 pages,
                            // index 119 equals getPageCount() - 1 and nothing is sent. The
                            // argument 1 asks for the next match.
                            if (keyword.length() > 0
                                    && readerView.getPageIdx() != readerView.getPageCount() - 1) {
                                readerView.search(keyword, 1);
                            }
                        }
                    }
                });

        // Builds the dialog readerView shows when a search reaches its end. It reuses the
        // custom_alert_dialog layout with both buttons hidden and the done_searching text, so it
        // holds only the message.
        AlertDialog.Builder searchFinishBuilder = new AlertDialog.Builder(context);
        View searchingDialogLayout =
                LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);
        Button cancelSearchingButton = searchingDialogLayout.findViewById(R.id.btnCancel);
        Button okSearchingButton = searchingDialogLayout.findViewById(R.id.btnOK);

        cancelSearchingButton.setVisibility(View.GONE);
        okSearchingButton.setVisibility(View.GONE);

        TextView messageView = searchingDialogLayout.findViewById(R.id.message);
        messageView.setText(getString(R.string.done_searching));

        searchFinishBuilder.setView(searchingDialogLayout);
        readerView.setSearchFinishAlertBuilder(searchFinishBuilder);

        // Sets the library's wrap text colour to a translucent tone; alpha 100 of 255 is about 39
        // percent opacity.
        PropertyManager.setWrapTextColor(Color.argb(100, 48, 51, 107));

        cancelFindButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findReaderLayout.setVisibility(View.GONE);
                    }
                });

        // Turns off the library's own text-selection popup. Selected text is handled by the dialog
        // set up in setupTextSelectListener.
        PropertyManager.setUseTextSelectPopUp(false);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Tells the server this user is leaving the current session, sending the session id and the
     * user name. On code 200 the chat view closes. If the discussion list was loaded, its page and
     * loaded flag are reset so the next chat click fetches a fresh list. Any other code shows the
     * server's msg, and a request error shows the generic error while the chat stays open.
     */
    public final void exitDiscussion() {
        FormBody.Builder body = new FormBody.Builder();
        body.add("id_session", discussionSessionId);
        body.add("name", repository.getUserName());

        FormBody formBody = body.build();
        loadingDialog.show();

        repository.post(
                "https://books.example/api/wl/exitDiscussion",
                formBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                discussionLayout.setVisibility(View.GONE);
                                readerView.setVisibility(View.VISIBLE);

                                if (discussionListLoaded) {
                                    discussionPage = 1;
                                    discussionListLoaded = false;
                                }
                            } else {
                                Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        repository.showError();
                    }
                },
                loadingDialog);
    }

    /**
     * Requests one page of active discussions for this book, sending page, limit and id_konten. A
     * page 1 request clears the list on screen at once. On code 200 the rows in data are appended
     * only when show is above 0. Other codes show the server's msg.
     */
    public final void loadDiscussions() {
        if (discussionPage == 1) {
            discussionList.clear();
            discussionListAdapter.notifyDataSetChanged();
        }
        FormBody.Builder body = new FormBody.Builder();
        body.add("page", String.valueOf(discussionPage));
        body.add("limit", String.valueOf(discussionLimit));
        body.add("id_konten", bookId);

        FormBody formBody = body.build();
        loadingDialog.show();
        repository.post(
                "https://books.example/api/wl/discussionList",
                formBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                discussionTotal = response.getInt("total");
                                if (response.getInt("show") > 0) {
                                    discussionShown += response.getInt("show");
                                    repository.fillList(discussionList, response.getJSONArray("data"));
                                    discussionListAdapter.notifyDataSetChanged();
                                }
                                // A total of 0 shows the no-active-discussion warning while the
                                // list view stays open and empty.
                                if (discussionTotal == 0) {
                                    Toast.makeText(
                                                    Reader.this.context,
                                                    getString(R.string.warning_no_active_discussion),
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } else {
                                Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        repository.showError();
                    }
                },
                loadingDialog);
    }

    /**
     * Asks the server for other readers of this book. No loading dialog is passed, because
     * findReaderLayout, shown by the caller, serves as the progress view. The reply is held for
     * two seconds before the layout is hidden and the chooser is filled.
     */
    public final void findReaders() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id_konten", bookId);
        FormBody formBody = formBuilder.build();
        repository.post(
                "https://books.example/api/wl/findReaders",
                formBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        // CountDownTimer(2000, 1000) only delays. onTick does nothing, and
                        // onFinish does all the handling about two seconds after the reply.
                        new CountDownTimer(2000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {}

                            @Override
                            public void onFinish() {
                                findReaderLayout.setVisibility(View.GONE);

                                try {
                                    // A fresh list is made for each reply, so readers from an
                                    // earlier search do not carry over. The adapter is created on
                                    // this list object before fillList adds the rows, so it sees
                                    // them through the shared list.
                                    readersList = new ArrayList<>();
                                    int serverCode = response.getInt("code");
                                    if (serverCode == 200) {
                                        int readersCount = response.getInt("count");
                                        if (readersCount > 0) {
                                            readersAdapter = new FriendListAdapter(readersList, context);
                                            repository.fillList(readersList, response.getJSONArray("data"));

                                            finderRecyclerView.setAdapter(readersAdapter);
                                            readerChooserLayout.setVisibility(View.VISIBLE);

                                            // Select all rewrites the selected value of every
                                            // reader map to "1" or "0", then rebuilds the adapter
                                            // so every row redraws. The maps are the same objects
                                            // as before, so the flags persist in readersList too.
                                            // An empty list is left alone.
                                            selectAllCheckBox.setOnCheckedChangeListener(
                                                    new CompoundButton.OnCheckedChangeListener() {
                                                        @Override
                                                        public void onCheckedChanged(
                                                                CompoundButton compoundButton, boolean flag) {
                                                            if (readersList.size() > 0) {
                                                                String selectedFlag = flag ? "1" : "0";
                                                                finderRecyclerView.setAdapter(null);
                                                                ArrayList<HashMap<String, String>> fList =
                                                                        new ArrayList<>();
                                                                for (int i = 0;
                                                                        i < readersList.size();
                                                                        i++) {
                                                                    HashMap<String, String> friendMap =
                                                                            readersList.get(i);
                                                                    friendMap.put("selected", selectedFlag);
                                                                    fList.add(friendMap);
                                                                }
                                                                readersAdapter = new FriendListAdapter(fList, context);
                                                                finderRecyclerView.setAdapter(readersAdapter);
                                                                readersList = fList;
                                                            }
                                                        }
                                                    });
                                            // The invite handler is installed only now, once
                                            // readersList holds at least one reader.
                                            setupInviteButton();
                                        } else {
                                            Toast.makeText(
                                                            context,
                                                            getString(R.string.no_readers),
                                                            Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    } else {
                                        Toast.makeText(
                                                        context, response.getString("msg"), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        repository.showError();
                    }
                },
                null);
    }

    /**
     * Downloads the saved XFDF into annotationFile using the repository headers, deleting any old
     * copy first so a stale file cannot be imported. Each branch of the callback ends in one
     * downloadBook call. On success it runs after the copy. If the output file cannot be opened,
     * the copy fails, the request errors or the reply is not 200, it runs after clearing
     * hasAnnotationFile, so the book opens without annotations.
     */
    public final void downloadAnnotationFile() {
        annotationFile = new File(context.getFilesDir(), "/" + annotationFileName);
        if (annotationFile.exists()) {
            annotationFile.delete();
        }
        Ion.with(context).load("GET", annotationFileUrl).addHeaders(repository.headers)
                .asInputStream()
                .withResponse()
                .setCallback(
                        new FutureCallback<Response<InputStream>>() {
                            @Override
                            public void onCompleted(Exception ex, Response<InputStream> result) {
                                if (ex == null && result.getHeaders().code() == 200) {
                                    try {
                                        FileOutputStream fWriter =
                                                new FileOutputStream(annotationFile);
                                        InputStream fReader = result.getResult();
                                        repository.copyStream(fReader, fWriter);

                                        // all good, load book
                                        downloadBook();
                                    } catch (FileNotFoundException e) {
                                        hasAnnotationFile = false;
                                        downloadBook();
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        hasAnnotationFile = false;
                                        downloadBook();
                                        e.printStackTrace();
                                    }
                                } else {
                                    // annotation file unavailable, open the book without it
                                    hasAnnotationFile = false;
                                    downloadBook();
                                }
                            }
                        });
    }

    /**
     * All three assets share one try, so an IOException on one leaves the later players unset.
     * Speech starts with Indonesian (in-ID) and switches to English only when language is exactly
     * "en-us".
     */
    public final void setupMediaPlayers() {
        try {
            // openFd needs the asset to be stored uncompressed in the package.
            pageFlipSoundFd = getAssets().openFd("page_flip.mp3");
            pageFlipSound = new MediaPlayer();
            pageFlipSound.setDataSource(
                    pageFlipSoundFd.getFileDescriptor(),
                    pageFlipSoundFd.getStartOffset(),
                    pageFlipSoundFd.getLength());
            // prepare is synchronous. For short local files it returns quickly and leaves the
            // player ready for the plain start calls in onGoToPage and the receivers.
            pageFlipSound.prepare();

            invitationSoundFd = getAssets().openFd("invitation.mp3");
            invitationSound = new MediaPlayer();
            invitationSound.setDataSource(
                    invitationSoundFd.getFileDescriptor(),
                    invitationSoundFd.getStartOffset(),
                    invitationSoundFd.getLength());
            invitationSound.prepare();

            incomingSoundFd = getAssets().openFd("incoming.mp3");
            incomingSound = new MediaPlayer();
            incomingSound.setDataSource(
                    incomingSoundFd.getFileDescriptor(),
                    incomingSoundFd.getStartOffset(),
                    incomingSoundFd.getLength());
            incomingSound.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The engine starts asynchronously. tts is assigned now, but its language is set only when
        // onInit later reports SUCCESS. The only speak call is in the text selection dialog.
        tts =
                new TextToSpeech(
                        context,
                        new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {
                                if (status == TextToSpeech.SUCCESS) {
                                    tts.setLanguage(new Locale("in", "ID"));

                                    if (language.equals("en-us")) {
                                        tts.setLanguage(Locale.ENGLISH);
                                    }
                                }
                            }
                        });
    }

    /**
     * Maps the seek bar directly onto page indexes. max is pageCount - 1, so a 120-page book gives
     * progress 0 to 119, and the label shows progress + 1, from "1 / 120" to "120 / 120". The
     * label follows the thumb while dragging, but the page changes only when the touch ends.
     */
    public final void setupSeekBar() {
        pageSeekBar.setMax(readerView.getPageCount() - 1);
        pageSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        readerView.goToPage(seekBar.getProgress());
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        pageNumberView.setText(
                                String.valueOf(progress + 1)
                                        + " / "
                                        + String.valueOf(readerView.getPageCount()));
                    }
                });
    }

    /**
     * Installs the viewer callbacks once the document is open. Only display-mode changes, page
     * changes and scrolls do any work; the other callbacks are empty.
     */
    public final void setupReaderListener() {
        ReaderListener listener =
                new ReaderListener() {
                    @Override
                    public void onSingleTapUp(MotionEvent event) {}

                    @Override
                    public void onSearchFinish(boolean finished) {}

                    @Override
                    public void onDoubleTapUp(MotionEvent event) {}

                    @Override
                    public void onLoadFinish(DocumentState.OPEN open) {}

                    @Override
                    public void onChangeZoom(double zoom) {}

                    // Applies the requested mode and returns to the same page index, so a mode
                    // switch keeps the reading position.
                    public void onChangeDisplayMode(
                            final BasePlugPDFDisplay.PageDisplayMode mode, int pageIdx) {
                        readerView.setPageDisplayMode(mode);
                        readerView.goToPage(pageIdx);
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {}

                    // Runs after each page change. The first call does the setup that needs a
                    // loaded page. Every call updates the label and seek bar, stops speech, and
                    // plays the flip sound in REALISTIC mode.
                    @Override
                    public void onGoToPage(int pageIdx, int totalPage) {
                        // called when page fully loaded
                        if (firstPageLoad) {
                            firstPageLoad = false;

                            setupSeekBar();

                            // mark the user as actively reading
                            readStatus = 1;
                            // Annotations are imported only now, after the document is open and a
                            // page has loaded, and only when the download succeeded and the file
                            // is on disk.
                            if (hasAnnotationFile && annotationFile.exists()) {
                                readerView
                                        .getDocument()
                                        .importAnnotFromXFDF(annotationFile.getPath());
                            }

                            // Outside search mode the saved page_index is opened; index 0 is the
                            // first page and needs no jump. In search mode the page and keyword
                            // come from the intent, and the next-search click replays the search
                            // from that page.
                            if (!searchMode) {
                                if (startPageIdx != 0) {
                                    readerView.goToPage(startPageIdx);
                                }
                            } else {
                                startPageIdx = getIntent().getIntExtra("page_idx", 0);
                                // perform search on new activity
                                searchBar.setVisibility(View.VISIBLE);
                                searchKeyword.setText(getIntent().getStringExtra("keyword"));
                                // open the requested page
                                readerView.goToPage(startPageIdx);
                                // perform next search button click event
                                nextSearchButton.performClick();
                            }
                        }
                        // Keeps the label and seek bar in step with page changes from any source,
                        // including search and goToPage. setProgress also fires onProgressChanged,
                        // which writes the same label.
                        pageNumberView.setText(String.valueOf(pageIdx + 1) + " / " + String.valueOf(totalPage));
                        pageSeekBar.setProgress(pageIdx);

                        // stop speech throughout the page
                        if (tts != null && tts.isSpeaking()) {
                            tts.stop();
                        }

                        // The flip sound plays only in REALISTIC mode. pageFlipSound is set by
                        // setupMediaPlayers, which openBook calls earlier in the same UI step that
                        // installs this listener.
                        if (readerView.getPageDisplayMode() == BasePlugPDFDisplay.PageDisplayMode.REALISTIC) {
                            pageFlipSound.start();
                        }
                    }

                    public void onScroll(int x, int y) {
                        // any scroll marks the user as reading and restarts the idle timeout
                        readStatus = 1;

                        // readTimeoutTimer exists here because openBook creates the timers in the
                        // same UI step that installs this listener, and only in read mode. Cancel
                        // followed by start resets the full 30 minutes.
                        if (readMode) {
                            // cancel existing timer
                            readTimeoutTimer.cancel();
                            readTimeoutTimer.start();
                        }

                        // stop tts engine
                        if (tts != null) {
                            tts.stop();
                        }
                    }
                };
        readerView.setReaderListener(listener);
    }

    /**
     * Parses the data extra as the book and the result extra as the reading, fills the fields,
     * sets up the drawer header and citation link, then starts the download chain. A missing key
     * throws JSONException, which is printed. The later fields then stay unset, no download
     * starts, and the loading layout stays up.
     */
    public final void loadBookData() {
        try {
            JSONObject book = new JSONObject(getIntent().getStringExtra("data"));
            JSONObject reading = new JSONObject(getIntent().getStringExtra("result"));

            // id_baca is read only in read mode, so the reading object need not carry it
            // otherwise.
            if (readMode) {
                // get the reading id for further access to this book
                readingId = reading.getString("id_baca");
            } else {
                readingId = "-";
            }

            annotationFileUrl = reading.getString("file_anotasi");
            annotationFileName = reading.getString("nama_anotasi");
            // page_index is zero-based, the same base as readerView page indexes, since onGoToPage
            // passes it straight to goToPage.
            startPageIdx = reading.getInt("page_index");
            reading.getInt("copyDaftarPustaka");
            reading.getInt("copyTextInfo");
            readAloudMode = reading.getInt("bacakan");
            language = reading.getString("bahasa");

            romanPageOffset = book.getInt("halaman_romawi");
            author = book.getString("penulis");
            publisher = book.getString("penerbit");
            isbn = book.getString("isbn");
            coverFileUrl = book.getString("cover_file");
            bookId = book.getString("id");
            bookTitle = book.getString("judul");

            androidFileName = book.getString("nama_android_file");
            publishYear = book.getString("tahun_terbit");
            mlaStyle = book.getString("mla_style");
            chicagoStyle = book.getString("chicago_style");
            turabianStyle = book.getString("turabian_style");
            apaStyle = book.getString("apa_style");
            harvardStyle = book.getString("harvard_style");
            ieeeStyle = book.getString("ieee_style");

            citationStyles.put("mla", mlaStyle);
            citationStyles.put("chg", chicagoStyle);
            citationStyles.put("trb", turabianStyle);
            citationStyles.put("apa", apaStyle);
            citationStyles.put("hrv", harvardStyle);
            citationStyles.put("iee", ieeeStyle);

            // citation format
            citationsView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CitationDialog citationDialog = new CitationDialog(Reader.this.context, citationStyles);
                            citationDialog.create().show();
                            drawerLayout.closeDrawers();
                        }
                    });

            // fill the drawer header only if the cover image view exists
            if (coverImage != null) {
                bookTitleView.setText(bookTitle);

                // Only a value containing "http" is loaded as a web image. Picasso then fits,
                // centre-crops and rounds the cover with RoundedCornersTransform(22, 0). Any other
                // value leaves the header image as the layout defines it.
                if (coverFileUrl.contains("http") || coverFileUrl.contains("https")) {
                    RequestCreator requestCreator = Picasso.get().load(coverFileUrl);
                    requestCreator.fit();
                    requestCreator.centerCrop();
                    requestCreator.transform(new RoundedCornersTransform(22, 0));
                    requestCreator.into(coverImage);
                }
            }

            // Read before any download starts, so onGoToPage already sees it when the first page
            // arrives.
            searchMode = getIntent().getBooleanExtra("search_mode", false);

            // A file name of "0" means there are no saved annotations. Otherwise the annotation
            // download runs first and starts downloadBook itself.
            if (!annotationFileName.equals("0")) {
                hasAnnotationFile = true;
                downloadAnnotationFile();
            } else {
                downloadBook();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the cached PDF named androidFileName when it exists. Otherwise it streams the book
     * from the content endpoint into that file, using the repository headers. Every failure shows
     * a toast and calls returnBookOnError; documentOpened is still false then, so the session ends
     * without an annotation upload.
     */
    public final void downloadBook() {
        Log.d(ApiClient.TAG, "[DOWNLOADING BOOK] : "+bookId);
        bookFile = new File(context.getFilesDir(), "/" + androidFileName);
        if (!bookFile.exists()) {
            String bookUrl = "https://books.example/api/wl/requestKonten/" + bookId;
            Ion.with(context).load("GET", bookUrl).addHeaders(repository.headers)
                    .asInputStream()
                    .withResponse()
                    .setCallback(
                            new FutureCallback<Response<InputStream>>() {
                                @Override
                                public void onCompleted(Exception ex, Response<InputStream> result) {
                                    if (ex == null) {
                                        // Only a status of 200 is written to disk; any other code
                                        // is reported as a stream error.
                                        if (result.getHeaders().code() == 200) {
                                            InputStream fReader = result.getResult();
                                            try {
                                                FileOutputStream fWriter =
                                                        new FileOutputStream(bookFile);

                                                repository.copyStream(fReader, fWriter);

                                                // Checks that the copy produced a file before
                                                // opening it.
                                                if (bookFile.exists()) {
                                                    openBook(bookFile);
                                                } else {
                                                    Toast.makeText(
                                                                    context,
                                                                    getString(R.string.error_open_book),
                                                                    Toast.LENGTH_SHORT)
                                                            .show();
                                                    returnBookOnError();
                                                }
                                            } catch (IOException e) {
                                                // a partial file would be opened as the book next time
                                                e.printStackTrace();
                                                bookFile.delete();
                                                Toast.makeText(
                                                                context,
                                                                getString(R.string.error_book_stream),
                                                                Toast.LENGTH_SHORT)
                                                        .show();
                                                returnBookOnError();
                                            } catch (NullPointerException e) {
                                                Toast.makeText(
                                                                context,
                                                                getString(R.string.error_open_book),
                                                                Toast.LENGTH_SHORT)
                                                        .show();
                                                returnBookOnError();
                                            }
                                        } else {
                                            // This branch moves to the main thread through
                                            // runOnMainThread before showing the toast and
                                            // returning the book.
                                            repository.runOnMainThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(
                                                                            context,
                                                                            getString(
                                                                                    R.string.error_book_stream),
                                                                            Toast.LENGTH_SHORT)
                                                                    .show();
                                                            returnBookOnError();
                                                        }
                                                    });
                                        }
                                    } else {
                                        Log.d(ApiClient.TAG, "[BOOK STREAM ERROR]");
                                        Toast.makeText(
                                                        context,
                                                        getString(R.string.error_book_stream),
                                                        Toast.LENGTH_SHORT)
                                                .show();
                                        returnBookOnError();
                                    }
                                }
                            });
        } else {
            openBook(bookFile);
        }
    }

    /**
     * Hands the file to BookLoader and opens the bytes it returns. A null array or
     * bookLoader.failed shows the open error and returns the book. openData runs on a new thread
     * so parsing the document does not block the UI, and every setup step that needs the open
     * document is posted back with runOnUiThread.
     */
    public final void openBook(File file) {
        bookLoader =
                new BookLoader(
                        context,
                        new BookLoader.BookLoadListener() {
                            @Override
                            public void onLoaded(final byte[] bookData) {
                                // documentOpened, set below, is checked in saveAnnotationsAndClose,
                                // where a book that is not open skips the annotation upload.
                                if (bookData != null && !bookLoader.failed) {
                                    Thread bookOpener =
                                            new Thread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            readerView.openData(bookData, bookData.length, "");
                                                            runOnUiThread(
                                                                    new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Set first in the UI step, so any close from this
                                                                            // point on scans and saves annotations.
                                                                            documentOpened = true;

                                                                            // Media players are set up before the listeners
                                                                            // because onGoToPage plays pageFlipSound.
                                                                            setupMediaPlayers();

                                                                            readerView.setPageDisplayMode(
                                                                                    BasePlugPDFDisplay.PageDisplayMode
                                                                                            .VERTICAL);

                                                                            setupAnnotationColors();
                                                                            setupAnnotationEventListener();
                                                                            setupAnnotToolListener();
                                                                            setupPageViewListener();
                                                                            setupTextSelectListener();
                                                                            // setupReaderListener runs before startStatusTimers
                                                                            // in this same UI step, so no scroll callback can
                                                                            // arrive before the timers exist.
                                                                            setupReaderListener();
                                                                            setupNavigationMenu();

                                                                            refreshUnreadBadge();

                                                                            if (readMode) {
                                                                                startStatusTimers();
                                                                            }

                                                                            // The loading overlay from initViews is removed only
                                                                            // after all setup is done.
                                                                            loadingLayout.setVisibility(View.GONE);
                                                                        }
                                                                    });
                                                        }
                                                    });
                                    bookOpener.start();
                                } else {
                                    Log.d(ApiClient.TAG, "[OPEN BOOk ERROR]");
                                    Toast.makeText(
                                                    context,
                                                    getString(R.string.error_open_book),
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                    returnBookOnError();
                                }
                            }
                        });
        // execute is called last, after bookLoader is assigned, because onLoaded reads
        // bookLoader.failed.
        bookLoader.execute(file);
    }

    /**
     * Sets width 1 and the resource colour for four tools. onColorSelected replaces the colours
     * later through setAnnotationColor.
     */
    public final void setupAnnotationColors() {
        AnnotSetting setting = AnnotSetting.instance();
        setting.setLineWidth(1, BaseAnnotTool.AnnotToolType.HIGHLIGHT);
        setting.setLineColor(getResources().getColor(R.color.colorHighlight),
                BaseAnnotTool.AnnotToolType.HIGHLIGHT);

        setting.setLineWidth(1, BaseAnnotTool.AnnotToolType.UNDERLINE);
        setting.setLineColor(getResources().getColor(R.color.colorUnderline),
                BaseAnnotTool.AnnotToolType.UNDERLINE);

        setting.setLineWidth(1, BaseAnnotTool.AnnotToolType.STRIKEOUT);
        setting.setLineColor(getResources().getColor(R.color.colorStrike),
                BaseAnnotTool.AnnotToolType.STRIKEOUT);

        setting.setLineWidth(1, BaseAnnotTool.AnnotToolType.INK);
        setting.setLineColor(getResources().getColor(R.color.colorInk),
                BaseAnnotTool.AnnotToolType.INK);
    }

    /**
     * Only a long press on an annotation does work: it opens AnnotationDialog, which offers delete
     * and share. Delete removes the annotation by object id from the current page view. Share
     * turns it into JSON with the current page index and book id, stores it as a file, asks for a
     * partner and uploads the file to them.
     */
    public final void setupAnnotationEventListener() {
        readerView.setAnnotEventListener(
                new AnnotEventListener() {
                    @Override
                    public boolean onDoEditMenu(BaseAnnot annot, int x, int y) {
                        return false;
                    }

                    @Override
                    public boolean onTapUp(BaseAnnot annot) {
                        return false;
                    }

                    @Override
                    public boolean onLongPressDown(BaseAnnot annot) {
                        AnnotationDialog annotationDialog =
                                new AnnotationDialog(
                                        context,
                                        new AnnotationDialog.AnnotationListener() {
                                            @Override
                                            public void onDelete(BaseAnnot annot) {
                                                readerView
                                                        .getPlugPDFDisplay()
                                                        .getPageView()
                                                        .removeAnnotFromPDF(annot.getObjID());
                                            }

                                            @Override
                                            public void onShare(BaseAnnot annot) {
                                                try {
                                                    // convert the annotation into json
                                                    JSONObject annotJson = repository.annotToJson(annot);
                                                    annotJson.put(
                                                            "pageIdx", readerView.getPageIdx());
                                                    annotJson.put("id_content", bookId);

                                                    // save json object into the app's files folder
                                                    String fileName =
                                                            repository.getUserId()
                                                                    + annot.getObjID()
                                                                    + ".json";
                                                    // The name joins the user id and the annotation's
                                                    // object id; for example, user 42 and object 7 give
                                                    // 427.json, so sharing the same annotation again
                                                    // replaces the earlier file. This File must name the
                                                    // place where writeTextFile writes fileName, because
                                                    // it is the object that is uploaded later.
                                                    final File file =
                                                            new File(context.getFilesDir() + "/" + fileName);
                                                    if (file.exists()) {
                                                        file.delete();
                                                    }
                                                    repository.writeTextFile(annotJson.toString(), fileName);

                                                    // The chosen partner gets the stored file through
                                                    // sendAnnotationToFriend.
                                                    ReadingPartnerDialog partnerDialog =
                                                            new ReadingPartnerDialog(
                                                                    context,
                                                                    new ReadingPartnerDialog
                                                                    .OnPartnerSelectedListener() {
                                                                        @Override
                                                                        public void onPartnerSelected(
                                                                                String idFriend) {
                                                                            sendAnnotationToFriend(
                                                                                    fileName, file, idFriend);
                                                                        }
                                                                    });
                                                    partnerDialog.create().show();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        },
                                        annot);
                        annotationDialog.create().show();
                        return false;
                    }
                });
    }

    /**
     * Handles the note tool. Showing the contents box opens AnnotationCommentDialog, filled with
     * the note's current title and text.
     */
    public final void setupAnnotToolListener() {
        readerView.setAnnotToolListener(
                new AnnotToolEventListener() {
                    @Override
                    public void onTouchBegin(int x, int y, BaseAnnotTool tool) {}

                    @Override
                    public void onTouchMove(int x, int y, BaseAnnotTool tool) {}

                    @Override
                    public void onTouchEnd(int x, int y, BaseAnnotTool tool) {}

                    @Override
                    public boolean onShowContentsBox(final AnnotNote annot) {
                        AnnotationCommentDialog commentDialog =
                                new AnnotationCommentDialog(
                                        context,
                                        annot.getObjID(),
                                        new AnnotationCommentDialog.CommentListener() {
                                            @Override
                                            public void onDelete(int objId) {
                                                // Deletion uses the object id the dialog was given,
                                                // then returns to VIEW gestures.
                                                readerView
                                                        .getPlugPDFDisplay()
                                                        .getPageView()
                                                        .removeAnnotFromPDF(objId);
                                                readerView.changeGestureType(
                                                        BaseGestureProcessor.GestureType.VIEW);
                                            }

                                            @Override
                                            public void onSave(String title, String comment) {
                                                // An object id of -1 marks a note that is not yet in
                                                // the PDF, so it is added at its position on the
                                                // current page. An existing note is edited in place.
                                                // Either way gestures return to VIEW.
                                                if (annot.getObjID() == -1) {
                                                    readerView
                                                            .getPlugPDFDisplay()
                                                            .getPageView(readerView.getPageIdx())
                                                            .addNoteAnnot(annot.getPos(), title, comment);
                                                } else {
                                                    annot.setTitle(title);
                                                    annot.setContents(comment);
                                                }
                                                readerView.changeGestureType(
                                                        BaseGestureProcessor.GestureType.VIEW);
                                            }
                                        });
                        commentDialog.setNoteText(annot.getTitle(), annot.getContents());
                        commentDialog.create().show();
                        return true;
                    }
                });
    }

    /**
     * Only onAnnotationEdited does work. State 0 ends annotation editing and returns the viewer to
     * VIEW gestures; other states leave the current tool active.
     */
    public final void setupPageViewListener() {
        readerView.setPageViewListener(
                new PageViewListener() {
                    @Override
                    public void onPageLoadFinish(int pageIdx) {}

                    @Override
                    public void cachePageBitmap(int pageIdx, Bitmap bitmap) {}

                    @Override
                    public void onAnnotationList(int pageIdx, List<BaseAnnot> annots) {}

                    @Override
                    public void onFieldList(int pageIdx, List<BaseField> fields) {}

                    @Override
                    public void onAnnotationEdited(int pageIdx, List<BaseAnnot> annots, int state) {
                        if (state == 0) {
                            isEditingGesture = false;
                            readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);
                        }
                    }
                });
    }

    /**
     * Shows AnnotationSelectDialog for each finished text selection and switches back to VIEW at
     * once, so the next touch scrolls instead of selecting.
     */
    public final void setupTextSelectListener() {
        readerView.setTextSelectListener(
                new AnnotToolSelect.TextSelectListener() {
                    @Override
                    public boolean onSelectedText(List<RectF> rects, String selectedText) {
                        AnnotationSelectDialog selectDialog =
                                new AnnotationSelectDialog(
                                        context,
                                        selectedText,
                                        new AnnotationSelectDialog.SelectListener() {
                                            @Override
                                            public void onSpeech(String text) {
                                                // Speech runs only when readAloudMode is 1.
                                                // QUEUE_FLUSH drops anything still being spoken in
                                                // favour of the new text.
                                                if (readAloudMode == 1) {
                                                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                                                }
                                            }

                                            @Override
                                            public void onCopy(String text) {
                                                // Copying goes through the server check in
                                                // copySelectedText rather than straight to the
                                                // clipboard.
                                                copySelectedText(text);
                                            }
                                        });
                        selectDialog.create().show();

                        // change back to view mode
                        readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);
                        return false;
                    }
                });
    }

    /**
     * Wires the drawer: the night mode switch and the item handler. Every item first hides the
     * chat and discussion list overlays and then acts, and the drawer closes after any item.
     */
    public final void setupNavigationMenu() {
        MenuItem nightMenu = navigationView.getMenu().findItem(R.id.nav_night_mode);
        // The night mode entry's action view must be a Switch, or this cast throws.
        Switch nightModeSwitch = (Switch) nightMenu.getActionView();
        nightModeSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean flag) {
                        // Both branches set the night mode flag, and refreshLayout redraws the
                        // pages with it.
                        if (flag) {
                            PropertyManager.setEnableNightMode(true);
                            readerView.refreshLayout();
                        } else {
                            PropertyManager.setEnableNightMode(false);
                            readerView.refreshLayout();
                        }
                    }
                });
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        if (discussionLayout.getVisibility() == View.VISIBLE) {
                            discussionLayout.setVisibility(View.GONE);
                        }
                        if (discussionListLayout.getVisibility() == View.VISIBLE) {
                            discussionListLayout.setVisibility(View.GONE);
                        }

                        switch (menuItem.getItemId()) {
                            // Each tool item switches the viewer to EDIT gestures and selects one
                            // annotation tool. The tool stays active until an edit state of 0, a
                            // note dialog, a text selection or opening the drawer returns the
                            // viewer to VIEW.
                            case R.id.nav_text_comment:
                                {
                                    readerView.changeGestureType(
                                            BaseGestureProcessor.GestureType.EDIT);
                                    readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.NOTE);
                                    break;
                                }
                            case R.id.nav_text_select:
                                {
                                    readerView.changeGestureType(
                                            BaseGestureProcessor.GestureType.EDIT);
                                    readerView.setAnnotationTool(
                                            BaseAnnotTool.AnnotToolType.TEXT_SELECT);
                                    break;
                                }
                            case R.id.nav_text_highlight:
                                {
                                    readerView.changeGestureType(
                                            BaseGestureProcessor.GestureType.EDIT);
                                    readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.HIGHLIGHT);
                                    break;
                                }
                            case R.id.nav_text_underline:
                                {
                                    readerView.changeGestureType(
                                            BaseGestureProcessor.GestureType.EDIT);
                                    readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.UNDERLINE);
                                    break;
                                }
                            case R.id.nav_text_strike:
                                {
                                    readerView.changeGestureType(
                                            BaseGestureProcessor.GestureType.EDIT);
                                    readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.STRIKEOUT);
                                    break;
                                }
                            // Works in two steps. AnnotationColorDialog picks the tool, then a
                            // ColorPickerDialog opens with that tool's row id as its dialog id,
                            // which comes back to onColorSelected. The picker starts on the
                            // highlight colour whichever tool was picked.
                            case R.id.nav_annotation_settings:
                                {
                                    AnnotationColorDialog colorDialog =
                                            new AnnotationColorDialog(
                                                    context,
                                                    new AnnotationColorDialog.ColorListener() {
                                                        @Override
                                                        public void onColorSelected(int dialogId) {
                                                            ColorPickerDialog.Builder settingDialog = ColorPickerDialog.newBuilder();
                                                            settingDialog.setColor(
                                                                    getResources().getColor(R.color.colorHighlight));
                                                            settingDialog.setDialogId(dialogId);
                                                            settingDialog.show(Reader.this);
                                                        }
                                                    });

                                    colorDialog.create().show();
                                    break;
                                }
                            case R.id.nav_text_ink:
                                {
                                    readerView.changeGestureType(
                                            BaseGestureProcessor.GestureType.EDIT);
                                    readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.INK);
                                    break;
                                }
                            // findReaderLayout is shown first as the progress view; findReaders
                            // hides it when the reply is handled.
                            case R.id.nav_find_user:
                                {
                                    // find readers in the same book id
                                    findReaderLayout.setVisibility(View.VISIBLE);
                                    findReaders();
                                    break;
                                }
                            case R.id.nav_chat_group:
                                {
                                    // Reuses the toolbar handler so the drawer entry and the chat
                                    // icon behave the same way.
                                    onOptionsItemSelected(chatMenuItem);
                                    break;
                                }
                            // Thumbnail mode records nothing. The other three layouts also
                            // register themselves as the mode to return to after thumbnails.
                            case R.id.nav_layout_thumbnail:
                                {
                                    readerView.setPageDisplayMode(
                                            BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL);
                                    break;
                                }
                            case R.id.nav_layout_vertical:
                                {
                                    readerView.setPageDisplayMode(
                                            BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
                                    PropertyManager.setPageDisplayModeAfterThumbnail(
                                            BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
                                    break;
                                }
                            case R.id.nav_layout_horizontal:
                                {
                                    readerView.setPageDisplayMode(
                                            BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL);
                                    PropertyManager.setPageDisplayModeAfterThumbnail(
                                            BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL);
                                    break;
                                }
                            case R.id.nav_layout_flip:
                                {
                                    readerView.setPageDisplayMode(
                                            BasePlugPDFDisplay.PageDisplayMode.REALISTIC);
                                    PropertyManager.setPageDisplayModeAfterThumbnail(
                                            BasePlugPDFDisplay.PageDisplayMode.REALISTIC);
                                    break;
                                }
                            default:
                                break;
                        }
                        drawerLayout.closeDrawers();
                        return true;
                    }
                });
    }

    /**
     * Installs the invite handler when at least one reader is listed. A click collects the readers
     * whose selected value is "1"; every reader map must carry selected, since a map without it
     * throws here. With no one selected a warning is shown; otherwise InvitationDialog asks for a
     * message and onSend posts it.
     */
    public final void setupInviteButton() {
        if (readersList.size() > 0) {
            inviteButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final ArrayList<HashMap<String, String>> validReaders = new ArrayList<>();
                            for (int i = 0; i < readersList.size(); i++) {
                                HashMap<String, String> reader = readersList.get(i);
                                if (reader.get("selected").equals("1")) {
                                    validReaders.add(reader);
                                }
                            }


                            if (validReaders.size() > 0) {

                                InvitationDialog invitationDialog =
                                        new InvitationDialog(
                                                context,
                                                new InvitationDialog.OnMessageSendListener() {
                                                    @Override
                                                    public void onSend(String message) {
                                                        try {
                                                            // The request body is JSON with id_konten, message
                                                            // and the selected readers as data, built through
                                                            // toRequestBody. It uses its own progress dialog
                                                            // with the send_invitation text.
                                                            JSONArray readerArray = repository.toJsonArray(validReaders);

                                                            LoadingDialog progressDialog = new LoadingDialog(context);
                                                            progressDialog.setProgressMessage(
                                                                    getString(R.string.send_invitation));
                                                            final androidx.appcompat.app.AlertDialog dialog = progressDialog.create();

                                                            JSONObject finalData = new JSONObject();
                                                            finalData.put("id_konten", bookId);
                                                            finalData.put("message", message);
                                                            finalData.put("data", readerArray);

                                                            RequestBody body = repository.toRequestBody(finalData);
                                                            dialog.show();
                                                            repository.post(
                                                                    "https://books.example/api/wl/sendDiscussionInvitation",
                                                                    body,
                                                                    new ApiClient.ApiCallback() {
                                                                        @Override
                                                                        public void onSuccess(JSONObject response) {
                                                                            readerChooserLayout.setVisibility(View.GONE);
                                                                            try {
                                                                                // On code 200 the new session id comes from session,
                                                                                // the chat list is cleared, and startDiscussionChat
                                                                                // opens the chat with the discussion_start line.
                                                                                if (response.getInt("code") == 200) {
                                                                                    discussionSessionId =
                                                                                            response.getString(
                                                                                                    "session");
                                                                                    chatMessages.clear();
                                                                                    chatAdapter
                                                                                            .notifyDataSetChanged();
                                                                                    startDiscussionChat(
                                                                                            getString(
                                                                                                    R
                                                                                                            .string
                                                                                                            .discussion_start));
                                                                                } else {
                                                                                    Toast.makeText(
                                                                                                    context,
                                                                                                    response.getString(
                                                                                                            "msg"),
                                                                                                    Toast.LENGTH_SHORT)
                                                                                            .show();
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onFailure(JSONObject response) {
                                                                            repository.showError();
                                                                        }
                                                                    },
                                                                    dialog);
                                                        } catch (JSONException e) {
                                                            // A JSONException while building the body shows the
                                                            // send error toast, and no request is made.
                                                            e.printStackTrace();
                                                            Toast.makeText(
                                                                            context,
                                                                            getString(
                                                                                    R.string
                                                                                            .send_invitation_error),
                                                                            Toast.LENGTH_SHORT)
                                                                    .show();
                                                        }
                                                    }
                                                });
                                invitationDialog.create().show();
                            } else {
                                Toast.makeText(
                                                Reader.this.context,
                                                getString(R.string.warning_invitation_discussion),
                                                Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
        }
    }

    /**
     * Uploads a shared annotation file as multipart form data with the book id, the file part
     * annot, the partner id and the file name. The server's msg is shown whatever the code.
     */
    public final void sendAnnotationToFriend(String fileName, File annotationFile, String idFriend) {
        // RequestBody.create(File, MediaType) reads the file when the request is written, so the
        // file must still exist at that point.
        RequestBody body = RequestBody.create(annotationFile, MediaType.parse("application/json"));

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("id_content", bookId);
        multipartBuilder.addFormDataPart("annot", annotationFile.getName(), body);
        multipartBuilder.addFormDataPart("id_friend", idFriend);
        multipartBuilder.addFormDataPart("filename", fileName);

        MultipartBody requestBody = multipartBuilder.build();

        loadingDialog.show();
        repository.post(
                "https://books.example/api/wl/userSendAnnot",
                requestBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT)
                                    .show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        repository.showError();
                    }
                },
                loadingDialog);
    }

    /**
     * Copying takes two server steps. A check request with the book id and page count asks whether
     * copying is allowed, and on code 200 TextCopyDialog shows the sisa value with the text.
     * Confirming sends an input request with the page label and the text. Only a 200 reply to that
     * request puts the text and the book's details on the clipboard and sends BROADCAST_QUOTE.
     * Code 401 in either step shows the network error; other codes show msg.
     */
    public final void copySelectedText(final String copiedText) {
        FormBody.Builder copyBuilder = new FormBody.Builder();
        copyBuilder.add("type", "check");
        copyBuilder.add("id_konten", bookId);
        copyBuilder.add("total", String.valueOf(readerView.getPageCount()));
        final FormBody formBody = copyBuilder.build();
        loadingDialog.show();
        repository.post(
                "https://books.example/api/wl/copyTextInfo",
                formBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                TextCopyDialog copyDialog =
                                        new TextCopyDialog(
                                                context,
                                                new TextCopyDialog.OnTextCopiedListener() {
                                                    @Override
                                                    public void onCopy(final String text) {
                                                        final int currentPageIdx = readerView.getPageIdx();
                                                        // Page indexes below romanPageOffset get a Roman
                                                        // numeral; later pages are counted from the offset.
                                                        // Example: with an offset of 10, index 3 gives
                                                        // toRomanNumeral(4) and index 15 gives "6".
                                                        String page =
                                                                currentPageIdx < romanPageOffset
                                                                        ? ApiClient.toRomanNumeral(currentPageIdx + 1)
                                                                        : String.valueOf(currentPageIdx - romanPageOffset + 1);
                                                        FormBody.Builder copyBuilder =
                                                                new FormBody.Builder();
                                                        copyBuilder.add("id_konten", bookId);
                                                        copyBuilder.add("type", "input");
                                                        copyBuilder.add(
                                                                "total", String.valueOf(readerView.getPageCount()));
                                                        copyBuilder.add("page", page);
                                                        copyBuilder.add("text", copiedText);
                                                        final FormBody body = copyBuilder.build();
                                                        loadingDialog.show();
                                                        repository.post(
                                                                "https://books.example/api/wl/copyTextInfo",
                                                                body,
                                                                new ApiClient.ApiCallback() {
                                                                    @Override
                                                                    public void onSuccess(JSONObject object) {
                                                                        try {
                                                                            int code2 = object.getInt("code");
                                                                            if (code2 == 200) {
                                                                                // The clip holds the text, followed by labelled
                                                                                // lines for title, page, the text again, author,
                                                                                // publisher, year and ISBN. Each label is a string
                                                                                // resource followed by its value.
                                                                                ClipboardManager clipBoard =
                                                                                        (ClipboardManager)
                                                                                                context.getSystemService(
                                                                                                        CLIPBOARD_SERVICE);
                                                                                ClipData clip =
                                                                                        ClipData.newPlainText(
                                                                                                "Bookshelf",
                                                                                                copiedText
                                                                                                        + "\n\n"
                                                                                                        + getString(
                                                                                                        R.string
                                                                                                                .book_title)
                                                                                                        + bookTitle
                                                                                                        + "\n"
                                                                                                        + getString(
                                                                                                        R.string
                                                                                                                .book_page)
                                                                                                        + page
                                                                                                        + "\n"
                                                                                                        + getString(
                                                                                                        R.string
                                                                                                                .book_text_copy)
                                                                                                        + copiedText
                                                                                                        + "\n"
                                                                                                        + getString(
                                                                                                        R.string
                                                                                                                .book_author)
                                                                                                        + author
                                                                                                        + "\n"
                                                                                                        + getString(
                                                                                                        R.string
                                                                                                                .book_publisher)
                                                                                                        + publisher
                                                                                                        + "\n"
                                                                                                        + getString(
                                                                                                        R.string
                                                                                                                .book_year)
                                                                                                        + publishYear
                                                                                                        + "\n"
                                                                                                        + getString(
                                                                                                        R.string
                                                                                                                .book_isbn)
                                                                                                        + isbn);

                                                                                clipBoard.setPrimaryClip(clip);
                                                                                Toast.makeText(
                                                                                                context,
                                                                                                getString(R.string.text_copied),
                                                                                                Toast.LENGTH_SHORT)
                                                                                        .show();
                                                                        // Sent with no extras after each successful copy.
                                                                        Intent intent = new Intent("BROADCAST_QUOTE");
                                                                        LocalBroadcastManager
                                                                                .getInstance(context)
                                                                                .sendBroadcast(intent);
                                                                            } else if (code2 == 401) {
                                                                                Toast.makeText(
                                                                                                context,
                                                                                                getString(
                                                                                                        R.string.error_network),
                                                                                                Toast.LENGTH_SHORT)
                                                                                        .show();
                                                                            } else {
                                                                                Toast.makeText(
                                                                                                context,
                                                                                                object.getString(
                                                                                                        "msg"),
                                                                                                Toast.LENGTH_SHORT)
                                                                                        .show();
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(JSONObject response) {
                                                                        repository.showError();
                                                                    }
                                                                },
                                                                loadingDialog);
                                                    }
                                                });
                                copyDialog.setContent(response.getString("sisa"), copiedText);
                                copyDialog.create().show();
                            } else if (code == 401) {
                                Toast.makeText(
                                                context,
                                                getString(R.string.error_network),
                                                Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        repository.showError();
                    }
                },
                loadingDialog);
    }

    /**
     * Sets the tool's line colour in AnnotSetting.instance(), the same setting that
     * setupAnnotationColors fills at open.
     */
    public final void setAnnotationColor(int color, BaseAnnotTool.AnnotToolType toolType) {
        AnnotSetting.instance().setLineColor(color, toolType);
    }

    /**
     * Asks before closing. In read mode the timers stop and bookReturn is posted with the book id,
     * id_baca and the current page index. Code 200 goes on to saveAnnotationsAndClose. Any other
     * code or an unreadable reply finishes without saving, and a request error leaves the activity
     * open with the timers stopped. Outside read mode the annotations are saved directly.
     */
    public final void confirmCloseBook() {
        CustomAlertDialog confirmDialog = new CustomAlertDialog(context);
        confirmDialog.setTitle(getString(R.string.attention));
        confirmDialog.setMessage(getString(R.string.close_the_book));

        confirmDialog.okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDialog.dialog.dismiss();
                        if (readMode) { // only for reading mode
                            // stop status update timer (the timers exist once the book is open)
                            if (statusUpdateTimer != null) {
                                statusUpdateTimer.cancel();
                                readTimeoutTimer.cancel();
                            }

                            // parsing data to server
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            formBuilder.add("id_konten", bookId);
                            formBuilder.add("id_baca", readingId);
                            // getPageIdx is zero-based, the same base as the page_index read in
                            // loadBookData.
                            formBuilder.add("page_index", String.valueOf(readerView.getPageIdx()));
                            FormBody formBody = formBuilder.build();
                            loadingDialog.show();
                            repository.post(
                                    "https://books.example/api/wl/bookReturn",
                                    formBody,
                                    new ApiClient.ApiCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            try {
                                                int code = response.getInt("code");
                                                if (code == 200) {
                                                    saveAnnotationsAndClose();
                                                } else {
                                                    finish();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                finish();
                                            }
                                        }

                                        @Override
                                        public void onFailure(JSONObject response) {
                                            repository.showError();
                                        }
                                    },
                                    loadingDialog);
                        } else {
                            saveAnnotationsAndClose();
                        }
                    }
                });
        confirmDialog.create().show();
    }

    /**
     * Used after open failures and after the read timeout. Only when the server reports success
     * are the annotations of an open book saved and the activity closed.
     */
    public final void returnBookOnError() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id_baca", readingId);
        FormBody formBody = formBuilder.build();
        // Outside read mode readingId is "-" and is sent as it stands.
        repository.post(
                "https://books.example/api/wl/bookReturnError",
                formBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        saveAnnotationsAndClose();
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        repository.showError();
                    }
                },
                null);
    }

    /**
     * Closes the book and syncs annotations. The page scan stops at the first page holding an
     * annotation. If any exist, the whole document is exported to userId + bookId + ".xfdf" and
     * uploaded. If none exist, the server copy is deleted. Every server reply finishes the
     * activity, but a request error leaves it open. When the book is not open (still loading, or
     * it failed to load), the activity closes with no request.
     */
    public final void saveAnnotationsAndClose() {
        if (documentOpened) {
            boolean isAnyAnnotation = false;
            // For example, with annotations only on pages 3 and 8, getAnnotCount returns 0 for
            // pages 0 to 2 and the loop stops at page 3.
            for (int i = 0; i < readerView.getPageCount(); i++) {
                if (readerView.getDocument().getAnnotCount(i) > 0) {
                    isAnyAnnotation = true;
                    break;
                }
            }

            if (isAnyAnnotation) {
                // save annotations on the server
                String fileName = repository.getUserId() + bookId + ".xfdf";
                // Deleting the old export first means the upload carries only what
                // exportAnnotToXFDF writes now.
                File tempAnnotation = new File(context.getFilesDir() + "/" + fileName);
                if (tempAnnotation.exists()) {
                    tempAnnotation.delete();
                }
                // Writes every annotation in the document, not just the page the scan found.
                readerView.exportAnnotToXFDF(tempAnnotation.getPath());

                // The export must be complete before this point, because the body reads the file
                // when the request is sent.
                RequestBody fileBody = RequestBody.create(tempAnnotation, MediaType.parse("application/vnd.adobe.xfdf"));

                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                multipartBuilder.addFormDataPart("id_konten", bookId);
                multipartBuilder.addFormDataPart("file_anotasi", tempAnnotation.getName(), fileBody);

                MultipartBody requestBody = multipartBuilder.build();
                loadingDialog.show();
                repository.post(
                        "https://books.example/api/wl/saveAnotasiUpload",
                        requestBody,
                        new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    if (response.getInt("code") == 200) {
                                        finish();
                                    } else {
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    finish();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(JSONObject response) {
                                repository.showError();
                            }
                        },
                        loadingDialog);
            } else {
                // annotation removed, erase the annotation from server
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("id_konten", bookId);
                FormBody formBody = formBuilder.build();
                loadingDialog.show();
                repository.post(
                        "https://books.example/api/wl/userAnotasiDelete",
                        formBody,
                        new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                finish();
                            }

                            @Override
                            public void onFailure(JSONObject response) {
                                repository.showError();
                            }
                        },
                        loadingDialog);
            }
        } else {
            finish();
        }
    }

    /**
     * Handles a shared annotation, but only when id_content equals bookId. The file name is
     * resolved inside the files folder and rejected if it points outside it. The file is
     * downloaded with the repository headers, read back as text and drawn by
     * applyAnnotationFromJson. Failures are printed and nothing is drawn.
     */
    public BroadcastReceiver newAnnotationReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    String url = intent.getStringExtra("url"); // url to download the annotation file
                    final String fileName = intent.getStringExtra("filename");
                    String id = intent.getStringExtra("id_content");

                    // receive annotation with same book id
                    if (bookId.equals(id)) {
                        final File annotFile = new File(context.getFilesDir() + "/" + fileName);
                        // For example, a file name of "../shared_prefs/x.json" resolves to a
                        // sibling of the files folder, fails the check, and the broadcast is
                        // dropped.
                        if (!isInsideDirectory(context.getFilesDir(), annotFile)) {
                            return;
                        }
                        if (annotFile.exists()) {
                            annotFile.delete();
                        }
                        Ion.with(context).load("GET", url).addHeaders(repository.headers)
                                .asInputStream()
                                .withResponse()
                                .setCallback(
                                        new FutureCallback<Response<InputStream>>() {
                                            @Override
                                            public void onCompleted(Exception ex, Response<InputStream> result) {
                                                if (ex == null && result.getHeaders().code() == 200) {
                                                    try {
                                                        InputStream fReader = result.getResult();
                                                        FileOutputStream fWriter =
                                                                new FileOutputStream(annotFile);

                                                        repository.copyStream(fReader, fWriter);

                                                        // readTextFile gets only the bare file name, so it
                                                        // must read from the same files folder annotFile was
                                                        // written to.
                                                        String annotationJson = repository.readTextFile(fileName);
                                                        applyAnnotationFromJson(annotationJson);
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                    }
                }
            };

    /**
     * Shows an invitation from another reader with the sender's name, title, message and picture.
     * Accepting posts the session id. On code 200 the user joins that session and the chat opens
     * with the you_join_discussion line. The invitation sound plays only if it loaded.
     */
    public BroadcastReceiver newDiscussionReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String sender = intent.getStringExtra("sender");
                    String idSession = intent.getStringExtra("id_session");
                    String title = intent.getStringExtra("title");
                    String message = intent.getStringExtra("message");
                    String senderImage = intent.getStringExtra("sender_image");

                    ReaderPermissionDialog permissionDialog =
                            new ReaderPermissionDialog(
                                    Reader.this,
                                    idSession,
                                    new ReaderPermissionDialog.PermissionListener() {
                                        @Override
                                        public void onAccept(final String sessionId) {
                                            loadingDialog.show();
                                            FormBody.Builder builder = new FormBody.Builder();
                                            builder.add("id_session", sessionId);
                                            FormBody body = builder.build();
                                            repository.post(
                                                    "https://books.example/api/wl/acceptDiscussionInvitation",
                                                    body,
                                                    new ApiClient.ApiCallback() {
                                                        @Override
                                                        public void onSuccess(JSONObject response) {
                                                            try {
                                                                if (response.getInt("code") == 200) {
                                                                    discussionJoined = true;
                                                                    discussionSessionId = sessionId;
                                                                    startDiscussionChat(
                                                                            getString(
                                                                                    R.string.you_join_discussion));
                                                                } else {
                                                                    Toast.makeText(
                                                                                    context,
                                                                                    response.getString("msg"),
                                                                                    Toast.LENGTH_SHORT)
                                                                            .show();
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(JSONObject response) {
                                                            repository.showError();
                                                        }
                                                    },
                                                    loadingDialog);
                                        }
                                    });

                    permissionDialog.setTitle(title);
                    permissionDialog.setMessage(message);
                    permissionDialog.setFullname(sender);
                    permissionDialog.loadProfileImage(senderImage);

                    Dialog dialog = permissionDialog.create();
                    if (invitationSound != null) {
                        invitationSound.start();
                    }
                    dialog.show();
                }
            };

    /**
     * Adds an info line for a member who accepted. The line is added even before joining, but the
     * adapter is told only once discussionJoined is set.
     */
    public BroadcastReceiver acceptDiscussionReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String message = intent.getStringExtra("message");
                    HashMap<String, String> messageMap = new HashMap<>();
                    // message type 2 is an info message
                    messageMap.put("message_type", String.valueOf(2));
                    messageMap.put("message", message);
                    chatMessages.add(messageMap);
                    if (discussionJoined) {
                        chatAdapter.notifyItemInserted(chatMessages.size() - 1);
                    }
                }
            };

    /**
     * Handles an incoming chat message, and the sound plays for every message. The message is
     * added only while the chat view is open on the same session, and its last_id, when present,
     * is passed to updateMessageStatus with status "1". The badge is recounted in every case.
     */
    public BroadcastReceiver incomingMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (incomingSound != null) {
                        incomingSound.start();
                    }
                    if (discussionLayout.getVisibility() == View.VISIBLE) {
                        // The broadcast must carry id_session, since equals is called on it.
                        if (intent.getStringExtra("id_session").equals(discussionSessionId)) {

                            intent.getStringExtra("sender_id");
                            String senderName = intent.getStringExtra("sender_name");
                            String message = intent.getStringExtra("message");

                            String[] dateTime = repository.currentDateTime().split(" ");
                            HashMap<String, String> messageMap = new HashMap<>();
                            messageMap.put("message", message);
                            // message type 1 is an incoming message
                            messageMap.put("message_type", String.valueOf(1));
                            messageMap.put("name", senderName);
                            messageMap.put("date", dateTime[0]);
                            messageMap.put("time", dateTime[1]);
                            chatMessages.add(messageMap);

                            chatAdapter.notifyDataSetChanged();
                            chatRecyclerView.scrollToPosition(chatMessages.size() - 1);

                            // last ID received flag
                            long lastId = intent.getLongExtra("last_id", -1);
                            if (lastId != -1) {
                                // The status "1" and the last received id are passed positionally.
                                String[] values = new String[] {"1", String.valueOf(lastId)};
                                repository.updateMessageStatus(values);
                            }
                        }
                    }

                    refreshUnreadBadge();
                }
            };

    /**
     * Adds the info line for a member who left, only while the chat view is open on that session.
     * discussionSessionId is the receiver of equals, so a broadcast without id_session just fails
     * the match.
     */
    public BroadcastReceiver exitDiscussionReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (discussionLayout.getVisibility() == View.VISIBLE) {
                        if (discussionSessionId.equals(intent.getStringExtra("id_session"))) {
                            HashMap<String, String> messageMap = new HashMap<>();
                            messageMap.put("message_type", String.valueOf(2));
                            messageMap.put("message", intent.getStringExtra("message"));
                            chatMessages.add(messageMap);
                            chatAdapter.notifyItemInserted(chatMessages.size() - 1);
                            chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                        }
                    }
                }
            };

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. The separator appended
     * to the base stops a sibling with a longer name from passing: for dir /data/files,
     * /data/files2/a.json does not start with /data/files/. A path that cannot be resolved returns
     * false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Draws one shared annotation from its JSON. type is compared to the AnnotToolType names
     * HIGHLIGHT, UNDERLINE, STRIKEOUT, NOTE and INK, and any other type is ignored. When pageIdx
     * is the page being shown, the annotation goes through the page view; otherwise it is inserted
     * into the document on that page. Colours come from this app's resources, not from the JSON.
     * Malformed JSON throws before anything is added and is only printed.
     */
    public final void applyAnnotationFromJson(String json) {
        try {
            JSONObject annotationJson = new JSONObject(json);
            String type = annotationJson.getString("type");
            int pageIdx = annotationJson.getInt("pageIdx");
            if (type.equals(BaseAnnotTool.AnnotToolType.HIGHLIGHT.name())) {
                JSONArray rectfArray = annotationJson.getJSONArray("rectf");
                // Each rect entry needs left, top, right and bottom, and the array keeps the JSON
                // order.
                RectF[] rectf = new RectF[rectfArray.length()];
                for (int i = 0; i < rectfArray.length(); i++) {
                    JSONObject rect = rectfArray.getJSONObject(i);
                    rectf[i] =
                            new RectF(
                                    (float) rect.getDouble("left"),
                                    (float) rect.getDouble("top"),
                                    (float) rect.getDouble("right"),
                                    (float) rect.getDouble("bottom"));
                }

                int highlightColor = ContextCompat.getColor(context, R.color.colorHighlight);
                // The page view takes the colour as one int, while insertTextMarkupAnnot takes
                // red, green and blue parts plus a subtype name. For example, 0xFFFFEB3B splits
                // into 255, 235 and 59.
                if (readerView.getPageIdx() == pageIdx) {
                    readerView
                            .getPlugPDFDisplay()
                            .getPageView()
                            .addTextMarkupAnnot(rectf, BaseAnnotTool.AnnotToolType.HIGHLIGHT, highlightColor);
                } else {
                    readerView
                            .getDocument()
                            .insertTextMarkupAnnot(
                                    pageIdx,
                                    rectf,
                                    Color.red(highlightColor),
                                    Color.green(highlightColor),
                                    Color.blue(highlightColor),
                                    "Highlight");
                }
            } else if (type.equals(BaseAnnotTool.AnnotToolType.UNDERLINE.name())) {
                JSONArray rectfArray = annotationJson.getJSONArray("rectf");
                RectF[] rectf = new RectF[rectfArray.length()];
                for (int i = 0; i < rectfArray.length(); i++) {
                    JSONObject rect = rectfArray.getJSONObject(i);
                    rectf[i] =
                            new RectF(
                                    (float) rect.getDouble("left"),
                                    (float) rect.getDouble("top"),
                                    (float) rect.getDouble("right"),
                                    (float) rect.getDouble("bottom"));
                }
                int underlineColor = ContextCompat.getColor(context, R.color.colorUnderline);
                // Same split as for highlight, with the underline colour and the subtype name
                // "Underline".
                if (readerView.getPageIdx() == pageIdx) {
                    readerView
                            .getPlugPDFDisplay()
                            .getPageView()
                            .addTextMarkupAnnot(rectf, BaseAnnotTool.AnnotToolType.UNDERLINE, underlineColor);
                } else {
                    readerView
                            .getDocument()
                            .insertTextMarkupAnnot(
                                    pageIdx,
                                    rectf,
                                    Color.red(underlineColor),
                                    Color.green(underlineColor),
                                    Color.blue(underlineColor),
                                    "Underline");
                }
            } else if (type.equals(BaseAnnotTool.AnnotToolType.STRIKEOUT.name())) {
                JSONArray rectfArray = annotationJson.getJSONArray("rectf");
                RectF[] rectf = new RectF[rectfArray.length()];
                for (int i = 0; i < rectfArray.length(); i++) {
                    JSONObject rect = rectfArray.getJSONObject(i);
                    rectf[i] =
                            new RectF(
                                    (float) rect.getDouble("left"),
                                    (float) rect.getDouble("top"),
                                    (float) rect.getDouble("right"),
                                    (float) rect.getDouble("bottom"));
                }
                int strikeColor = ContextCompat.getColor(context, R.color.colorStrike);
                // Same split again, with the strike colour and the subtype name "StrikeOut".
                if (readerView.getPageIdx() == pageIdx) {
                    readerView
                            .getPlugPDFDisplay()
                            .getPageView()
                            .addTextMarkupAnnot(rectf, BaseAnnotTool.AnnotToolType.STRIKEOUT, strikeColor);
                } else {
                    readerView
                            .getDocument()
                            .insertTextMarkupAnnot(
                                    pageIdx,
                                    rectf,
                                    Color.red(strikeColor),
                                    Color.green(strikeColor),
                                    Color.blue(strikeColor),
                                    "StrikeOut");
                }
            } else if (type.equals(BaseAnnotTool.AnnotToolType.NOTE.name())) {
                String title = annotationJson.getString("title");
                String contents = annotationJson.getString("content");
                // A note needs title, content and a point with x and y; the page view and the
                // document take the same point.
                JSONObject point = annotationJson.getJSONObject("point");
                PointF note = new PointF((float) point.getDouble("x"), (float) point.getDouble("y"));

                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView().addNoteAnnot(note, title, contents);
                } else {
                    readerView.getDocument().insertNoteAnnot(pageIdx, note, title, contents);
                }
            } else if (type.equals(BaseAnnotTool.AnnotToolType.INK.name())) {
                JSONArray gestureArray = annotationJson.getJSONArray("gestures");
                ArrayList<ArrayList<PointF>> gestures = new ArrayList<>();
                for (int i = 0; i < gestureArray.length(); i++) {
                    JSONArray pointArray = gestureArray.getJSONArray(i);
                    // Empty strokes are dropped, so gestures can hold fewer lists than the JSON
                    // array.
                    if (pointArray.length() > 0) {
                        ArrayList<PointF> points = new ArrayList<>();
                        for (int j = 0; j < pointArray.length(); j++) {
                            JSONObject pointJson = pointArray.getJSONObject(j);
                            PointF point = new PointF((float) pointJson.getDouble("x"), (float) pointJson.getDouble("y"));
                            points.add(point);
                        }
                        gestures.add(points);
                    }
                }

                int inkColor = ContextCompat.getColor(context, R.color.colorInk);
                // Width 1 matches the ink width set in setupAnnotationColors. The document call
                // needs arrays rather than lists and also takes the alpha part. For example, two
                // strokes of 3 and 5 points become a PointF[2][] with rows of 3 and 5.
                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView().addInkAnnot(inkColor, 1, gestures);
                } else {
                    // convert the gesture lists into point arrays
                    PointF[][] gesturePoints = new PointF[gestures.size()][];
                    for (int i = 0; i < gestures.size(); i++) {
                        gesturePoints[i] = gestures.get(i).toArray(new PointF[0]);
                    }
                    readerView
                            .getDocument()
                            .insertInkAnnot(
                                    pageIdx,
                                    gesturePoints,
                                    Color.red(inkColor),
                                    Color.green(inkColor),
                                    Color.blue(inkColor),
                                    Color.alpha(inkColor),
                                    1.0f);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the chat for discussionSessionId, which callers set first. It marks the user as
     * joined, adds the given info line, attaches the adapter, swaps the reader for the chat view,
     * starts ChatService with the session id and enables sending.
     */
    public final void startDiscussionChat(String message) {
        discussionJoined = true;
        HashMap<String, String> messageMap = new HashMap<>();
        messageMap.put("message", message);
        messageMap.put("name", "");
        messageMap.put("message_type", String.valueOf(2));
        chatMessages.add(messageMap);

        chatRecyclerView.setAdapter(chatAdapter);
        discussionLayout.setVisibility(View.VISIBLE);
        readerView.setVisibility(View.GONE);

        // start the chat service for this session
        chatServiceIntent = new Intent(Reader.this.context, ChatService.class);
        chatServiceIntent.putExtra("id_session", discussionSessionId);
        startService(chatServiceIntent);
        chatSendButton.setOnClickListener(sendMessageListener);
    }

    /**
     * Creates and starts both read-mode timers. openBook calls it only when readMode is true.
     */
    public final void startStatusTimers() {
        statusUpdateTimer =
                new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {}

                    @Override
                    public void onFinish() {
                        // While readStatus is 1, the status is posted and the timer restarts on
                        // any reply that has a code. With status 0, a reply without a code, or a
                        // request error, the timer is not restarted and reporting stops.
                        if (readStatus == 1) {
                            // report that the user is still reading, then restart the timer
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            formBuilder.add("id_baca", readingId);
                            formBuilder.add("status", String.valueOf(readStatus));
                            FormBody formBody = formBuilder.build();
                            repository.post(
                                    "https://books.example/api/wl/updateReadStatus",
                                    formBody,
                                    new ApiClient.ApiCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            try {
                                                if (response.getInt("code") == 200) {
                                                    statusUpdateTimer.start();
                                                } else {
                                                    statusUpdateTimer.start();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(JSONObject response) {
                                            repository.showError();
                                        }
                                    },
                                    null);
                        }
                    }
                };
        // Thirty minutes without a scroll ends the session; onScroll restarts this timer in read
        // mode.
        readTimeoutTimer =
                new CountDownTimer(1800000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {}

                    @Override
                    public void onFinish() {
                        // Status 0 is set before the form is built so the request carries "0".
                        // Cancelling statusUpdateTimer stops further status 1 reports.
                        // returnBookOnError then saves the annotations and closes the activity
                        // once the server replies successfully.
                        readStatus = 0;
                        statusUpdateTimer.cancel();

                        FormBody.Builder formBuilder = new FormBody.Builder();
                        formBuilder.add("id_baca", readingId);
                        formBuilder.add("status", String.valueOf(readStatus));
                        FormBody formBody = formBuilder.build();
                        repository.post(
                                "https://books.example/api/wl/updateReadStatus",
                                formBody,
                                new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        returnBookOnError();
                                    }

                                    @Override
                                    public void onFailure(JSONObject response) {
                                        repository.showError();
                                    }
                                },
                                null);
                    }
                };
        statusUpdateTimer.start();
        readTimeoutTimer.start();
    }

    /**
     * Counts unread messages for this book and user from the local store, passing "0", bookId and
     * the user id. The count is kept in unreadCount even before the badge exists. For example, a
     * count of 3 shows "3" and a count of 0 hides the badge.
     */
    public void refreshUnreadBadge() {
        String[] values = new String[] {"0", bookId, repository.getUserId()};
        unreadCount = repository.countUnreadMessages(values);
        // the badge exists once the options menu is made
        if (unreadMessageView == null) {
            return;
        }
        if (unreadCount > 0) {
            unreadMessageView.setText(String.valueOf(unreadCount));
            unreadMessageView.setVisibility(View.VISIBLE);
        } else {
            unreadMessageView.setVisibility(View.GONE);
        }
    }

    /**
     * Both timers are created together in startStatusTimers, so one null check covers both. The
     * receivers removed here are the five registered in onCreate, then the sounds are released.
     * An exception in any step skips the remaining steps in the try, but super.onDestroy always
     * runs.
     */
    @Override
    public void onDestroy() {
        try {
            // destroy tts engine
            if (tts != null) {
                // stop ends any speech in progress, then shutdown frees the engine.
                tts.stop();
                tts.shutdown();
            }

            if (readMode) {
                // close timer
                if (readTimeoutTimer != null) {
                    readTimeoutTimer.cancel();
                    statusUpdateTimer.cancel();
                }
            }

            // Stops the chat service of the last session that was opened.
            if (chatServiceIntent != null) {
                stopService(chatServiceIntent);
            }

            LocalBroadcastManager.getInstance(context).unregisterReceiver(newAnnotationReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(newDiscussionReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(acceptDiscussionReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(incomingMessageReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(exitDiscussionReceiver);

            // release the sounds and close their assets; those after a failed asset stay unset
            for (MediaPlayer sound : new MediaPlayer[]{pageFlipSound, invitationSound, incomingSound}) {
                if (sound != null) {
                    sound.release();
                }
            }
            for (AssetFileDescriptor soundFd : new AssetFileDescriptor[]{pageFlipSoundFd, invitationSoundFd, incomingSoundFd}) {
                if (soundFd != null) {
                    soundFd.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
