/*
 * Shows a chat home screen with three lists: horizontal group and student-group rows and a
 * vertical, paged conversation list. Each list is filled through the presenter's view callbacks.
 * Live socket events from the application's event bus add, update or remove rows, and show typing
 * and online state. A search box and tab queries pass through one 750 ms debounced subject into
 * reloading conversation fetches. initViews must run first, because it injects and attaches the
 * presenter and creates the disposable container that setUpViews later adds the socket
 * subscription to; onDestroy disposes both subscriptions and detaches the presenter.
 */
package co.valmera.app.ui.tutor.home.chatslist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.BottomSheetOption;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.ConversationModelV2;
import co.valmera.app.data.model.chatV2.TutorListItemModel;
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent;
import co.valmera.app.data.model.chatV2.events.ConversationSocketEvent;
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent;
import co.valmera.app.data.model.chatV2.events.OnlineOfflineSocketEvent;
import co.valmera.app.data.model.chatV2.events.TypingSocketEvent;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity;

import io.reactivex.functions.Consumer;

import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.BaseFragment;

import analytics.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import utils.ViewUtils;

import constants.AppConstants;
import utils.DeeplinkUtils;
import common.FileUtils;
import helpers.ImageLoader;

import chat.MessageReceiptHelper;

import databinding.FragmentChatListBinding;

import chatlist.ConversationAdapter;
import chatlist.ConversationItemTypes;

import ui.GroupCreatedSocketEvent;

import chatlist.ChatListView;
import chatlist.ChatListPresenter;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Acts as the presenter's view and as the click listener for every ConversationAdapter it creates,
 * so one callback, onConversationClicked, serves all three lists.
 */
public class ChatListFragment extends BaseFragment implements ChatListView, ConversationAdapter.Listener {

    public static final String TAG = ChatListFragment.class.getSimpleName();
    @Inject
    public ChatListPresenter<ChatListView> presenter;
    public FragmentChatListBinding binding;
    /**
     * Defaults to true only when no arguments were set. onAttach overwrites it from the arguments
     * with a false default, so newInstance(DbMessage), which omits the key, ends up false.
     */
    public boolean performApiWork = true;
    public HelpVideoData chatHelpVideo =null;
    /**
     * Despite its name, this container holds both the debounced search subscription and the socket
     * event subscription, so disposing it stops both.
     */
    public io.reactivex.disposables.CompositeDisposable searchSubscription = null;
    public io.reactivex.subjects.PublishSubject<String> searchSubject = null;
    /**
     * Value 1 is the default. Value 2 suppresses the help video and switches the tutor's
     * empty-state texts to the student-group wording.
     */
    public int conversationType = 1;

    // Message Receipt
    public MessageReceiptHelper messageReceiptHelper;


    // listener to associated activity
    public ChatListListener listener;

    // Adapters
    public ConversationAdapter groupAdapter, conversationAdapter, studentGroupAdapter;

    // Sheet
    public BottomSheetDialog optionsBottomSheet;
    public ArrayList<BottomSheetOption> bottomSheetOptions;

    /**
     * Set when a conversation is opened and cleared in onResume. It is passed to the adapter when
     * a socket "add" event arrives.
     */
    public String selectedConversationId;

    /**
     * One shared runnable holding only the latest typing event. It clears that event's typing
     * indicator when the 3000 ms delay in handleTyping expires.
     */
    public TypingTimerTask typingTask = new TypingTimerTask();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Handler debounceHandler;

    public ChatListFragment() {
        // Required empty public constructor
    }

    public static ChatListFragment newInstance(boolean performApiWork) {
        Bundle args = new Bundle();
        ChatListFragment fragment = new ChatListFragment();
        args.putBoolean("TO_PERFORM_API_WORK", performApiWork);
        fragment.setArguments(args);
        return fragment;
    }

    public static ChatListFragment newInstance(boolean performApiWork, int conversationType) {
        // The one-argument factory always sets a Bundle, so the null check passes and the type is
        // added to the same arguments.
        ChatListFragment fragment = newInstance(performApiWork);
        if(fragment.getArguments()!=null){
            fragment.getArguments().putInt("EXTRA_COVERSATION_TYPE", conversationType);
        }
        return fragment;
    }

    public static ChatListFragment newInstance(DbMessage message) {
        Bundle args = new Bundle();
        args.putParcelable("param_message", message);
        ChatListFragment fragment = new ChatListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched here and fetched again in onResume before init, so the helper is available even
        // before the first resume.
        messageReceiptHelper = ((ValmeraApplication)context.getApplicationContext()).getMessageReceiptHelper();

        if (context instanceof ChatListListener) {
            listener = (ChatListListener) context;
        } else {
            // Attaching to a host that does not implement ChatListListener fails immediately,
            // because onResume later calls listener.isChatTabSelected().
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (getArguments() != null) {
            performApiWork = getArguments().getBoolean("TO_PERFORM_API_WORK", false);
            // A missing type key falls back to 1, matching the field default.
            conversationType = getArguments().getInt("EXTRA_COVERSATION_TYPE", 1);
        }
    }

    public void onTabRefresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentChatListBinding.inflate(inflater, container, false);
        initViews(binding.getRoot());
        return binding.getRoot();
    }

    public final void initViews(View inflatedView) {
        // Injection must come first: every later presenter call, including attachView and
        // setConversationType, needs the injected instance.
        getActivityComponent().inject(this);
        presenter.attachView(this);
        presenter.setConversationType(this.conversationType);

        // A fresh subject per view creation; the older subscription is disposed just below so
        // stale pipelines stop emitting.
        searchSubject = io.reactivex.subjects.PublishSubject.create();

        //   Configuring search subscription
        if (searchSubscription != null) {
            searchSubscription.dispose();
        }
        searchSubscription = new io.reactivex.disposables.CompositeDisposable();
        // Debounce means only the last query within 750 ms is searched. Typing "a", then "ab" 200
        // ms later, issues a single fetch for "ab". The results are delivered on the main thread.
        searchSubscription.add(searchSubject
                .debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(str -> searchConversations(str), Throwable::printStackTrace));
    }

    @Override
    public void showNotice(String notice) {
        // An empty or null notice is ignored and leaves any previous notice text showing.
        if (!TextUtils.isEmpty(notice)) {
            if (binding.tvNotice.getVisibility() == View.GONE) {
                binding.tvNotice.setVisibility(View.VISIBLE);
            }
            binding.tvNotice.setText(notice);
        }
    }

    @Override
    public void onBottomSheetOptionsLoaded(ArrayList<BottomSheetOption> optionsList) {
        // A non-empty list always shows the button, but only the first such list is copied and
        // used to build the sheet; later lists do not rebuild it. A null or empty list hides the
        // button.
        if (optionsList != null && optionsList.size() > 0) {
            binding.fabOptions.show();

            if (bottomSheetOptions == null) {
                bottomSheetOptions = new ArrayList<>(optionsList);
                setupOptionsSheet();
            }
        } else {
            binding.fabOptions.hide();
        }
    }

    public final void setupGroupList() {
        groupAdapter = new ConversationAdapter(requireContext(), new ArrayList<>(0), this, new ConversationItemTypes.Chat());
        binding.rvGroups.setAdapter(groupAdapter);
        binding.rvGroups.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        binding.rvGroups.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging trigger: with 10 items the last visible index 9 gives 9 + 1 == 10, so the
                // next page is requested with reload false. The presenter's loading and has-more
                // flags prevent duplicate or useless requests.
                if (recyclerView.getLayoutManager() != null
                        && ((LinearLayoutManager) (recyclerView.getLayoutManager())).findLastVisibleItemPosition() + 1 == binding.rvGroups.getAdapter().getItemCount()
                        && !presenter.isGroupsLoading()
                        && presenter.hasMoreGroups()) {
                    presenter.fetchGroups(false);
                }
            }
        });
    }
    public final void setupHelpVideo(){
        // Conversation type 2 never shows a chat help video.
        if(this.conversationType==2) return;
        if (presenter.getHelpVideos() != null) {
            // Keeps the first non-null entry whose type equals the CHAT help-video value. Nothing
            // here clears an earlier match, so a previous value stays if no match is found.
            for (HelpVideoData helpVideoData : presenter.getHelpVideos()
            ) {
                if (helpVideoData != null) {
                    if (helpVideoData.getType().equals(AppConstants.HelpVideoType.CHAT.getValue())) {
                        chatHelpVideo = helpVideoData;
                        break;
                    }
                }
            }

            // The button is visible only for tutors who have a match. The click listener below is
            // attached either way, but it can only fire while the view is visible.
            if (chatHelpVideo != null && presenter.isTutor()) {
                binding.layoutHelpVideo.getRoot().setVisibility(View.VISIBLE);
                binding.layoutHelpVideo.tvHelpVideo.setText(chatHelpVideo.getButtonText());
            } else {
                binding.layoutHelpVideo.getRoot().setVisibility(View.GONE);
            }

            binding.layoutHelpVideo.getRoot().setOnClickListener(this::onHelpVideoClick);
        }
    }
    public final void setupStudentGroupList() {
        studentGroupAdapter = new ConversationAdapter(requireContext(), new ArrayList<>(0), this, new ConversationItemTypes.Chat());
        binding.rvStudentGroups.setAdapter(studentGroupAdapter);
        binding.rvStudentGroups.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        binding.rvStudentGroups.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Same end-of-list paging rule as the group row, but driven by the student-group
                // loading and has-more flags.
                if (recyclerView.getLayoutManager() != null
                        && ((LinearLayoutManager) (recyclerView.getLayoutManager())).findLastVisibleItemPosition() + 1 == binding.rvStudentGroups.getAdapter().getItemCount()
                        && !presenter.isStudentGroupsLoading()
                        && presenter.hasMoreStudentGroups()) {
                    presenter.fetchStudentGroups(false);
                }
            }
        });
    }

    public final void setupOptionsSheet() {
        // Built at most once; the sheet view, its options adapter and the button's click handler
        // are all wired inside this guard.
        if (optionsBottomSheet == null) {
            optionsBottomSheet = new BottomSheetDialog(requireActivity());
            View sheetView = requireActivity().getLayoutInflater().inflate(R.layout.layout_bottom_sheet_options, null, false);

            RecyclerView rvBottomSheetOptions = sheetView.findViewById(R.id.rvBottomSheetOptions);
            rvBottomSheetOptions.setLayoutManager(new LinearLayoutManager(requireContext()));

            rvBottomSheetOptions.setAdapter(new BottomSheetOptionsAdapter(bottomSheetOptions, new BottomSheetOptionsAdapter.OptionInteraction() {
                @Override
                public void onDeeplinkSelected(DeeplinkModel deeplinkModel) {
                    // A null deeplink leaves the sheet open, because the dismiss is inside the
                    // same check.
                    if (deeplinkModel != null) {
                        DeeplinkUtils.openDeeplink(requireContext(), deeplinkModel, null);
                        optionsBottomSheet.dismiss();
                    }
                }
            }));

            TextView tvCancel = sheetView.findViewById(R.id.tvCancel);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsBottomSheet.dismiss();
                }
            });

            optionsBottomSheet.setContentView(sheetView);

            binding.fabOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Analytics failures are only logged, so the sheet below still opens when
                    // tracking throws.
                    try {
                        trackEvent("chat_plus_icon_click");
                    } catch (Exception e) {
                        FileUtils.logException(e);
                    }
                    optionsBottomSheet.show();
                }
            });
        }
    }

    @Override
    public void onConversationClicked(Conversation conversation) {
        // Remembered so that socket "add" events can hand the currently opened conversation id to
        // the adapter.
        this.selectedConversationId = conversation.getConversationId();
        DbParticipant participant = new DbParticipant();
        participant.setImageUrl(conversation.getConversationImage());
        participant.setName(conversation.getConversationName());
        // The online extra is true only when isOnline() returns exactly 1. Request code 6022 is
        // handled in onActivityResult.
        startActivityForResult(
                new Intent(getBaseActivity(), ChatWindowActivity.class)
                        .putExtra("Conversation_Parcel", conversation)
                        .putExtra("PARAM_IS_ONLINE", conversation.isOnline() == 1)
                        .putExtra("Participant_Parcel", participant)
                        .putExtra("PARAM_CONVERSATION_ID", conversation.getConversationId())
                , 6022);
    }

    @Override
    public void hideLoading() {
        binding.swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onStudentGroupsLoaded(boolean reload, ArrayList<Conversation> groups, String filter) {
        // Clearing the loading flag re-enables the scroll listener's paging check for student
        // groups.
        presenter.setStudentGroupsLoading(false);
        if (reload) {
            studentGroupAdapter.clear();
        }
        // A non-empty filter replaces the section title; an empty one keeps the existing title.
        if (!TextUtils.isEmpty(filter)) {
            binding.tvStudentGroupsTitle.setText(filter);
        }
        studentGroupAdapter.addConversations(groups);
        // The section is hidden whenever the adapter ends up empty after the clear and add.
        if (studentGroupAdapter.getItemCount() == 0) {
            binding.layoutStudentGroups.setVisibility(View.GONE);
        } else {
            binding.layoutStudentGroups.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGroupsLoaded(boolean reload, ArrayList<Conversation> mHeading, String filter) {
        // Clears the groups loading flag so that the horizontal scroll listener may request
        // another page.
        presenter.setGroupsLoading(false);
        if (reload) {
            groupAdapter.clear();
        }
        groupAdapter.addConversations(mHeading);
        if (!TextUtils.isEmpty(filter)) {
            binding.tvGroupsTitle.setText(filter);
        }
        if(groupAdapter.getItemCount()==0){
            binding.layoutGroups.setVisibility(View.GONE);
        }else{
            binding.layoutGroups.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConversationsLoaded(boolean shouldRemoveCurrentData, ConversationModelV2.ConversationResponse conversationResponse, String filter) {
        presenter.setConversationsLoading(false);
        // A reload clears old rows first; otherwise the new page is appended.
        if (shouldRemoveCurrentData) {
            conversationAdapter.clear();
        }

        if (conversationResponse.getConversationList()!=null) {
            conversationAdapter.addConversations(conversationResponse.getConversationList());
        }

        if (!TextUtils.isEmpty(filter)) {
            binding.tvConversationsTitle.setText(filter);
        }

        // The link is shown only when the student-group info has a non-empty title. Its click
        // opens the deeplink only when one is present.
        if (conversationResponse.getStudentGroups() != null && !TextUtils.isEmpty(conversationResponse.getStudentGroups().getTitle())) {
            binding.tvStudentGroupsLink.setVisibility(View.VISIBLE);
            binding.tvStudentGroupsLink.setText(conversationResponse.getStudentGroups().getTitle());
            binding.tvStudentGroupsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (conversationResponse.getStudentGroups().getDeeplink() != null) {
                        DeeplinkUtils.openDeeplink(requireContext(), conversationResponse.getStudentGroups().getDeeplink(),null);
                    }
                }
            });

        }

        // The empty state reflects the adapter after this page has been merged, not the size of
        // the response.
        if (conversationAdapter.getItemCount() <= 0) {
            setEmptyStateVisible(true);
        } else {
            setEmptyStateVisible(false);
        }
    }

    public final void setupSearchButton() {
        binding.ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandSearch();
            }
        });
    }

    public void expandSearch() {
        // Only acts when the search view is collapsed. Expanding it hides the title bar so the
        // search field has room.
        if (binding.searchView.isIconified()) {
            binding.layoutTitle.setVisibility(View.GONE);
            binding.searchView.setIconified(false);
        }
    }

    public final void setupSearchView() {
        // Tints the SearchView's internal search_plate view white.
        binding.searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));
        binding.searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the expanded field stretch across the whole bar instead of the SearchView's
                // default maximum width.
                binding.searchView.setMaxWidth(Integer.MAX_VALUE);
                binding.layoutTitle.setVisibility(View.GONE);
            }
        });
        binding.searchView.setOnCloseListener(() -> onSearchClose());
        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; searches run
                // on every text change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke goes into the debounced subject; the actual fetch happens 750 ms
                // after the typing stops.
                searchSubject.onNext(s);
                return true;
            }
        });
    }

    private boolean onSearchClose() {
        binding.layoutTitle.setVisibility(View.VISIBLE);
        // Returning false lets the SearchView perform its default close, clearing and collapsing
        // itself, after the title is shown again.
        return false;
    }

    private void searchConversations(String s) throws Exception {
        // Each search reloads the conversation list from the first page with the query as the
        // filter.
        presenter.fetchConversations(true, s);
    }

    @Override
    public boolean isRefreshIdle() {
        // Returns false while the swipe layout is refreshing, and also when there is no layout.
        return binding.swipeRefreshLayout != null && !binding.swipeRefreshLayout.isRefreshing();
    }

    public final void reloadConversations() {
        // Reloads only after the first load and only while the swipe layout is refreshing. This
        // holds when the swipe gesture triggers it and after onTutorSelected calls showLoading
        // first; otherwise the call does nothing.
        if (isDataLoaded() && !isRefreshIdle()) {
            presenter.fetchConversations(true, "");
            presenter.fetchGroups(true);
            presenter.fetchStudentGroups(true);
            if (binding.searchView != null) {
                // Collapsing the search view matches the unfiltered empty query just fetched.
                binding.searchView.setIconified(true);
            }
        }
    }

    /** Empties the search; the emptied query reloads the whole list. */
    public void clearSearch() {
        // The binding guard makes this a no-op before the view exists. The changed text flows
        // through onQueryTextChange and the 750 ms debounce.
        if (binding != null) binding.searchView.setQuery("", true);
    }

    /** The home's add button on the chats tab opens the new-chat options. */
    public void onNewChatClicked() {
        // Does nothing until the first non-empty options list has built the sheet.
        if (optionsBottomSheet != null) optionsBottomSheet.show();
    }

    public void reloadIfSearchEmpty() {
        if (presenter != null) {
            // A non-empty query keeps the current filtered results, and no reload happens.
            if (binding.searchView != null && ViewUtils.isEmpty(binding.searchView.getQuery().toString())) {
                presenter.fetchConversations(true, "");
                presenter.fetchGroups(true);
                presenter.fetchStudentGroups(true);
            }
        }
    }

    @Override
    public void loadData() {
        if(presenter==null){
            return;
        }
        // The three first-page fetches run only once; later calls just keep the loaded flag set.
        if (!isDataLoaded()) {
            presenter.fetchConversations(true, "");
            presenter.fetchGroups(true);
            presenter.fetchStudentGroups(true);
        }
        setDataLoaded(true);
    }

    @Override
    public void showLoading() {
        binding.swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onPermissionResult(int requestCode, boolean permissionGranted) {
        // Only a denial for request code 1 is reported; other codes and grants are ignored.
        if (requestCode == 1 && !permissionGranted) {
            showToast(getString(R.string.camera_storage_permission_required_for_chat));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guests skip tab registration, refetches and receipt setup entirely.
        if(this.presenter.isGuest()){
            return;
        }
        // The tab listener is registered only once data is loaded and the host reports the chat
        // tab as selected.
        if (this.isDataLoaded() && listener.isChatTabSelected()) {
            registerTabListener();
        }
        selectedConversationId = null;
        // Group rows are refreshed on every resume; conversations are not refetched here.
        presenter.fetchGroups(true);
        presenter.fetchStudentGroups(true);

        // Key Receipt config
        messageReceiptHelper = ((ValmeraApplication) requireActivity().getApplication()).getMessageReceiptHelper();
        // The receipt helper is re-initialised with the presenter's current receipt user id and
        // token on each resume.
        messageReceiptHelper.init(presenter.getReceiptUserId(), presenter.getReceiptAuthToken());
    }

    @Override
    public void onConversationUpdated(Conversation conversation) {
        if (conversationAdapter != null && conversation != null) {
            conversationAdapter.updateConversation(conversation);
        }
    }

    @Override
    public void setUpViews(View customEmptyView) {
        // Guests get a sign-up empty state, no top bar and no pull-to-refresh. Returning here
        // means no adapters, search setup or socket subscription are created for them.
        if(presenter.isGuest()){
            customEmptyView.findViewById(R.id.tv_sub_title).setVisibility(View.GONE);
            customEmptyView.findViewById(R.id.llMessagesHeader).setVisibility(View.GONE);

            customEmptyView.findViewById(R.id.tvEmptyTitle).setVisibility(View.GONE);

            customEmptyView.findViewById(R.id.bt_signup).setVisibility(View.VISIBLE);
            customEmptyView.findViewById(R.id.iv_nochat_common).setVisibility(View.GONE);
            customEmptyView.findViewById(R.id.iv_nochat_guest).setVisibility(View.VISIBLE);

            customEmptyView.findViewById(R.id.bt_signup).setOnClickListener(this::onSignupClick);
            binding.llTopBar.setVisibility(View.GONE);
            binding.swipeRefreshLayout.setEnabled(false);
            return;
        }
        else if (!presenter.isTutor()) {
            ((TextView) customEmptyView.findViewById(R.id.tv_sub_title)).setVisibility(View.GONE);
        }else {
            // Tutors fetch their tutor list only when the presenter asks for it and neither stored
            // tutor info nor stored tutor details exist.
            if(presenter.shouldFetchTutors()){
                if( ViewUtils.isNull(presenter.getDataManager().getStoredTutorInfo()) &&  ViewUtils.isNull(presenter.getDataManager().getStoredTutorDetails())){
                    presenter.fetchTutors();
                }
            }
            if(this.conversationType==2){
                ((TextView)customEmptyView.findViewById(R.id.tvEmptyTitle)).setText(R.string.no_student_group_yet);
                ((TextView)customEmptyView.findViewById(R.id.tv_sub_title)).setText(R.string.students_will_be_able_to_create_study_group);
            }
        }

        // The adapters must exist before loadData below, because the load callbacks write into
        // them.
        setupGroupList();
        setupStudentGroupList();

        binding.rvConversations.setHasFixedSize(true);
        binding.rvConversations.setLayoutManager(new LinearLayoutManager(getActivity()));

        conversationAdapter = new ConversationAdapter(requireActivity(), new ArrayList<>(), this, new ConversationItemTypes.Group());
        binding.rvConversations.setAdapter(conversationAdapter);
        binding.rvConversations.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getLayoutManager() != null
                        && ((LinearLayoutManager) (recyclerView.getLayoutManager())).findLastVisibleItemPosition() + 1 == binding.rvConversations.getAdapter().getItemCount()
                        && !presenter.isConversationsLoading()
                        && presenter.hasMoreConversations()) {

                    // Paging keeps the current search text, so later pages stay filtered by the
                    // same query.
                    presenter.fetchConversations(false, binding.searchView.getQuery().toString());
                }
            }
        });

        // The swipe layout is already refreshing when this listener fires, which satisfies
        // reloadConversations' refresh check.
        binding.swipeRefreshLayout.setOnRefreshListener(this::reloadConversations);
        setupSearchView();
        setupHelpVideo();
        // Setup Socket Event Subscription
        searchSubscription.add(((ValmeraApplication) requireActivity()
                .getApplicationContext()).getSocketEventBus()
                .toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseSocketEvent>() {
                    @Override
                    public void accept(BaseSocketEvent baseSocketEvent) {
                        if (baseSocketEvent instanceof ConversationSocketEvent) {
                            ConversationSocketEvent event = (ConversationSocketEvent) baseSocketEvent;
                            handleConversationSocket(event);
                        }

                        if (baseSocketEvent instanceof TypingSocketEvent) {
                            TypingSocketEvent event = (TypingSocketEvent) baseSocketEvent;
                            handleTyping(event);
                        }

                        if (baseSocketEvent instanceof OnlineOfflineSocketEvent) {
                            OnlineOfflineSocketEvent event = (OnlineOfflineSocketEvent) baseSocketEvent;
                            handleOnlineOfflineSocket(event);
                        }

                        if (baseSocketEvent instanceof GroupCreatedSocketEvent) {
                            GroupCreatedSocketEvent event = (GroupCreatedSocketEvent) baseSocketEvent;
                            // The list reload is delayed by 1000 ms. The new group's chat window
                            // opens right away using only its conversation id.
                            mainHandler.postDelayed(() -> reloadConversations(), 1000);
                            showToast(getString(R.string.group_created_successfully));
                            startActivity(new Intent(requireActivity(), ChatWindowActivity.class)
                                    .putExtra("PARAM_CONVERSATION_ID", event.getConversationId()));
                        }

                        if (baseSocketEvent instanceof MessageSocketEvent) {
                            MessageSocketEvent event = (MessageSocketEvent) baseSocketEvent;
                            handleMessageSocket(event);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) {
                        // Socket stream errors are only logged, and the subscription terminates
                        // after an error.
                        Log.d(TAG, t.getMessage());
                    }
                }));

        debounceHandler = new Handler();

        // Loads at once when the fragment was created to do API work, or when it is already
        // visible but not yet loaded.
        if (performApiWork || (isVisible() && !isDataLoaded())) {
            loadData();
        }

        setupSearchButton();
    }

    public void setEmptyStateVisible(boolean isVisible) {
        if (isVisible) {
            binding.layoutEmpty.setVisibility(View.VISIBLE);
        } else {
            binding.layoutEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // With RESULT_OK and the update extra, only the returned conversation id is refreshed. Any
        // other result from 6022 falls into the 169 branch, which refetches with the current query
        // only on RESULT_OK.
        switch (requestCode) {
            case 6022:
                if (resultCode == Activity.RESULT_OK) {
                    // Update conversation list
                    if (intent != null && intent.hasExtra("EXT_TO_UPDATE_CONVERSTAION")) {
                        presenter.updateConversation(intent.getStringExtra("PARAM_CONVERSATION_ID"));
                        return;
                    }
                }
                // otherwise falls through to reload the list
            case 169:
                if (resultCode == Activity.RESULT_OK) {
                    presenter.fetchConversations(true, binding.searchView.getQuery().toString());
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Disposing here stops both the search and the socket subscriptions before the presenter
        // is detached.
        if (searchSubscription != null && !searchSubscription.isDisposed()) {
            searchSubscription.dispose();
        }
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroy();
    }

    public void registerTabListener() {
        try {
            ((BaseActivity) getActivity()).setOnTabSelectedListener((tabName, query) -> onTabSelected(tabName, query));
        } catch (Exception ex) {
            FileUtils.logException(ex);
        }
    }

    private void onTabSelected(String tabName, String query) {
        // Only queries for the chats tab are forwarded, and they enter the same debounced search
        // as typed text.
        if (tabName.equals(getString(R.string.view_pager_home_chats))) {
            searchSubject.onNext(query);
        }
    }

    public final void handleConversationSocket(ConversationSocketEvent event) {
        // Types are matched case-insensitively; an empty type matches none of the three branches.
        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("add")) {
            if (event.getConversation() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A conversation whose last message was sent by the current user gets its
                        // unread count forced to 0 before it is merged.
                        if (event.getConversation().getLastMessageDetails().getLastMessageCreatedBy() == presenter.getDataManager().getUserId()) {
                            event.getConversation().setUnreadMessageCount(0);
                        }
                        conversationAdapter.addOrUpdateConversation(event.getConversation(), selectedConversationId);

                        // Acknowledges receipt of the conversation's last message id with the
                        // "receive" receipt type.
                        messageReceiptHelper.sendReceipt(
                                event.getConversation().getConversationId(),
                                event.getConversation().getLastMessageDetails().getLastMessageId(),
                                "receive");
                        if (conversationAdapter != null) {
                            // Recomputes the empty state, since the addition may turn an empty
                            // list into a non-empty one.
                            setEmptyStateVisible(conversationAdapter.getItemCount() <= 0);
                        }
                    }
                });
            }
        }

        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("permissions")) {
            if (event.getConversation() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A permissions change only updates an existing row, then recomputes the
                        // empty state.
                        conversationAdapter.updateConversation(event.getConversation());
                        if (conversationAdapter.getItemCount() <= 0) {
                            setEmptyStateVisible(true);
                        } else {
                            setEmptyStateVisible(false);
                        }
                    }
                });
            }
        }

        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("delete")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Deletion removes the id from both the group row and the conversation list;
                    // it runs even when the event carries no conversation object.
                    groupAdapter.removeConversation(event.getConversationId());
                    conversationAdapter.removeConversation(event.getConversationId());
                }
            });
        }
    }

    public final void handleMessageSocket(MessageSocketEvent event) {
        // Updating Conversations List
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter applies the incoming message to its conversation rows.
                conversationAdapter.onMessageReceived(event);
            }
        });
    }

    public final void handleOnlineOfflineSocket(OnlineOfflineSocketEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Online status is applied to both the group row and the conversation list.
                groupAdapter.updateOnlineStatus(event);
                conversationAdapter.updateOnlineStatus(event);
            }
        });
    }

    public final void handleTyping(TypingSocketEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showTyping(event);
            }
        });
        // Removing the pending task before re-posting restarts the countdown. A new typing event 2
        // s into the wait pushes the clear to 3 s after that event.
        mainHandler.removeCallbacks(typingTask);
        typingTask.setEvent(event);
        mainHandler.postDelayed(typingTask, 3000);
    }

    private void showTyping(TypingSocketEvent event) {
        // Handling Typing event
        conversationAdapter.setTyping(event, true);
    }

    @Override
    public void onTutorsLoaded(List<TutorListItemModel> list) {
        // Both branches set the stored name; only a non-null name also loads the stored tutor
        // image.
        if (presenter.getDataManager().getSelectedTutorName() != null) {
            binding.tvTutorName.setText(presenter.getDataManager().getSelectedTutorName());
            ImageLoader.loadImage(binding.ivTutor, presenter.getDataManager().getSelectedTutorImageUrl());
        } else {
            binding.tvTutorName.setText(presenter.getDataManager().getSelectedTutorName());
        }
        binding.layoutTutorSelector.setVisibility(View.VISIBLE);
        // The dropdown menu is rebuilt from the latest loaded list on each tap.
        binding.layoutTutorDropdown.setOnClickListener(view -> showTutorMenu(list, view));
    }

    public void showTutorMenu(List<TutorListItemModel> list, View view) {
        PopupMenu menu = new PopupMenu(requireContext(), view);
        for (TutorListItemModel tutor : list) {
            // Each menu item captures its own tutor, so a selection acts on the tutor whose name
            // was tapped.
            menu.getMenu().add(tutor.getName()).setOnMenuItemClickListener(item -> onTutorSelected(tutor, item));
        }
        menu.show();
    }

    private void onHelpVideoClick(View view) {
        DeeplinkUtils.openHelpVideo(getActivity(), this.chatHelpVideo);
    }
    private void onSignupClick(View view) {
        openGuestLogin();
    }
    public final void openGuestLogin(){
        DeeplinkModel deeplinkModel = new DeeplinkModel();
        // Opens the login and registration screen with parameter "level_0", tagged with the guest
        // person type.
        deeplinkModel.setScreen("UTIL_LOGIN_REGISTRATION");
        deeplinkModel.setParamOne("level_0");
        DeeplinkUtils.openDeeplink(requireContext(), deeplinkModel, AppConstants.PersonType.GUEST.getValue());
    }
    private boolean onTutorSelected(TutorListItemModel tutor, MenuItem item) {
        // showLoading sets the swipe layout refreshing, which is what lets reloadConversations
        // pass its refresh check. The selected tutor is stored before that reload runs.
        showLoading();
        presenter.getDataManager().setSelectedTutorId(tutor.getTutorId());
        presenter.getDataManager().setSelectedTutorItemId(tutor.getId());
        presenter.getDataManager().setSelectedTutorImageUrl(tutor.getImageUrl());
        presenter.getDataManager().setSelectedTutorName(tutor.getName());
        reloadConversations();

        binding.tvTutorName.setText(tutor.getName());
        ImageLoader.loadImage(binding.ivTutor, tutor.getImageUrl());
        // The receipt helper is reset and re-initialised with the receipt credentials the
        // presenter reports after the tutor change.
        messageReceiptHelper.reset();
        messageReceiptHelper.init(presenter.getReceiptUserId(), presenter.getReceiptAuthToken());
        // change name , image and tutor id
        return true;
    }

    /**
     * A TimerTask used only as a Runnable on the main handler; run clears the typing flag for the
     * stored event on the main thread.
     */
    public class TypingTimerTask extends TimerTask {

        public TypingSocketEvent event;

        public void setEvent(TypingSocketEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            conversationAdapter.setTyping(event, false);
        }
    }

    public final void trackEvent(String eventName) {
        HashMap<String, Object> props = new HashMap<>();
        props.put("screen_name", "chat");
        // tutor_id is added only for tutors; every event carries the "chat" screen name.
        if(presenter.isTutor()) {
            props.put("tutor_id", presenter.getDataManager().getTutorId());
        }
        EventLogger.INSTANCE.logEvent(eventName, props, requireContext());
    }

    /**
     * Implemented by the host so the fragment can check whether the chat tab is currently
     * selected.
     */
    public interface ChatListListener {
        boolean isChatTabSelected();
    }
}
