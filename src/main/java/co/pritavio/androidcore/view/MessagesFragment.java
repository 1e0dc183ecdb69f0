/*
 * Shows the user's inbox messages from PreferenceHelper in a RecyclerView with pull-to-refresh,
 * swipe-to-delete, clear-all, and open-on-tap. Refreshes call UserService.getInbox and write the
 * result back to prefs. The list is then always reloaded from prefs, so prefs hold the stored copy
 * of the list. Server deletes and read updates change prefs and the adapter only after the call is
 * queued, and deletes only after it succeeds. A local broadcast keeps the list in step with
 * outside changes while the fragment is resumed. One static Handler drives a per-row "time ago"
 * label that each bound row refreshes every minute until onPause or clear-all removes its
 * callbacks.
 */
package co.pritavio.androidcore.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.DateHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.MyFirebaseMessagingService;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.InboxMessage;
import co.pritavio.androidcore.model.InboxResponse;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.view.custom.MyDialog;
import co.pritavio.androidcore.view.custom.recyclerview.EmptyViewRecyclerView;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;
import co.pritavio.androidcore.view.custom.recyclerview.SimpleTouchCallback;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeDeleteItemDecoration;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeToDeleteAdapter;

import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MessagesFragment extends BaseFragment {

    private static final String TAG = MessagesFragment.class.getCanonicalName();

    private static final int TIME_UPDATE_INTERVAL = 60000; // 1 minute

    /**
     * Request code given to the clear dialog as its target request, and matched in
     * onActivityResult to run clear-all.
     */
    private static final int REQUEST_CODE_CLEAR = 1;

    /**
     * Static, so every row of every instance posts onto this one Handler.
     * removeCallbacksAndMessages(null) on it therefore stops all rows' time loops at once.
     */
    private static final Handler mTimeUpdateHandler = new Handler();

    private EmptyViewRecyclerView mRecyclerView;
    private MessagesAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private PreferenceHelper mPrefs;
    private OnPageSelectedListener mPageListener;
    private UserService mUserService;
    /**
     * Posted to the refresh layout, not called directly, so the spinner turns on from the view's
     * message queue. It is used for menu-driven refreshes, which skip the pull gesture that would
     * show it.
     */
    private Runnable mSwipeRefreshTriggerRunnable =  new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    };

    public static MessagesFragment newInstance() {
        return new MessagesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers are fetched here, before any view exists, because onCreateView builds the
        // adapter from mPrefs and getInbox needs mUserService.
        mPrefs = PreferenceHelper.getInstance(getActivity());
        mUserService = Utils.getUserService(getActivity());
        // Without this the fragment's onCreateOptionsMenu would not be called, and the clear-all
        // and refresh items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPageSelectedListener; any other host fails here with
        // a ClassCastException.
        mPageListener = (OnPageSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_recycler_view_with_empty, container, false);

        mRecyclerView = v.findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);

        TextView emptyIcon = v.findViewById(R.id.empty_icon);
        TextView emptyTitle = v.findViewById(R.id.empty_title);
        TextView emptyMessage = v.findViewById(R.id.empty_message);

        emptyIcon.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_flag.key()));
        emptyIcon.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
        emptyTitle.setText(R.string.empty_message_title);
        emptyTitle.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
        emptyMessage.setText(R.string.empty_message_message);

        // The view with id empty_view is handed to the recycler as its empty view, set up above
        // with a flag icon and the empty-inbox strings.
        mRecyclerView.setEmptyView(v.findViewById(R.id.empty_view));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new SwipeDeleteItemDecoration(getActivity()));

        // The touch callback is given 0 and ItemTouchHelper.LEFT. Removals come back to the
        // adapter, which registers itself as its own remove listener.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new SimpleTouchCallback(getActivity(), mRecyclerView, 0, ItemTouchHelper.LEFT));
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        int[] swipeColors = {ColorHelper.getPrimaryColor(getActivity()), ColorHelper.getSecondaryColor(getActivity())};
        mSwipeRefreshLayout.setColorSchemeColors(swipeColors);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh shows the spinner by itself, so only the network fetch is
                // started. getInbox turns the spinner off on both success and failure.
                getInbox();
            }
        });

        // The first dataset comes from the stored messages; onResume replaces it again before the
        // list is first shown.
        mAdapter = new MessagesAdapter(mPrefs.getMessages());
        mRecyclerView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null is passed as the page because this screen is not a Page; only the menu title is
        // reported.
        mPageListener.onPageResumed(null, getString(R.string.menu_messages));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_messages);

        // start listening for changes to the messages dataset
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(MyFirebaseMessagingService.ACTION_MESSAGES_UPDATED));

        // dismiss the notification, if there was one
        NotificationManagerCompat.from(getActivity()).cancel(MyFirebaseMessagingService.CAMPAIGN_MESSAGE_NOTIFICATION_ID);

        // refresh the adapter dataset
        mAdapter.mDataset = mPrefs.getMessages();
        // The receiver is unregistered while paused, so any change to stored messages in that time
        // was missed. Reloading here, and rebinding every row, also restarts the time loops that
        // onPause stopped.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.messages_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_all) {
            showClearDialog();
            return true;
        } else if (item.getItemId() == R.id.refresh) {
            // Skips a second fetch while one is already showing the spinner. The refresh item then
            // falls through to the superclass result instead of returning true.
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.post(mSwipeRefreshTriggerRunnable);
                getInbox();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void showClearDialog() {
        MyDialog dialog = new MyDialog();
        Bundle args = new Bundle();
        // These argument keys are passed to MyDialog for its prompt and its two button labels.
        args.putString("MyDialog.Message", getString(R.string.clear_messages_prompt));
        args.putString("MyDialog.YesMessage", getString(android.R.string.yes));
        args.putString("MyDialog.NoMessage", getString(android.R.string.cancel));
        dialog.setArguments(args);
        // Setting this fragment as target with REQUEST_CODE_CLEAR is what routes the answer back
        // to onActivityResult.
        dialog.setTargetFragment(this, REQUEST_CODE_CLEAR);
        dialog.show(getFragmentManager(), "clear_messages");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CLEAR:
                // delete all the messages on the server, then remove them locally and stop the timers
                if (resultCode == Activity.RESULT_OK) {
                    // Nothing is removed here yet; clear only asks the server, and local removal
                    // waits for its success callback.
                    mAdapter.clear();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // set that the user has viewed their new messages
        // also stop all the timestamp updates on the text views
        mPrefs.setAreNewMessages(false);
        // Stops every pending time update on the shared handler. Rows restart their loops only
        // when they are bound again.
        mTimeUpdateHandler.removeCallbacksAndMessages(null);
        // Paired with the registration in onResume; broadcasts sent while paused are not received.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "MessageReceiver onReceive called");
            // when the messages change in the prefs, refresh the list
            // unless it was a deletion and we already handled the change
            boolean messageDeleted = intent.getBooleanExtra("MyFirebaseMessagingService.MessageRemoved", false);
            if (!messageDeleted) {
                mAdapter.mDataset = mPrefs.getMessages();
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private void getInbox() {
        // Sends the auth token and the stored inbox hash. The two trailing arguments are passed as
        // 0.
        Call<ResponseBody> inboxCall = mUserService.getInbox(
                mPrefs.getApiToken().getTokenForAuthorization(), // Authorization
                mPrefs.getInboxHash(), // Inbox-Hash
                0,
                0);
        inboxCall.enqueue(new AuthCallback(getActivity()) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Reading the body can throw IOException, which is caught below. In that case
                    // the stored list and adapter stay as they were.
                    String body = response.body().string();
                    InboxResponse inboxResponse = GsonHelper.getInstance().getObjectFromJson(body, InboxResponse.class);
                    // A null parse result leaves prefs untouched, but the adapter is still
                    // reloaded from prefs below.
                    if (inboxResponse != null) {
                        ArrayList<InboxMessage> inboxMessages = inboxResponse.inbox_messages;
                        // A server count of 0 empties the stored list. Any other count replaces it
                        // with the returned inbox_messages converted one by one through
                        // Message.fromInboxMessage.
                        if (inboxResponse.pagination.count == 0) {
                            mPrefs.clearMessages();
                        } else {
                            ArrayList<Message> messages = new ArrayList<>();
                            for (InboxMessage inboxMessage : inboxMessages) {
                                messages.add(Message.fromInboxMessage(inboxMessage));
                            }
                            mPrefs.setMessages(messages);
                        }
                    }
                    // The adapter always shows what prefs hold after the update, not the parsed
                    // list directly.
                    mAdapter.mDataset = mPrefs.getMessages();
                    mAdapter.notifyDataSetChanged();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                // Turns the spinner off whether or not parsing succeeded.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "inbox not updated: "+t.getMessage());
                // On failure the list is left as it was and only the spinner is stopped.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Serves as its own click and remove listener, so swipes, taps and clear-all all end in the
     * server calls below.
     */
    public class MessagesAdapter extends SwipeToDeleteAdapter<Message, MessagesAdapter.ViewHolder>
            implements OnItemClickListener<Message>, SwipeToDeleteAdapter.OnItemRemovedListener<Message> {

        public MessagesAdapter(List<Message> dataset) {
            // The message_deleted string resource is passed to the base adapter along with the
            // list.
            super(dataset, R.string.message_deleted);
            setOnItemClickListener(this);
            setOnItemRemovedListener(this);
        }

        @Override
        public void onItemRemoved(Message item) {
            // A swipe removal goes to the server first; the stored copy changes only if that call
            // succeeds.
            deleteMessageServer(item);
        }

        private void clear() {
            deleteAllMessagesServer();
        }

        /**
         * Removes the message from prefs and from the in-memory list, which may be separate lists
         * because onResume and the receiver fill mDataset from mPrefs.getMessages().
         */
        private void deleteMessageLocal(Message message) {
            mPrefs.removeMessage(message);
            mDataset.remove(message);
        }

        private void deleteMessageServer(final Message message) {
            Call<ResponseBody> deleteMessageCall = mUserService.deleteMessage(
                    mPrefs.getApiToken().getTokenForAuthorization(), // Authorization
                    message.id);  // message id
            // On failure only a log line is written, so the message stays in prefs and in
            // mDataset.
            deleteMessageCall.enqueue(new AuthCallback(getActivity()) {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    deleteMessageLocal(message);
                    // Broadcasts with the removed flag so this fragment's receiver does not reload
                    // over the list just changed, while other listeners still learn of the change.
                    notifyOnMessageDelete();
                }

                @Override
                public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                    Log.e(TAG, "error deleting message on server: "+t.getMessage());
                }
            });
        }

        private void deleteAllMessagesServer() {
            Call<ResponseBody> deleteAllMessagesCall = mUserService.deleteAllMessages(
                    mPrefs.getApiToken().getTokenForAuthorization()); // Authorization
            deleteAllMessagesCall.enqueue(new AuthCallback(getActivity()) {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Prefs and the in-memory list are both emptied before the redraw, so the
                    // empty view shows at once.
                    mPrefs.clearMessages();
                    mDataset.clear();
                    notifyOnMessageDelete();
                    notifyDataSetChanged();
                    // With no rows left, every pending time update on the shared handler is
                    // dropped.
                    mTimeUpdateHandler.removeCallbacksAndMessages(null);
                }

                @Override
                public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                    Log.e(TAG, "error deleting all messages on server: "+t.getMessage());
                }
            });
        }

        private void notifyOnMessageDelete() {
            Intent intent = new Intent(MyFirebaseMessagingService.ACTION_MESSAGES_UPDATED);
            // The extra key matches the one the receiver reads; true makes the receiver skip its
            // reload.
            intent.putExtra("MyFirebaseMessagingService.MessageRemoved", true);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        @Override
        public void onItemClick(final Message message, int position) {
            Log.d(TAG, "Message opened: " + message.toString());
            mAnalytics.sendPushOpenedEvent(message);
            if (!TextUtils.isEmpty(message.deep_link)) {
                // A deep link takes priority over a web link. The page is looked up by that id and
                // handed to the host with the message as its source. A failed lookup shows a
                // generic error snackbar on the parent container.
                mPrefs.getPageByIdAsync(message.deep_link, new OnPageRetrievedCallback() {
                    @Override
                    public void onPageRetrieved(Page page) {
                        mPageListener.onPageSelected(page, message);
                    }

                    @Override
                    public void onPageRetrieveFailed() {
                        Log.e(TAG, "unable to fetch remote page: "+message.deep_link);
                        Snackbar.make(mParentContainer, R.string.error_generic, SNACKBAR_DURATION).show();
                    }
                });
            } else if (!TextUtils.isEmpty(message.web_link)) {
                handleLink(message.web_link);
            }
            // Read state is marked locally first and the server call is queued after, whichever
            // link branch ran.
            setMessageReadLocal(message, position);
            setMessageReadServer(message.id);
            // Reuses the removed flag so the receiver skips reloading the list that
            // setMessageReadLocal already updated and redrew.
            notifyOnMessageDelete();
        }

        private void setMessageReadLocal(Message message, int position) {
            mPrefs.setMessageRead(message.id);
            // position must still index this message in mDataset; the row is marked read in place
            // rather than by reloading from prefs.
            mDataset.get(position).read = true;
            // Rebinds every row, which also restarts each visible row's time loop.
            notifyDataSetChanged();
        }

        private void setMessageReadServer(String messageId) {
            Call<ResponseBody> setReadCall = mUserService.setMessageRead(
                    mPrefs.getApiToken().getTokenForAuthorization(), // Authorization
                    messageId,  // message id
                    true); // read
            // Success needs no work because the local state was already changed. A failure is only
            // logged, so the server may still list the message as unread.
            setReadCall.enqueue(new AuthCallback(getActivity()) {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                }

                @Override
                public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
                    Log.e(TAG, "error updating message status on server: "+t.getMessage());
                }
            });
        }

        @Override
        public void onLongItemClick(Message item, int position) {

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The holder keeps the bound message, so its time runnable reads the current message's
            // date after recycling.
            holder.mMessage = mDataset.get(position);

            // Rows are recycled, so each visible property is set on every bind rather than only
            // when it changes.
            holder.mCardView.setCardBackgroundColor(Color.WHITE);
            holder.mTitleView.setText(holder.mMessage.title);
            holder.mMessageView.setText(holder.mMessage.message);

            if (TextUtils.isEmpty(holder.mMessage.title)) {
                holder.mTitleView.setVisibility(View.GONE);
            } else {
                holder.mTitleView.setVisibility(View.VISIBLE);
            }

            if (holder.mMessage.containsLink()) {
                holder.mLinkIconView.setVisibility(View.VISIBLE);
            } else {
                holder.mLinkIconView.setVisibility(View.GONE);
            }

            // Unread messages show time and title in bold; read ones are reset to normal, as a
            // recycled holder may carry bold from an earlier row.
            if (holder.mMessage.read) {
                holder.mTimeView.setTypeface(null, Typeface.NORMAL);
                holder.mTitleView.setTypeface(null, Typeface.NORMAL);
            } else {
                holder.mTimeView.setTypeface(null, Typeface.BOLD);
                holder.mTitleView.setTypeface(null, Typeface.BOLD);
            }

            // A logo URL takes precedence over a partner name. With neither, both partner views
            // are hidden.
            if (!TextUtils.isEmpty(holder.mMessage.partner_logo_url)) {
                holder.mPartnerNameView.setVisibility(View.GONE);
                holder.mPartnerIconView.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(holder.mMessage.partner_logo_url)
                        .placeholder(R.drawable.spinning_progress).into(holder.mPartnerIconView);
            } else if (!TextUtils.isEmpty(holder.mMessage.partner_name)) {
                holder.mPartnerIconView.setVisibility(View.GONE);
                holder.mPartnerNameView.setVisibility(View.VISIBLE);
                holder.mPartnerNameView.setText(holder.mMessage.partner_name);
            } else {
                holder.mPartnerIconView.setVisibility(View.GONE);
                holder.mPartnerNameView.setVisibility(View.GONE);
            }

            // Called last, after mMessage is set, because the first update runs at once and reads
            // mMessage.date.
            holder.startTimeUpdater();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_messages, parent, false);
            return new ViewHolder(v);
        }

        public class ViewHolder extends SwipeToDeleteAdapter.ViewHolder {
            public Message mMessage;
            public TextView mTitleView;
            public TextView mMessageView;
            public TextView mPartnerNameView;
            public ImageView mPartnerIconView;
            public IconTextView mLinkIconView;
            public TextView mTimeView;
            public CardView mCardView;
            private Runnable mTimeUpdater;

            public ViewHolder(View v) {
                super(v);
                mTitleView = v.findViewById(R.id.title);
                mMessageView = v.findViewById(R.id.message);
                mPartnerNameView = v.findViewById(R.id.partner_name);
                mPartnerIconView = v.findViewById(R.id.partner_icon);
                mLinkIconView = v.findViewById(R.id.link_icon);
                mTimeView = v.findViewById(R.id.time);
                // The item layout's root view must be a CardView; any other root fails with a
                // ClassCastException here.
                mCardView = (CardView) v;

                mLinkIconView.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
                mLinkIconView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_link.key()));

                mTimeView.setTextColor(ColorHelper.getPrimaryColor(getActivity()));
                // Reads mMessage at each run, sets the "time ago" text, then schedules itself
                // again on the shared handler. For example, a bind at 0 s relabels at 0, 60 and
                // 120 s until the loop is removed.
                mTimeUpdater = new Runnable() {
                    @Override
                    public void run() {
                        String time = DateHelper.getTimeAgo(getActivity(), mMessage.date);
                        mTimeView.setText(time);

                        mTimeUpdateHandler.postDelayed(mTimeUpdater, TIME_UPDATE_INTERVAL);
                    }
                };
            }

            public void startTimeUpdater() {
                // drop any pending update from an earlier bind so only one update loop runs per holder
                mTimeUpdateHandler.removeCallbacks(mTimeUpdater);
                // Running directly fills in the time at once, and this first run also schedules
                // the next one a minute later.
                mTimeUpdater.run();
            }
        }
    }
}
