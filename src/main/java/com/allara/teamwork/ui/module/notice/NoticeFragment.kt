/*
 * Shows the server's notice list inside a NoticeActivity host, with pull-to-refresh, paging on
 * scroll, title search and in-place updates of single rows. loadNotice runs on the main thread and
 * awaits loadNoticeAsync on the IO dispatcher. It parses the returned records and either replaces
 * or extends noticeItemList, then hands the adapter either that list or the search-filtered copy.
 * beforeId carries the last received id from one page to the next, and isMoreItemsToLoad records
 * whether the last page was full, which controls the trailing NoticeLoadMoreItem footer. When a
 * notice is opened its id is kept; on return, updateNoticeStatus posts the new state and
 * broadcasts the returned record locally, and updateReceiver then swaps that row in place or
 * reloads everything.
 */
package com.allara.teamwork.ui.module.notice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.widget.FrameLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import unnamed.ConnectionProfile
import com.allara.teamwork.ui.BaseFragment
import unnamed.NoticeBaseItem
import unnamed.NoticeItem
import unnamed.NoticeLoadMoreItem
import unnamed.RemoteRecord as Notice
import java.util.Arrays
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.ApiHelper
import unnamed.ApiResponseParser2
import unnamed.ApiUrls
import unnamed.IntentHelper
import unnamed.R
import unnamed.SessionStore
import unnamed.UrlBuilder
import unnamed.ViewUtils

/**
 * Acts as the swipe layout's refresh listener and as the host activity's notice event listener,
 * which delivers search constraints and update requests.
 */
class NoticeFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    OnNoticeEventListener {

    /**
     * Read once in onCreate; its appKey and tokenValue go into every request, and if it is null
     * those parameters are sent as null.
     */
    private var sessionInfo: ConnectionProfile? = null
    /**
     * Created in setupAdapter during onCreate, so it exists before setupUI attaches it and before
     * isRecyclerViewScrolledToBottom reads its itemCount.
     */
    private lateinit var noticeRecyclerAdapter: NoticeRecyclerAdapter

    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Full loaded list, which may end with a NoticeLoadMoreItem footer; a refresh replaces the
     * object itself, so the adapter must be pointed at it again after each load.
     */
    private var noticeItemList: ArrayList<NoticeBaseItem> = ArrayList()
    /**
     * Same instance reused by every search; it is cleared and refilled rather than replaced.
     */
    private var filteredList: ArrayList<NoticeBaseItem> = ArrayList()

    /**
     * Decides whether requests carry the extra status parameter; kept across recreation through
     * the saved state.
     */
    private var isLoadPending: Boolean = false
    /**
     * Stays true until the first onResume starts the first load; while it is true, refreshHintView
     * hides both the hint and the list.
     */
    private var isFirstStart: Boolean = true
    /**
     * Becomes true when the last page held exactly LOADING_SIZE records; refresh also sets it to
     * true before reloading.
     */
    private var isMoreItemsToLoad: Boolean = false
    /**
     * Set only by searchList, when nothing matches the constraint.
     */
    private var isNoticeNotFound: Boolean = false
    /**
     * Only the scroll listener checks this, so that reaching the bottom does not start overlapping
     * page loads.
     */
    private var isLoading: Boolean = false

    /**
     * Id of the notice opened last; empty means a return from the web view triggers no status
     * update.
     */
    private var noticeId: String = ""
    /**
     * Paging cursor; null or empty leaves beforeId out of the request, so the server returns the
     * first page.
     */
    private var beforeId: String? = null

    private var searchConstraint: String? = null
    /**
     * Searching is active whenever the constraint is non-empty, so setting it to "" brings back
     * the full list.
     */
    private val isInSearchMode: Boolean
        get() = !searchConstraint.isNullOrEmpty()

    /**
     * For example, with 51 adapter items (50 notices plus footer) this is true once position 50 is
     * visible; a null manager makes the comparison false.
     */
    private val isRecyclerViewScrolledToBottom: Boolean
        get() = (linearLayoutManager?.findLastVisibleItemPosition() == (noticeRecyclerAdapter.itemCount - 1))

    /**
     * Reacts only to "BROADCAST_EVENT_NOTICE"; a broadcast with a notice extra updates one row,
     * and one without it reloads the whole list.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.action != null && intent.action == "BROADCAST_EVENT_NOTICE") {
                    val updatedNotice = intent.getParcelableExtra<Notice>(EXTRA_NOTICE)
                    if (updatedNotice != null)
                        refreshNoticeItem(updatedNotice)
                    else
                        refresh()
                }
            }
        }
    }

    companion object {

        const val TAG = "NoticeFragment"
        const val EXTRA_NOTICE = "EXTRA_NOTICE"
        const val EXTRA_IS_LOAD_PENDING = "EXTRA_IS_LOAD_PENDING"

        /**
         * Sent as the "size" parameter and compared with the returned count to decide whether
         * another page exists.
         */
        const val LOADING_SIZE = 50
        /**
         * Request code for the notice web view, matched in onActivityResult.
         */
        const val REQUEST_NOTICE_DETAIL = 1

        /**
         * Stores the flag in the arguments, which onCreate reads only when there is no saved
         * state.
         */
        fun newInstance(isLoadPending: Boolean): NoticeFragment =
            NoticeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(EXTRA_IS_LOAD_PENDING, isLoadPending)
                }
            }
    }

    /**
     * Registered through the application context; LocalBroadcastManager.getInstance resolves any
     * context to the application one, so unregistering with the activity reaches the same manager.
     */
    private fun registerBroadcastEvent() {
        val filter = IntentFilter()
        filter.addAction("BROADCAST_EVENT_NOTICE")
        try {
            LocalBroadcastManager.getInstance(requireContext().applicationContext)
                .registerReceiver(updateReceiver, filter)
        } catch (e: Exception) {
            // A failed registration is only printed, and the fragment then gets no row updates.
            e.printStackTrace()
        }
    }

    private fun unregisterBroadcastEvent() {
        try {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(updateReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * resultCode is ignored: any return from the notice web view triggers a status update while an
     * id is stored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_NOTICE_DETAIL) {
            if (noticeId.isNotEmpty()) updateNoticeStatus(noticeId)
        }
    }

    /**
     * Keeps the id so that onActivityResult can mark this notice, then opens the URL with session
     * web and header parameters under REQUEST_NOTICE_DETAIL.
     */
    fun openNotice(id: String, url: String) {
        noticeId = id

        IntentHelper.openWebViewWithSession(
            this@NoticeFragment,
            sessionInfo,
            url,
            null,
            UrlBuilder.buildWebParams(context),
            UrlBuilder.buildHeaderParams(sessionInfo),
            false,
            REQUEST_NOTICE_DETAIL
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sessionInfo = SessionStore.getCurrentSessionInfo(requireContext().applicationContext)
        // Saved state wins over the arguments, so the flag survives recreation while the list and
        // cursor do not.
        isLoadPending = if (savedInstanceState != null) {
            savedInstanceState.getBoolean(EXTRA_IS_LOAD_PENDING, false)
        } else {
            arguments?.getBoolean(EXTRA_IS_LOAD_PENDING, false) ?: false
        }

        // The adapter and receiver are set up before any view exists, so a broadcast can arrive
        // with no view; the handlers reach views only through view?.
        setupAdapter()
        registerBroadcastEvent()

        (activity as NoticeActivity).addNoticeEventListener(this)
    }

    /**
     * Only the flag is saved; a recreated fragment starts again with isFirstStart true and loads
     * from the first page.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_IS_LOAD_PENDING, isLoadPending)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
    }

    /**
     * The first load waits for onResume so the view exists. refreshHintView runs while
     * isFirstStart is still true, which hides both views until the launched load finishes and
     * calls it again.
     */
    override fun onResume() {
        super.onResume()

        if (isFirstStart) {
            loadNotice(isLoadPending, true)
            refreshHintView()
            isFirstStart = false
        }
    }

    /**
     * Pairs with the registration in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterBroadcastEvent()

        (activity as NoticeActivity).removeNoticeEventListener(this)
    }

    /**
     * In search mode a swipe only stops the spinner and fetches nothing.
     */
    override fun onRefresh() {
        when {
            isInSearchMode -> {
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                        false
            }
            else -> {
                refresh()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (activity as NoticeActivity).setTitle(getString(R.string.menu_notice))
    }

    /**
     * Filters what is already loaded; nothing is fetched.
     */
    override fun onSearchConstraint(constraint: String) {
        searchConstraint = constraint
        searchList(constraint)
    }

    override fun onUpdate() {
        refresh()
    }

    /**
     * Keeps only NoticeItem rows whose title contains the constraint, ignoring case; for example
     * "meet" matches "Team Meeting". An empty constraint matches every row.
     */
    private fun searchList(constraint: String) {
        val result = noticeItemList.filter {
            (it is NoticeItem) && it.notice.title.contains(
                constraint,
                ignoreCase = true
            )
        }
        filteredList.clear()
        filteredList.addAll(result)

        // The filter drops the footer, so it is added back at the end when more pages exist.
        if (isMoreItemsToLoad) {
            filteredList.add(NoticeLoadMoreItem(false, isInSearchMode))
        }
        if (constraint.isEmpty() && filteredList.lastOrNull() is NoticeLoadMoreItem) {
            (filteredList.lastOrNull() as NoticeLoadMoreItem).isLoading = true
        }

        isNoticeNotFound = filteredList.isEmpty()

        // The adapter now shows filteredList, and a later non-search load switches it back to
        // noticeItemList.
        noticeRecyclerAdapter.data = filteredList
        noticeRecyclerAdapter.notifyDataSetChanged()

        refreshHintView()
    }

    private fun setupAdapter() {
        // The adapter starts on the initial list instance; loadNotice re-points it because a
        // refresh replaces that instance.
        noticeRecyclerAdapter = NoticeRecyclerAdapter(noticeItemList, requireContext())
        noticeRecyclerAdapter.setOnItemClickListener(object :
            NoticeRecyclerAdapter.OnItemClickListener {
            override fun onNoticeItemClick(v: View, position: Int) {
                // Positions index whichever list the adapter currently shows; a footer row gives
                // null, and then nothing opens.
                val noticeItem =
                    if (isInSearchMode) filteredList[position] as? NoticeItem
                    else noticeItemList[position] as? NoticeItem

                if (noticeItem == null)
                    return

                openNotice(noticeItem.notice.id, noticeItem.notice.url)
            }

            // Only acts in search mode, where scroll paging is off. It swaps in a new footer,
            // fetches the next page into the full list, and then searchList filters again.
            override fun onLoadMoreItemClick(v: View, position: Int) {
                if (isInSearchMode) {
                    if (filteredList[filteredList.lastIndex] is NoticeLoadMoreItem) {
                        filteredList[filteredList.lastIndex] = NoticeLoadMoreItem(true, isInSearchMode)
                        noticeRecyclerAdapter.data = filteredList
                        noticeRecyclerAdapter.notifyItemChanged(filteredList.lastIndex)
                    }

                    loadNotice(isLoadPending, false)
                }
            }
        })
    }

    private fun setupUI() {
        linearLayoutManager = LinearLayoutManager(context)
        // The manager must be attached before the divider below reads its orientation through a
        // cast of the layoutManager.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager =
                linearLayoutManager

        val dividerItemDecoration =
            DividerItemDecoration(
                requireView().findViewById<RecyclerView>(R.id.recyclerView)?.context,
                (requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager as LinearLayoutManager).orientation
            )
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            ?.addItemDecoration(dividerItemDecoration)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter =
                noticeRecyclerAdapter

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            ?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Loads the next page when the last row is visible, more pages exist, no
                    // search is active and no load is running.
                    if (isRecyclerViewScrolledToBottom) {
                        if (isMoreItemsToLoad && !isInSearchMode && !isLoading) {
                            loadNotice(isLoadPending, false)
                        }
                    }
                }
            })
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            ?.setOnRefreshListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            ?.setColorSchemeResources(
                R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark
            )
        // The spinner stays on from setup until the first load completes.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                true
    }

    /**
     * Branch order matters. For example, during a search with no match and a non-empty full list,
     * the second branch fails and the third shows the not-found hint.
     */
    private fun refreshHintView() {
        when {
            isFirstStart -> {
                // nothing loaded yet, hide both views
                view?.findViewById<FrameLayout>(R.id.hintView)?.visibility =
                        View.GONE
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility =
                        View.GONE
            }
            // isMoreItemsToLoad starts false, so a first load that returns no records shows this
            // hint.
            !isMoreItemsToLoad && noticeItemList.isEmpty() -> {
                // no notice
                view?.findViewById<FrameLayout>(R.id.hintView)?.visibility =
                        View.VISIBLE
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility =
                        View.GONE
                view?.findViewById<TextView>(R.id.hintTextView)?.setText(R.string.text_hint_no_notice)
                view?.findViewById<ImageView>(R.id.hintIconView)?.setImageDrawable(
                    ViewUtils.getTintedDrawableFromContext(context, R.drawable.bg_shop_bag, R.color.colorPrimaryDark)
                )
            }
            isNoticeNotFound -> {
                // notice was got, but no notice matched with constraint
                view?.findViewById<FrameLayout>(R.id.hintView)?.visibility =
                        View.VISIBLE
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility =
                        View.GONE
                view?.findViewById<TextView>(R.id.hintTextView)?.setText(R.string.error_notice_not_found)
                view?.findViewById<ImageView>(R.id.hintIconView)?.setImageDrawable(
                    ViewUtils.getTintedDrawableFromContext(
                        context,
                        R.drawable.bg_shop_bag,
                        R.color.colorPrimaryDark
                    )
                )
            }
            else -> {
                view?.findViewById<FrameLayout>(R.id.hintView)?.visibility =
                        View.GONE
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility =
                        View.VISIBLE
            }
        }
    }

    /**
     * Resets the cursor and the opened id, and marks more items as available, then reloads the
     * first page and replaces the list.
     */
    private fun refresh() {
        noticeId = ""
        beforeId = null
        isMoreItemsToLoad = true
        loadNotice(isLoadPending, true)
    }

    /**
     * Finds the row by id in the displayed list; in search mode it also updates the full list, so
     * the change survives clearing the search. An unknown id triggers a full reload.
     */
    private fun refreshNoticeItem(notice: Notice) {
        val list = if (isInSearchMode) filteredList else noticeItemList
        val positionToUpdate = list.indexOfFirst { it is NoticeItem && it.notice.id == notice.id }
        if (positionToUpdate >= 0) {
            list[positionToUpdate] = NoticeItem(notice)
            if (isInSearchMode) {
                val fullPosition = noticeItemList.indexOfFirst { it is NoticeItem && it.notice.id == notice.id }
                if (fullPosition >= 0) noticeItemList[fullPosition] = NoticeItem(notice)
            }
            // The row change shows without the default change animation, and the animator stays
            // off afterwards.
            view?.findViewById<RecyclerView>(R.id.recyclerView)?.itemAnimator = null
            noticeRecyclerAdapter.notifyItemChanged(positionToUpdate)
        } else refresh()
    }

    /**
     * With isRefreshList the cursor is set to "" so the first page is fetched and the result
     * replaces the list; otherwise the page is appended after the current cursor.
     */
    private fun loadNotice(isLoadPending: Boolean, isRefreshList: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            isLoading = true
            if (isRefreshList) {
                beforeId = ""
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                        true
            }

            val items = ArrayList<NoticeBaseItem>()
            try {
                val response = loadNoticeAsync(isLoadPending, beforeId).await()
                val noticeList = ApiResponseParser2.parseRemoteRecords(response)

                // The old footer is removed before appending so that it never ends up in the
                // middle of the list.
                if (noticeItemList.lastOrNull() is NoticeLoadMoreItem) {
                    noticeItemList.removeAt(noticeItemList.lastIndex)
                }

                when (noticeList) {
                    // An unparseable list resets the cursor, so the next load starts from the top.
                    null -> {
                        beforeId = ""
                    }
                    else -> {
                        if (noticeList.size > 0) {
                            for (notice in noticeList)
                                items.add(NoticeItem(notice))
                        }
                        noticeList.lastOrNull()?.let { beforeId = it.id }
                        // Example: 50 records leave more to load and add a footer; 23 records end
                        // the paging with no footer.
                        isMoreItemsToLoad = noticeList.size == LOADING_SIZE

                        if (isMoreItemsToLoad) {
                            items.add(NoticeLoadMoreItem(true, isInSearchMode))
                        }

                        if (isRefreshList) noticeItemList = items
                        else noticeItemList.addAll(items)
                    }
                }

            } catch (e: Exception) {
                // On failure the list and isMoreItemsToLoad stay as they were, but the adapter is
                // still refreshed and the spinner stopped.
                e.printStackTrace()
            }

            // During a search the new data is filtered again; otherwise the adapter gets the full
            // list.
            if (isInSearchMode) {
                if (searchConstraint != null) {
                    searchList(searchConstraint!!)
                }
            } else {
                noticeRecyclerAdapter.data = noticeItemList
                noticeRecyclerAdapter.notifyDataSetChanged()
                refreshHintView()
            }

            isLoading = false
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                    false
        }
    }

    /**
     * Builds form parameters: beforeId only when it is non-empty, and the status filter as the
     * text Arrays.toString makes, "[10, 20, 30]". A null or unsuccessful response throws, and
     * await rethrows it into the caller's catch.
     */
    private fun loadNoticeAsync(isLoadPending: Boolean, beforeId: String?): Deferred<JSONObject> {
        return GlobalScope.async(Dispatchers.IO) {
            val params = hashMapOf<String, String?>(
                "appKey" to sessionInfo?.appKey,
                "clientType" to "1",
                "appToken" to sessionInfo?.tokenValue,
                "size" to LOADING_SIZE.toString()
            )

            if (!beforeId.isNullOrEmpty()) {
                params["beforeId"] = beforeId
            }
            if (isLoadPending) {
                params["status"] = Arrays.toString(intArrayOf(10, 20, 30))
            }

            val response = ApiHelper.post(
                ApiUrls.buildUrl("form/api/app/form/notice/list"),
                params
            )
            if (response == null || !response.isSuccess) {
                throw Exception()
            }
            response.data
        }
    }

    /**
     * Posts the new state for the notice, parses the nested "data" object into a record and
     * broadcasts it, so that updateReceiver replaces that row. A null record sends nothing.
     */
    private fun updateNoticeStatus(id: String) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = updateNoticeStatusAsync(id).await()
                val noticeJson = response.optJSONObject("data")
                val remoteRecord = Notice.fromJson(noticeJson)
                if (remoteRecord != null) {
                    val intent = Intent("BROADCAST_EVENT_NOTICE")
                    intent.putExtra(EXTRA_NOTICE, remoteRecord)
                    LocalBroadcastManager.getInstance(requireContext().applicationContext).sendBroadcast(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses the same credentials as the list request, with the notice id in place of the paging
     * fields, and throws on a null or unsuccessful response.
     */
    private fun updateNoticeStatusAsync(id: String): Deferred<JSONObject> {
        return GlobalScope.async(Dispatchers.IO) {
            val params = hashMapOf<String, String?>(
                "appKey" to sessionInfo?.appKey,
                "clientType" to "1",
                "appToken" to sessionInfo?.tokenValue,
                "id" to id
            )
            val response = ApiHelper.post(
                ApiUrls.buildUrl("form/api/app/form/notice/state"),
                params
            )
            if (response == null || !response.isSuccess) {
                throw Exception()
            }
            response.data
        }
    }
}
